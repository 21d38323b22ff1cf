/*
 * Reports on its own thread that holding the current call failed, so the waiting call was not
 * answered.
 */
package com.belrito.android.common.sip;

class AcceptWaitingFailedThread extends Thread {
    final AcceptWaitingCallListener listener;

    AcceptWaitingFailedThread(AcceptWaitingCallListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.sipCallManager.callListener.onAcceptWaitingCallFailed();
    }
}
