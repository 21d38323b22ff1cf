/*
 * Voicemail push message; parse reads the counts and keeps only the new-message count, which the
 * queue passes to the controller.
 */
package app.calls;

import java.util.HashMap;

public class VoiceMailNotification extends PushNotification {

    private int newVoiceMailCount;

    public VoiceMailNotification() {
        super(PushNotification.TYPE_MWI);
    }

    public void parse(HashMap<String, String> data) {
        String user = readString(data, "user", "");

        // Absent or empty fields count as "0"; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of parse.
        newVoiceMailCount = Integer.parseInt(readString(data, "newVM", "0"));
        int oldVoiceMailCount = Integer.parseInt(readString(data, "oldVM", "0"));

        int newUrgentVoiceMailCount = Integer.parseInt(readString(data, "newUrgentVM", "0"));
        int oldUrgentVoiceMailCount = Integer.parseInt(readString(data, "oldUrgentVM", "0"));
    }

    public int getNewVoiceMailCount() {
        return newVoiceMailCount;
    }
}
