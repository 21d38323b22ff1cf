// Stand-in for the maker's messaging-server model library: DiscoverBAMResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class DiscoverBAMResponse {

    private int code;
    private String bamRedirectURL;
    private String message;

    public int getCode() {
        return code;
    }

    public String getBamRedirectURL() {
        return bamRedirectURL;
    }

    public String getMessage() {
        return message;
    }
}
