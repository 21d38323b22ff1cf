// Stand-in for the chat service SDK: a local file to send with a message.
package com.cisco.uc;

public class SendFile {

    private final String path;
    private final String displayName;
    private final int type;

    public SendFile(String path, String displayName, int type) {
        this.path = path;
        this.displayName = displayName;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getType() {
        return type;
    }
}
