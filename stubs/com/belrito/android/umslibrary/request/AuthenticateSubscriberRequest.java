// Stand-in for the maker's messaging-server model library: AuthenticateSubscriberRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class AuthenticateSubscriberRequest {

    private String spcode;
    private String bwuserid;
    private String bwauthtoken;

    public void setBwuserid(String bwuserid) {
        this.bwuserid = bwuserid;
    }

    public void setBwauthtoken(String bwauthtoken) {
        this.bwauthtoken = bwauthtoken;
    }

    public AuthenticateSubscriberRequest() {
    }

    public AuthenticateSubscriberRequest(String spcode) {
        this.spcode = spcode;
    }
}
