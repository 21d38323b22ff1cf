package com.belrito.android.umslibrary.request;

/**
 * Stand-in for the messaging-server client library: body of a guest join accept/reject, keyed by the push iq id.
 */
public class MUCGuestRequest {

    private String iqId;

    public void setIqId(String iqId) {
        this.iqId = iqId;
    }

}
