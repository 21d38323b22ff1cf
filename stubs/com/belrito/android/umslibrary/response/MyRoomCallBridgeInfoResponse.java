package com.belrito.android.umslibrary.response;

/**
 * Stand-in for the messaging-server client library: reply carrying the user's own room bridge data (Base64 or raw XML).
 */
public class MyRoomCallBridgeInfoResponse {

    private String myRoomCallBridgeData;

    public String getMyRoomCallBridgeData() {
        return myRoomCallBridgeData;
    }

}
