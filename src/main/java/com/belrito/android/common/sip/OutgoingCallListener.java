/*
 * Keeps the arguments of a pending outgoing call while the current call is put on hold. From the
 * hold result it starts OutgoingCallSuccessThread to dial with them, or OutgoingCallFailedThread
 * to report the failure. makeCallWithOptions creates it only when a current call exists.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;

final class OutgoingCallListener implements IVoIPCall.HoldResumeFinish {
    final SipCallManager sipCallManager;
    final boolean video;
    final String phoneNumber;
    /**
     * The call that was current when dialing was requested; startOutgoingCall uses it to report
     * the new call as added to it.
     */
    final Call currentCall;
    final int parentCallId;
    final boolean isRedial;
    final ArrayList dtmfSequence;
    final boolean isCallback;
    final String bwMessage;

    OutgoingCallListener(SipCallManager sipCallManager, boolean video, String phoneNumber, Call currentCall, int parentCallId,
                         boolean isRedial, ArrayList dtmfSequence, boolean isCallback, String bwMessage) {
        this.sipCallManager = sipCallManager;
        this.video = video;
        this.phoneNumber = phoneNumber;
        this.currentCall = currentCall;
        this.parentCallId = parentCallId;
        this.isRedial = isRedial;
        this.dtmfSequence = dtmfSequence;
        this.isCallback = isCallback;
        this.bwMessage = bwMessage;
    }

    @Override
    public void Complete(int nErrorCode) {
        switch (nErrorCode) {
            // Code 0 marks the current call held, and code 1 means it was already remotely held.
            // Codes other than 0, 1 and 2 start nothing.
            case 0:
                Call currentCall = sipCallManager.getCurrentCall();
                if (currentCall != null) {
                    currentCall.holdCall();
                }
                break;
            case 1:
                break;
            case 2:
                new OutgoingCallFailedThread(this, "ExplicitHoldOperationFailedThread").start();
                return;
            default:
                return;
        }
        new OutgoingCallSuccessThread(this, "ExplicitHoldOperationSuccessThread").start();
    }
}
