// Stand-in for the chat service SDK: the SDK's version.
package com.cisco.uc;

public final class VersionInfo {

    public static final String VERSION = "1.0.0";

    private VersionInfo() {
    }

    public static String formatVersion() {
        return "chat-sdk-standin " + VERSION;
    }
}
