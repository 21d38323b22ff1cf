package app.xsi.conference;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.Serializable;

import app.util.NumberUtils;

/**
 * A conference to dial: the bridge number, its kind ("UVS", "Meet-me" or "Other"), owner, shown
 * name, PIN and extension. The dial string is number;pin#;extension#.
 */
public class ConferenceData implements Serializable {

    private String number;
    private String type;
    private String ownerId;
    private String displayName;
    private String pin;
    private String extension;
    private String conferenceId;
    private String uri;
    private String dialString;

    public ConferenceData() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        dialString = null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConferenceType() {
        return type;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
        dialString = null;
    }

    public String getExtension() {
        return extension;
    }

    public String getUri() {
        return uri != null ? uri : number;
    }

    /**
     * The bridge number alone, separators removed when it is a phone number.
     */
    public String getDialNumber() {
        if (number == null) {
            return null;
        }
        String stripped = PhoneNumberUtils.stripSeparators(number);
        return TextUtils.isEmpty(stripped) ? number : stripped;
    }

    public boolean matchesNumber(String other) {
        return number != null && other != null && NumberUtils.isSameNumber(number, other);
    }

    /**
     * Builds the dial string from number, PIN and extension.
     */
    public void resolve() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDialNumber() != null ? getDialNumber() : "");
        appendDigits(sb, pin);
        appendDigits(sb, extension);
        dialString = sb.toString();
    }

    private static void appendDigits(StringBuilder sb, String value) {
        if (!TextUtils.isEmpty(value)) {
            sb.append(';').append(value);
            if (Character.isDigit(value.charAt(value.length() - 1))) {
                sb.append('#');
            }
        }
    }

    /**
     * number;pin#;extension#, or the plain number when there is neither PIN nor extension.
     */
    public String getDialString() {
        if (dialString == null) {
            resolve();
        }
        return dialString;
    }

    /**
     * What a call-back request dials: the bridge number; PIN and extension are entered later.
     */
    public String getCallbackString() {
        return getDialNumber();
    }
}
