package org.belrito.iris.util;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Whether the VoIP client is registered with the SIP server right now.
 */
public class RegistrationState {

    private static final RegistrationState instance = new RegistrationState();

    private RegistrationState() {
    }

    public static RegistrationState getInstance() {
        return instance;
    }

    /**
     * False while the call controller is not created yet.
     */
    public boolean isRegistered() {
        CallController controller = CallController.getInstance();
        return controller != null && controller.isSipConnected();
    }
}
