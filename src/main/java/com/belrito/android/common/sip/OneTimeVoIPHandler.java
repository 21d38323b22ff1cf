package com.belrito.android.common.sip;

import app.logging.Logger2;

import com.belrito.voipclient.IVoIPClient;

/**
 * Handler of the one-time (regless) VoIP client: its calls are handled like those of the
 * registered client, but its sign-in state does not change the app's SIP registration.
 */
class OneTimeVoIPHandler extends VoIPHandler {

    @Override
    public void onSignIn(IVoIPClient client) {
        Logger2.info(TAG, "one-time client signed in");
    }

    @Override
    public void onSignInFailed(IVoIPClient client, int reason) {
        Logger2.warning(TAG, "one-time client sign in failed " + reason);
    }

    @Override
    public void onSignOut(IVoIPClient client) {
        Logger2.info(TAG, "one-time client signed out");
    }

    @Override
    public void onForcedSignOut(IVoIPClient client, int reason) {
        Logger2.warning(TAG, "one-time client forced sign out " + reason);
    }
}
