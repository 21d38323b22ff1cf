/*
 * Answers the waiting call as video or audio once the current call is held, then reports both
 * calls.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

import app.logging.Logger2;

class AcceptWaitingSuccessThread extends Thread {
    final AcceptWaitingCallListener listener;

    AcceptWaitingSuccessThread(AcceptWaitingCallListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        // Read before accepting, because acceptIncoming* makes callId current; this keeps the
        // previously current call for the success report.
        Call currentCall = listener.sipCallManager.getCurrentCall();
        Logger2.info(SipCallManager.LOG_TAG, "[videocall] operationSuccessed");
        if (listener.video) {
            listener.sipCallManager.acceptIncomingVideoCall(listener.callId);
        } else {
            listener.sipCallManager.acceptIncomingCall(listener.callId);
        }
        Call currentCall2 = listener.sipCallManager.getCurrentCall();
        // Success is reported only if the accepted id is still registered.
        if (currentCall2 != null) {
            listener.sipCallManager.callListener.onAcceptWaitingCallSuccess(currentCall, currentCall2);
        }
    }
}
