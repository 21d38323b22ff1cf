// Stand-in for the maker's messaging-server model library: the MUCRoomListResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * Stand-in for the messaging-server client library: active room list reply (room jids).
 */
public class MUCRoomListResponse {

    private ResponseStatus status;
    private List<String> roomList;

    public ResponseStatus getStatus() {
        return status;
    }

    public List<String> getRoomList() {
        return roomList;
    }

}
