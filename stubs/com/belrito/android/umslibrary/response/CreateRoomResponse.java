// Stand-in for the maker's messaging-server model library: CreateRoomResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class CreateRoomResponse extends UMSResponse {

    private String roomJid;
    private String code;
    private String message;

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
