/*
 * Builds the missed-call notification on the "Call (Missed, VM, RingSplash)" channel, either with
 * a count or with the caller's display name. Both routes choose a text and hand it to one shared
 * base builder. That builder sets the app name as the title and a tap intent to serviceClass with
 * action "action_missed_calls".
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.swisscom.businesstelephony.android.R;

import app.util.IntentFactory;
import app.util.UserAgents;

import com.belrito.android.common.calls.controller.CallController;

public class MissedCallNotifications {

    public static Notification buildMissedCallsNotification(Context context, int missedCallCount, Class<?> serviceClass) {
        String title;
        try {
            // If formatting the count into the string throws, the plain missed-calls text is used.
            title = context.getString(R.string.missed_calls_count, missedCallCount);
        } catch (Exception e) {
            title = context.getString(R.string.missed_calls);
        }
        return buildMissedCallsNotificationBase(title, context, serviceClass);
    }

    public static Notification buildMissedCallsNotificationForName(Context context, String displayName, Class<?> serviceClass) {
        String title = context.getString(R.string.missed_calls);
        // A null or empty name keeps the generic missed-calls text.
        if (!TextUtils.isEmpty(displayName)) {
            try {
                title = context.getString(R.string.missed_call_from, displayName);
            } catch (Exception e) {
                title = context.getString(R.string.missed_calls);
            }
        }
        return buildMissedCallsNotificationBase(title, context, serviceClass);
    }

    private static Notification buildMissedCallsNotificationBase(String title, Context context, Class<?> serviceClass){
        Intent intent = IntentFactory.newActivityIntent(context, serviceClass);
        intent.setAction("action_missed_calls");
        // Request code 0 is also used by the ring-splash and voicemail intents; their different
        // actions keep the three PendingIntents apart, since the action is part of intent
        // equality.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        // On API 26 and later the channel's own settings take the place of this priority, sound,
        // vibration and lights.
        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)").setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(CallController.getInstance().getApplicationName())
            .setContentText(title)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE|NotificationCompat.DEFAULT_LIGHTS)
            .setSound(UserAgents.resourceUri(context))
            .build();
    }
}
