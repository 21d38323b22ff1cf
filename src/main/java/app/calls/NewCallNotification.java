/*
 * Push message for an incoming call; parse reads sender and calling number, each defaulting to an
 * empty string.
 */
package app.calls;

import java.util.HashMap;

public class NewCallNotification extends PushNotification {
    private String callingNumber;
    private HashMap<String, String> data;

    private String sender;

    public NewCallNotification() {
        super(PushNotification.TYPE_NEW_CALL);
    }

    public void parse(HashMap<String, String> data) {
        sender = readString(data, "sender", "");
        callingNumber = readString(data, "callingNumber", "");

        // The whole map is kept because the queue passes it unchanged to the SIP call manager's
        // handlePushNotification.
        this.data = data;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public String getSender() {
        return sender;
    }
}
