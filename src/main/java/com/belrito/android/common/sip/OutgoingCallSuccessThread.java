/*
 * Dials the pending call on its own thread after the previous call is held, passing the arguments
 * stored in OutgoingCallListener to startOutgoingCall. Because currentCall is non-null,
 * startOutgoingCall reports the new call with onCallAdded, except for FAC calls.
 */
package com.belrito.android.common.sip;

import app.logging.Logger2;

class OutgoingCallSuccessThread extends Thread {
    final OutgoingCallListener holdListener;

    OutgoingCallSuccessThread(OutgoingCallListener holdListener, String name) {
        super(name);
        this.holdListener = holdListener;
    }

    @Override
    public void run() {
        Logger2.info(SipCallManager.LOG_TAG, "[videocall] operationSuccessed is called holdListener");
        OutgoingCallListener listener = this.holdListener;
        listener.sipCallManager.startOutgoingCall(listener.video, holdListener.phoneNumber, holdListener.currentCall, holdListener.parentCallId, holdListener.isRedial, holdListener.dtmfSequence, holdListener.isCallback, holdListener.bwMessage);
    }
}
