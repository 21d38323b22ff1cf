// Stand-in for the maker's XSI model library: one dial-in number of a conference bridge.
package com.belrito.android.xsilibrary.core;

public class BridgePhoneNumber {

    private final String type;
    private final String number;

    public BridgePhoneNumber(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }
}
