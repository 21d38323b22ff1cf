/*
 * Builds the Notification objects for calls: an ongoing call, a fallback ongoing call with no Call
 * at hand, and an incoming call with decline and accept actions. Every tap target is an intent
 * from CallController's call intent helper. Each is wrapped in an activity PendingIntent with
 * request code 0 and FLAG_UPDATE_CURRENT. The two ongoing versions use the "Ongoing call" channel
 * and are marked ongoing. The incoming one uses the "Call (Missed, VM, RingSplash)" channel. Both
 * channel ids must match the channels CallNotificationManager creates on API 26 and later.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.swisscom.businesstelephony.android.R;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

public class CallNotificationBuilder {

    public static Notification buildOngoingCallNotification(Context context, Call call) {
        String contentTitle = context.getString(R.string.ongoing_call_title);
        String contentText = context.getString(R.string.ongoing_call_text);
        String displayName = call.getDisplayName();
        // TextUtils.isEmpty is true for both null and "", so a call without a display name keeps
        // the generic ongoing-call title.
        contentTitle = !TextUtils.isEmpty(displayName) ? displayName : contentTitle;
        Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent (same request code 0 and an
        // equal intent) keeps its identity but takes this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, "Ongoing call")
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();
    }

    public static Notification buildDefaultOngoingCallNotification(Context context) {
        String contentTitle = context.getString(R.string.ongoing_call_title);
        String contentText = context.getString(R.string.ongoing_call_text);
        // Stays null if building the intent or PendingIntent throws; the notification is then
        // posted with no content intent, so tapping it opens nothing.
        PendingIntent pendingIntent = null;
        try {
            // -1 is passed because there is no Call here to take an id from.
            Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
        }
        return new NotificationCompat.Builder(context, "Ongoing call")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();
    }

    public static Notification buildIncomingCallNotification(Context context, Call call) {
        int stringId = R.string.incoming_call_text;
        // Title and text start as the same string; only the title is replaced, and only by a
        // non-empty display name.
        String contentTitle = context.getString(stringId);
        String contentText = context.getString(stringId);
        String displayName = call.getDisplayName();
        contentTitle = !TextUtils.isEmpty(displayName) ? displayName : contentTitle;

        Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
        // Opens the call screen for this call; the same PendingIntent serves both as the tap
        // target and as the full-screen intent below.
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, 0, CallController.getInstance().getCallIntentHelper().createAcceptAudioCallIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        Intent declineIntent = new Intent(context, DeclineCallBroadcastReceiver.class);
        declineIntent.setAction("decline");
        // Goes to DeclineCallBroadcastReceiver, which acts only when the intent's action is
        // "decline", as set above.
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, 0, declineIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(cancelPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(cancelPendingIntent, true);

        // Actions show in the order added: decline first, then accept.
        builder.addAction(R.drawable.decline_icon, context.getString(R.string.decline), declinePendingIntent);
        builder.addAction(R.drawable.accept_icon, context.getString(R.string.accept), acceptPendingIntent);
        return builder.build();

    }

}
