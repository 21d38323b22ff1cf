/*
 * Receives the broadcast behind the incoming-call notification's decline action and asks
 * CallController to decline the incoming call, only when the intent's action is "decline".
 */
package com.belrito.android.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.controller.CallController;

public final class DeclineCallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if ("decline".equals(action)) {
            CallController.getInstance().declineIncomingCall();
        }
    }
}
