// Stand-in for the maker's XSI model library: the user's "anywhere" settings: its list of locations.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class b {

    private boolean alertAllOnClickToDial;
    private final ArrayList<c_2> locations = new ArrayList<c_2>();

    public ArrayList<c_2> a() {
        return locations;
    }

    public boolean b() {
        return alertAllOnClickToDial;
    }

    public void c(boolean alertAllOnClickToDial) {
        this.alertAllOnClickToDial = alertAllOnClickToDial;
    }

    public ArrayList<c_2> getLocations() {
        return locations;
    }

    public void setAlertAllLocations(boolean alertAllOnClickToDial) {
        this.alertAllOnClickToDial = alertAllOnClickToDial;
    }
}
