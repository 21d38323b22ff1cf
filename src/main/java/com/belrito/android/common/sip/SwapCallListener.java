/*
 * Handles the outcome of holding the current call before switching to redialCall: codes 0 and 1
 * start SwapSuccessThread, code 2 starts SwapFailedThread, and other codes end the swap.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

final class SwapCallListener implements IVoIPCall.HoldResumeFinish {
    final SipCallManager sipCallManager;
    final Call redialCall;

    SwapCallListener(SipCallManager sipCallManager, Call call) {
        this.sipCallManager = sipCallManager;
        this.redialCall = call;
    }

    @Override
    public void Complete(int nErrorCode) {
        switch (nErrorCode) {
            // Code 1 comes from holdCurrentCallWithListener when the call is already remotely
            // held, so only code 0 sets the local hold.
            case 0:
                Call currentCall = sipCallManager.getCurrentCall();
                if (currentCall != null) {
                    currentCall.holdCall();
                }
                break;
            case 1:
                break;
            case 2:
                new SwapFailedThread(this, "ExplicitHoldOperationFailedThread").start();
                return;
            default:
                return;
        }
        new SwapSuccessThread(this, "ExplicitHoldOperationSuccessThread").start();
    }
}
