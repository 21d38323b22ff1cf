// Stand-in for the maker's XSI model library: the answer to a call-back request.
package com.belrito.android.xsilibrary.core;

public class j_2 {

    private final String callId;
    private final String externalTrackingId;

    public j_2(String callId, String externalTrackingId) {
        this.callId = callId;
        this.externalTrackingId = externalTrackingId;
    }

    public String a() {
        return callId;
    }

    public String b() {
        return externalTrackingId;
    }
}
