// Stand-in for the chat service SDK: a file attached to a message.
package com.cisco.uc;

public class Attachment {

    private final int type;
    private final String displayName;
    private final long fileSize;
    private final String fileUrl;

    public Attachment(int type, String displayName, long fileSize, String fileUrl) {
        this.type = type;
        this.displayName = displayName;
        this.fileSize = fileSize;
        this.fileUrl = fileUrl;
    }

    public int getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
