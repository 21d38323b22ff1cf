// Stand-in for the maker's XSI model library: one mobile identity (a mobile number attached to the user) and its URL.
package com.belrito.android.xsilibrary.core;

public class a {

    private final String id;
    private final String number;
    private final String url;
    private final boolean enabled;

    public a(String id, String number, String url, boolean enabled) {
        this.id = id;
        this.number = number;
        this.url = url;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getPhoneNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
