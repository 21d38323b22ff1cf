// Stand-in for the maker's XSI model library: one voicemail message with its audio.
package com.belrito.android.xsilibrary.core;

public class x {

    private final String id;
    private final String mediaType;
    private final byte[] content;

    public x(String id, String mediaType, byte[] content) {
        this.id = id;
        this.mediaType = mediaType;
        this.content = content;
    }

    /** The decoded audio bytes. */
    public byte[] a() {
        return content;
    }

    public String b() {
        return mediaType;
    }
}
