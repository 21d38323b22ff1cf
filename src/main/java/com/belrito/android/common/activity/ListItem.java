/*
 * Holds a list entry's label, an integer code and an enabled flag; the two-argument constructor
 * leaves the entry enabled.
 */
package com.belrito.android.common.activity;

public class ListItem {
    private CharSequence label;
    private int code = -1;

    private boolean enabled = true;

    public ListItem(CharSequence label, int code) {
        this.label = label;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public CharSequence getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ListItem(CharSequence label, int code, boolean enableState) {
        this.label = label;
        this.code = code;
        enabled = enableState;
    }
}
