package com.belrito.android.umslibrary.request;

/**
 * Stand-in for the messaging-server client library: body of the request asking a room owner to admit the user.
 */
public class AuthoriseMUCJoinRoomRequest {

    private String owner;
    private String firstName;
    private String lastName;
    private String timeout;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

}
