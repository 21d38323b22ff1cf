// Stand-in for the maker's XSI model library: one current call: its id and the remote party's name and number.
package com.belrito.android.xsilibrary.core;

public class CallDetails {

    private final String callId;
    private final String name;
    private final String number;

    public CallDetails(String callId, String name, String number) {
        this.callId = callId;
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
