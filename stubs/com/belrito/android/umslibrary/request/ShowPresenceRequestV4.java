// Stand-in for the maker's messaging-server model library: ShowPresenceRequestV4 bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class ShowPresenceRequestV4 extends ShowPresenceRequestV3 {

    private boolean alertMeFirst;

    public void setAlertMeFirst(boolean alertMeFirst) {
        this.alertMeFirst = alertMeFirst;
    }
}
