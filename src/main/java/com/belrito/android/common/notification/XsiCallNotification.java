/*
 * Builds the notification that CallNotificationManager posts under ALTERNATE_CALLING_ID: an
 * ongoing entry on the "Ongoing call" channel, titled from xsi_call_title, whose tap opens the
 * intent from createXsiCallIntent.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.swisscom.businesstelephony.android.R;

import com.belrito.android.common.calls.controller.CallController;

public class XsiCallNotification {
    public static Notification buildXsiCallNotification(Context context) {
        String contentTitle = context.getString(R.string.xsi_call_title);
        String contentText = context.getString(R.string.ongoing_call_text);
        Intent intent = CallController.getInstance().getCallIntentHelper().createXsiCallIntent();
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the default lights are asked for; on API 26 and later the settings of the silent,
        // low-importance channel apply instead.
        return new NotificationCompat.Builder(context, "Ongoing call").setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .build();
    }
}
