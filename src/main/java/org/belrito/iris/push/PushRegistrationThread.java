package org.belrito.iris.push;

import app.calls.PushRegistration;
import app.http.HttpManager;
import app.logging.Logger2;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Registers a new push token off the calling thread: it is kept as the user's KEY_GCM_TOKEN
 * (the call push token that CallCallbacksImpl hands the calling module), registered for call
 * pushes with the telephony server when the calling module is up (PushRegistration; a changed
 * token is registered again), and with
 * the messaging server: the server version is checked first, then the device is registered (see
 * HttpManager.checkUmsVersion).
 */
public class PushRegistrationThread extends Thread {

    private static final String TAG = "PushRegistrationThread";

    private final String token;

    public PushRegistrationThread(String token) {
        super(TAG);
        this.token = token;
    }

    @Override
    public void run() {
        if (token == null || token.isEmpty()) {
            Logger2.debug(TAG, "No push token, registration skipped");
            return;
        }
        boolean changed = !token.equals(PreferenceUtil.getUserString("KEY_GCM_TOKEN", null));
        PreferenceUtil.putUserString("KEY_GCM_TOKEN", token);
        CallController controller = CallController.getInstance();
        if (controller != null && controller.hasXSIRequestManager()) {
            // A changed token replaces the registration, which holds the token but not in its id.
            if (changed) {
                PushRegistration.forceRefreshAsync();
            } else {
                PushRegistration.refreshAsync();
            }
        }
        HttpManager.getInstance().checkUmsVersion(token, null);
    }
}
