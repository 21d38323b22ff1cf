// Stand-in for the maker's messaging-server model library: one chat message as the messaging server sends and receives it bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

public class Message implements java.io.Serializable {

    private String msgId;
    private String windowId;
    private String type;
    private String customType;
    private String from;
    private String to;
    private String participant;
    private String body;
    private String lang;
    private boolean read;
    private String guestFirst;
    private String guestLast;
    private ArrayList<JID> members;
    private long createdTs;
    private long updatedTs;
    private int msgStatus;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }

    public ArrayList<JID> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<JID> members) {
        this.members = members;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(long updatedTs) {
        this.updatedTs = updatedTs;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    private boolean isSender;

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    /**
     * The window id without its type prefix: for "chat:bob@x" this gives "bob@x"; an id without a
     * prefix is returned as it is.
     */
    public String getWindowWithoutType() {
        if (windowId == null) {
            return null;
        }
        int index = windowId.indexOf(':');
        return index >= 0 ? windowId.substring(index + 1) : windowId;
    }
}
