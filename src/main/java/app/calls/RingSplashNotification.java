/*
 * Push message for a ring splash; parse reduces the calling number to its user part, or uses a
 * localized anonymous-caller label when the number is missing.
 */
package app.calls;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

import com.swisscom.businesstelephony.android.R;
import app.util.CallUtils;

import java.util.HashMap;

public class RingSplashNotification extends PushNotification {
    private String callerName;

    public RingSplashNotification() {
        super(PushNotification.TYPE_RING_SPLASH);
    }

    public void parse(HashMap<String, String> data) {
        String user = readString(data, "user", "");
        String sender = readString(data, "sender", "");
        String passertedIdentity = readString(data, "passertedIdentity", "");
        boolean isPrivate = Boolean.parseBoolean(readString(data, "privacy", "false"));

        callerName = readString(data, "callingNumber", "");
        // readString already returns "" for a missing key, so this one check covers both absent
        // and empty values.
        if (TextUtils.isEmpty(callerName)) {
            callerName = CallController.getInstance().getContext().getString(R.string.anonymousCallerName);
        } else {
            callerName = CallUtils.getUserPart(callerName);
        }
    }
}
