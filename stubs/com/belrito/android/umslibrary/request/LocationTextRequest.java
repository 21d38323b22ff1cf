package com.belrito.android.umslibrary.request;

/**
 * Stand-in for the messaging-server client library: body of a location text update {text, timeZone}.
 */
public class LocationTextRequest {

    private String text;
    private String timeZone;

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
