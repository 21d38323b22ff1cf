// Stand-in for the maker's XSI model library: the user's personal-assistant settings.
package com.belrito.android.xsilibrary.core;

public class t {

    private final String presence;
    private final boolean enableTransferToAttendant;
    private final String attendantNumber;
    private final boolean ringSplash;
    private final String expirationTime;

    public t(String presence, boolean enableTransferToAttendant, String attendantNumber, boolean ringSplash, String expirationTime) {
        this.presence = presence;
        this.enableTransferToAttendant = enableTransferToAttendant;
        this.attendantNumber = attendantNumber;
        this.ringSplash = ringSplash;
        this.expirationTime = expirationTime;
    }

    public String a() {
        return presence;
    }

    public boolean b() {
        return enableTransferToAttendant;
    }

    public boolean d() {
        return ringSplash;
    }

    public String e() {
        return expirationTime;
    }
}
