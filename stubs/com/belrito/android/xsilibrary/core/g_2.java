// Stand-in for the maker's XSI model library: the gathered call-forwarding features (remote office, mobility, anywhere).
package com.belrito.android.xsilibrary.core;

public class g_2 {

    private boolean remoteOfficeActive;
    private e_2 mobility;
    private b anywhere;

    public void j(boolean remoteOfficeActive) {
        this.remoteOfficeActive = remoteOfficeActive;
    }

    public void i(e_2 mobility) {
        this.mobility = mobility;
    }

    public void h(b anywhere) {
        this.anywhere = anywhere;
    }

    public boolean a() {
        return remoteOfficeActive;
    }

    public e_2 b() {
        return mobility;
    }
}
