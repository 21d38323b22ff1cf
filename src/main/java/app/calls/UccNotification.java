/*
 * Call-update push message that keeps the raw payload unparsed, so the queue can forward it
 * unchanged to the SIP call manager.
 */
package app.calls;

import java.util.HashMap;

public class UccNotification extends PushNotification {
    private HashMap<String, String> data;

    public UccNotification() {
        super(PushNotification.TYPE_UCC);
    }

    public void parse(HashMap<String, String> data) {
        this.data = data;
    }

    public HashMap<String, String> getData() {
        return data;
    }
}
