// Stand-in for the maker's XSI model library: the user's own collaborate/conference bridge (id, numbers and PINs).
package com.belrito.android.xsilibrary.core;

public class v {

    private final String bridgeId;
    private final String phoneNumber;
    private final String extension;
    private final String moderatorPin;
    private final String attendeePin;

    public v(String bridgeId, String phoneNumber, String extension, String moderatorPin, String attendeePin) {
        this.bridgeId = bridgeId;
        this.phoneNumber = phoneNumber;
        this.extension = extension;
        this.moderatorPin = moderatorPin;
        this.attendeePin = attendeePin;
    }

    public String a() {
        return bridgeId;
    }

    public String b() {
        return phoneNumber;
    }

    public String c() {
        return extension;
    }

    public String d() {
        return moderatorPin;
    }

    public String e() {
        return attendeePin;
    }
}
