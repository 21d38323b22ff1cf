/*
 * Runs when holding the current call before dialing a new one failed: it logs and shows the
 * incall_toast_no_uc_service message, and no outgoing call is started.
 */
package com.belrito.android.common.sip;


import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import com.swisscom.businesstelephony.android.R;

class OutgoingCallFailedThread extends Thread {
    final OutgoingCallListener holdListener;

    OutgoingCallFailedThread(OutgoingCallListener holdListener, String name) {
        super(name);
        this.holdListener = holdListener;
    }

    @Override
    public void run() {
        Logger2.info(SipCallManager.LOG_TAG, "[videocall] onExplicitHoldFail is called");
        ToastUtil.show(this.holdListener.sipCallManager.context, this.holdListener.sipCallManager.context.getString(R.string.incall_toast_no_uc_service));
    }
}
