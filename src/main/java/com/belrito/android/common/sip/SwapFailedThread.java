/*
 * Logs and reports on its own thread that the hold needed for a swap failed; currentCallId is not
 * changed.
 */
package com.belrito.android.common.sip;

import app.logging.Logger2;

class SwapFailedThread extends Thread {
    final SwapCallListener listener;

    SwapFailedThread(SwapCallListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger2.info(SipCallManager.LOG_TAG, "[videocall] onExplicitHoldFail is called");
        listener.sipCallManager.callListener.onSwapFailed();
    }
}
