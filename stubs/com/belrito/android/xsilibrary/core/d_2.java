// Stand-in for the maker's XSI model library: one entry of a service listing (name, value and its URL).
package com.belrito.android.xsilibrary.core;

public class d_2 {

    private final String name;
    private final String value;
    private final String uri;

    public d_2(String name, String value, String uri) {
        this.name = name;
        this.value = value;
        this.uri = uri;
    }

    public String a() {
        return name;
    }

    public String b() {
        return value;
    }

    /** True when the value reads "true". */
    public boolean isEnabled() {
        return "true".equalsIgnoreCase(value);
    }
}
