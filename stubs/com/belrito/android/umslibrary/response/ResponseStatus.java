package com.belrito.android.umslibrary.response;

/**
 * Stand-in for the messaging-server client library: status block {code, message} of a messaging-server reply.
 */
public class ResponseStatus {

    private String code;
    private String message;
    private long latestTime;

    public long getLatestTime() {
        return latestTime;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
