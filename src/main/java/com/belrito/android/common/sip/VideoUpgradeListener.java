package com.belrito.android.common.sip;

/**
 * Answer to a remote request to upgrade a call to video. The call screen calls accept/reject,
 * which hand on to onAccepted/onRejected.
 */
public abstract class VideoUpgradeListener {

    public abstract void onAccepted();

    public abstract void onRejected();

    public final void accept() {
        onAccepted();
    }

    public final void reject() {
        onRejected();
    }
}
