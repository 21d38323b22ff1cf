package org.belrito.iris.push;

import app.http.HttpManager;
import app.logging.Logger2;

/**
 * Registers a new push token with the messaging server off the calling thread: the server
 * version is checked first, then the device is registered (see HttpManager.checkUmsVersion).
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
        HttpManager.getInstance().checkUmsVersion(token, null);
    }
}
