// Stand-in for the maker's XSI model library: the user's mobility settings.
package com.belrito.android.xsilibrary.core;

public class e_2 {

    private boolean active;
    private String phonesToRing;
    private String phoneNumber;
    private boolean alertClickToDial;

    public e_2() {
    }

    public e_2(boolean active, String phonesToRing, String phoneNumber) {
        this.active = active;
        this.phonesToRing = phonesToRing;
        this.phoneNumber = phoneNumber;
    }

    /** Whether mobility is on. */
    public boolean h() {
        return active;
    }

    /** Which phones ring: "Fixed", "Mobile" or "Both". */
    public String c() {
        return phonesToRing;
    }

    public String a() {
        return phoneNumber;
    }

    public boolean b() {
        return alertClickToDial;
    }

    public void d(boolean active) {
        this.active = active;
    }

    public void e(String phonesToRing) {
        this.phonesToRing = phonesToRing;
    }

    public void f(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void g(boolean alertClickToDial) {
        this.alertClickToDial = alertClickToDial;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    private boolean callControl;

    /** Whether calls to the mobility number can be controlled. */
    public boolean hasCallControl() {
        return callControl;
    }
}
