/*
 * Push message saying the device's push registration was dropped; parse keeps only the reason
 * field, which the queue compares against fixed reason strings.
 */
package app.calls;

import java.util.HashMap;

public class DeregisterNotification extends PushNotification {
    private String reason;

    public DeregisterNotification() {
        super(PushNotification.TYPE_DEREGISTER);
    }

    public void parse(HashMap<String, String> data) {
        String user = readString(data, "user", "");
        reason = readString(data, "reason", "");
    }

    public String getReason() {
        return reason;
    }
}
