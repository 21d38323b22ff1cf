/*
 * Plain record of one member of a group message: its jid, address, display name and the id of the
 * message it belongs to.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;

public class GroupMsgMemberEntity implements Serializable{

    public GroupMsgMemberEntity(){}

    private String jid;
    private String displayName;
    private String address;
    private String msgId;

    /**
     * Parameter order is jid, address, displayName; msgId stays null until setMsgId.
     */
    public GroupMsgMemberEntity(String jid, String address, String displayName) {
        this.jid = jid;
        this.displayName = displayName;
        this.address = address;
    }

    public String getJid() {
        return this.jid;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getLowerCaseAddress() {
        // Null and empty addresses come back unchanged; others are lowercased with the default
        // locale, so "AbC" becomes "abc".
        return !TextUtils.isEmpty(address) ? address.toLowerCase() : address;
    }

    /** The group message these members belong to (column MSG_ID). */
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
