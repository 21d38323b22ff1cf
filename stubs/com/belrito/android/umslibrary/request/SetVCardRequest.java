// Stand-in for the maker's messaging-server model library: SetVCardRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class SetVCardRequest {

    private String udid;
    private String vcard;

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }
}
