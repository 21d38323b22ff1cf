// Stand-in for the maker's messaging-server model library: ShowPresenceRequestV3 bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class ShowPresenceRequestV3 extends ShowPresenceRequest {

    private String expirationDate;
    private boolean ringsplash;
    private String xfernumber;

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setRingsplash(boolean ringsplash) {
        this.ringsplash = ringsplash;
    }

    public void setXfernumber(String xfernumber) {
        this.xfernumber = xfernumber;
    }
}
