// Stand-in for the maker's messaging-server model library: StartMyRoomResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class StartMyRoomResponse {

    private int statusCode;
    private String lmsUrl;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getLmsUrl() {
        return lmsUrl;
    }
}
