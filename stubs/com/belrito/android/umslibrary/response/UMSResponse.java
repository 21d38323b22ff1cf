package com.belrito.android.umslibrary.response;

/**
 * Stand-in for the messaging-server client library: generic messaging-server reply with a status block; an error reply
 * carries an errorResponse object instead of a status.
 */
public class UMSResponse {

    private ResponseStatus status;
    private Object errorResponse;

    public ResponseStatus getStatus() {
        return status;
    }

    public boolean isErrorResponse() {
        return errorResponse != null || status == null;
    }
}
