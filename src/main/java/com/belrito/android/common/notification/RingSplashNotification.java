/*
 * Builds the ring-splash notification on the "Call (Missed, VM, RingSplash)" channel. It has a
 * fixed title and text from resources and a tap intent to serviceClass with action
 * "action_ring_splash". It also sets high priority, vibration, lights and a sound from
 * UserAgents.resourceUri.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.swisscom.businesstelephony.android.R;

import app.util.IntentFactory;
import app.util.UserAgents;

public class RingSplashNotification {

    public static Notification buildRingSplashNotification(Context context, Class<?> serviceClass) {
        String contentTitle = context.getString(R.string.ring_splash_title),
            contentText = context.getString(R.string.ring_splash_text);
        Intent intent = IntentFactory.newActivityIntent(context, serviceClass);
        // Its own action keeps this PendingIntent distinct from the missed-call and voicemail ones
        // that share request code 0.
        intent.setAction("action_ring_splash");
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once the user taps it.
        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)").setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentText(contentText)
            .setContentTitle(contentTitle)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE|NotificationCompat.DEFAULT_LIGHTS)
            .setSound(UserAgents.resourceUri(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();
    }

}
