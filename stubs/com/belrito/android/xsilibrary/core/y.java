// Stand-in for the maker's XSI model library: the error an XSI server reports (ErrorInfo: code and summary).
package com.belrito.android.xsilibrary.core;

public class y {

    private final int code;
    private final String message;

    public y(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The server's error code. */
    public int a() {
        return code;
    }

    /** The server's error summary. */
    public String b() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
