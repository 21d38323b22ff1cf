/*
 * Handles the outcome of holding the current call before a waiting call is answered: codes 0 and 1
 * start AcceptWaitingSuccessThread, code 2 starts AcceptWaitingFailedThread, and any other code
 * stops the flow.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

final class AcceptWaitingCallListener implements IVoIPCall.HoldResumeFinish {
    final SipCallManager sipCallManager;
    final boolean video;
    final int callId;

    AcceptWaitingCallListener(SipCallManager sipCallManager, boolean video, int callId) {
        this.sipCallManager = sipCallManager;
        this.video = video;
        this.callId = callId;
    }

    @Override
    public void Complete(int nErrorCode) {
        switch (nErrorCode) {
            // Code 0 marks the current call held. Code 1 comes straight from
            // holdCurrentCallWithListener when the call is already remotely held, so no local hold
            // is set.
            case 0:
                Call currentCall = sipCallManager.getCurrentCall();
                if (currentCall != null) {
                    currentCall.holdCall();
                }
                break;
            case 1:
                break;
            case 2:
                new AcceptWaitingFailedThread(this, "ExplicitHoldOperationFailedThread").start();
                return;
            default:
                return;
        }
        new AcceptWaitingSuccessThread(this, "ExplicitHoldOperationSuccessThread").start();
    }
}
