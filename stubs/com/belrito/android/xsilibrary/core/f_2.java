// Stand-in for the maker's XSI model library: one mobility device (a persona number and its settings).
package com.belrito.android.xsilibrary.core;

public class f_2 {

    private final String id;
    private final String number;
    private final boolean active;

    public f_2(String id, String number, boolean active) {
        this.id = id;
        this.number = number;
        this.active = active;
    }

    public String a() {
        return id;
    }

    public String b() {
        return number;
    }

    public boolean c() {
        return active;
    }
}
