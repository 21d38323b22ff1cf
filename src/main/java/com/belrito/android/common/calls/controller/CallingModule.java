package com.belrito.android.common.calls.controller;

import android.content.Context;

import app.logging.Logger2;

import com.belrito.voipclient.VoIPFactory;

/**
 * Entry point of the calling module: sets up the VoIP environment and creates the
 * CallController.
 */
public final class CallingModule {

    private static final String TAG = Logger2.tagFor(CallingModule.class);

    private CallingModule() {
    }

    /**
     * @return the controller, or null when the VoIP environment can't be set up
     */
    public static synchronized ICallController init(Context context, ICallCallbacks callbacks) {
        try {
            VoIPFactory.enableFIPS(callbacks.isFipsEnabled());
            VoIPFactory.initEnvironment(context);
        } catch (Exception e) {
            Logger2.error(TAG, "VoIP environment not initialised", e);
            return null;
        }
        CallController existing = CallController.getInstance();
        if (existing != null)
            return existing;
        return new CallController(context, callbacks);
    }
}
