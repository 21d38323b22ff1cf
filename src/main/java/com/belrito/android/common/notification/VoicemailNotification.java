/*
 * Builds the voicemail notification on the "Call (Missed, VM, RingSplash)" channel with its own
 * icon, a fixed title and a count-based text. Its tap intent goes to serviceClass with action
 * "action_voicemail", and the notification is removed when tapped.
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

public class VoicemailNotification {

    public static Notification buildVoicemailNotification(Context context, int voicemailNumber, Class<?> serviceClass) {
        Intent intent = IntentFactory.newActivityIntent(context, serviceClass);
        intent.setAction("action_voicemail");
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentText;
        try {
            // If formatting throws, the unformatted count string is used instead.
            contentText = context.getString(R.string.voicemails_count, voicemailNumber);
        } catch (Exception e) {
            contentText = context.getString(R.string.voicemails_count);
        }
        // A count of exactly 1 always gets the single-voicemail text, whatever the try above
        // produced; 0 and counts above 1 keep the count text.
        if (voicemailNumber == 1) {
            contentText = context.getString(R.string.voicemail_single);
        }
        return new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)").setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.voicemail_icon)
            .setContentTitle(context.getString(R.string.voicemail_title))
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
            .setSound(UserAgents.resourceUri(context))
            .build();
    }

}
