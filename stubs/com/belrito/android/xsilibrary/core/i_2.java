// Stand-in for the maker's XSI model library: one service's option: active flag, number, extra flag and options bits.
package com.belrito.android.xsilibrary.core;

public class i_2 {

    private final boolean active;
    private final String phoneNumber;
    private final boolean extraSettings;
    private final int options;

    public i_2(boolean active, String phoneNumber, boolean extraSettings, int options) {
        this.active = active;
        this.phoneNumber = phoneNumber;
        this.extraSettings = extraSettings;
        this.options = options;
    }

    public boolean a() {
        return active;
    }

    public String b() {
        return phoneNumber;
    }

    public int d() {
        return options;
    }

    public boolean isEnabled() {
        return active;
    }

    public boolean isActive() {
        return active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getExtraSettings() {
        return extraSettings;
    }

    public int getOptions() {
        return options;
    }
}
