/*
 * Links a contact to a group at a given position and resolves the linked Contact2 lazily through
 * the session given to attach. getContact loads from the session's ContactDao whenever contactId
 * no longer matches the key it last resolved. So setContactId followed by getContact returns the
 * newly linked contact.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class GroupMemberEntity implements Serializable{

    public GroupMemberEntity(){}

    private Integer position;
    private String groupId;

    private Contact2 contact;
    private String contactId;

    private transient GroupMemberDao groupMemberDao;
    private transient IrisSession session;

    public GroupMemberEntity(Integer position, String groupId, String contactId) {
        this.position = position;
        this.groupId = groupId;
        this.contactId = contactId;
    }

    /**
     * Reloads the contact whenever contactId changed since it was last resolved.
     */
    public Contact2 getContact() {
        // The test compares String references, not contents. A null or different reference forces
        // a reload, which needs attach first. That happens after setContactId, or after
        // deserialization clears the transient resolved key. A null contactId is stored as the
        // resolved key, so every later call reloads again.
        String       __key    = this.contactId;
        String resolvedKey = this.__toOne_contactId;
        if (resolvedKey == null || resolvedKey != __key) {
            checkAttached();
            Contact2 contactNew = session.getContactDao().load(__key);
            synchronized (this) {
                contact = contactNew;
                this.__toOne_contactId = __key;
            }
        }
        return contact;
    }
    private transient String __toOne_contactId;

    public void attach(IrisSession session) {
        this.session = session;
        groupMemberDao = session != null ? session.getGroupMemberDao() : null;
    }

    private void checkAttached() {
        if (groupMemberDao == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
    }

    public String getContactId() {
        return this.contactId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public Integer getPosition() {
        return this.position;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

}
