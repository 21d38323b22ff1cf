/*
 * Makes redialCall the current call once the previous one is held, resumes it unless it is
 * remotely held, and reports both calls.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

import app.logging.Logger2;

class SwapSuccessThread extends Thread {
    final SwapCallListener listener;

    SwapSuccessThread(SwapCallListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger2.info(SipCallManager.LOG_TAG, "[videocall] operationSuccessed is called holdListener");
        if (listener.redialCall != null) {
            // Does nothing when redialCall is null or its id is no longer registered, for example
            // after removeCallAndTerminate.
            if (listener.sipCallManager.getCallById((listener.redialCall).getId()) != null) {
                // Captured before currentCallId changes, so the report gets the previously current
                // call.
                Call currentCall = listener.sipCallManager.getCurrentCall();
                listener.sipCallManager.currentCallId = (listener.redialCall).getId();
                if (!listener.sipCallManager.getCurrentCall().isRemoteHold()) {
                    listener.sipCallManager.resumeCurrentCall();
                }
                listener.sipCallManager.callListener.onSwapSuccess(currentCall, listener.redialCall);
            }
        }
    }
}
