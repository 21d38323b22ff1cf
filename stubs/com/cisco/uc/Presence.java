// Stand-in for the chat service SDK: a contact's presence.
package com.cisco.uc;

import java.util.Date;

public class Presence {

    private final String contactId;
    private final int presenceState;
    private final Date lastActiveTime;
    private final Date expiresTime;

    public Presence(String contactId, int presenceState, Date lastActiveTime, Date expiresTime) {
        this.contactId = contactId;
        this.presenceState = presenceState;
        this.lastActiveTime = lastActiveTime;
        this.expiresTime = expiresTime;
    }

    public String getContactId() {
        return contactId;
    }

    public int getPresenceState() {
        return presenceState;
    }

    public Date getLastActiveTime() {
        return lastActiveTime;
    }

    public Date getExpiresTime() {
        return expiresTime;
    }
}
