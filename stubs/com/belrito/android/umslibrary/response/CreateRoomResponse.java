// Stand-in for the maker's messaging-server model library: CreateRoomResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class CreateRoomResponse extends UMSResponse {

    private String roomJid;
    private String code;
    private String message;

    public String getRoomJid() {
        return roomJid;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
