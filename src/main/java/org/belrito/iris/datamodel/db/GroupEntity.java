/*
 * Holds a group's id, name and type, and loads the group's member list on demand through the
 * IrisSession given to attach. The first time getMembers is asked, it reads the list from the
 * session's GroupMemberDao by groupId. So attach with a non-null session must come before that
 * first call, or checkAttached throws DaoException. Equality and hashing use groupId alone, so two
 * objects with the same id count as one group in sets and maps.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

import app.logging.Logger2;

public class GroupEntity implements Serializable
{
    public static final String TAG = GroupEntity.class.getSimpleName();
    
    public GroupEntity(){}
    
    private String groupId;    
    private String name;
    private Integer type;
    
    private List<GroupMemberEntity> members;

    public GroupEntity(String groupId, String name, Integer type) {
        this.groupId = groupId;
        this.name = name;
        this.type = type;
    }
    public GroupEntity(String groupId) {
        this.groupId = groupId;
    }
    /**
     * Transient, so after Java deserialization both fields are null again and attach has to run
     * once more before members can be loaded. The members list is not transient and travels with
     * the object.
     */
    private transient GroupDao groupDao;
    private transient IrisSession session;

    public void attach(IrisSession session) {
        this.session = session;
        // A null session clears the DAO too, which makes the next lazy load fail in checkAttached.
        groupDao = session != null ? session.getGroupDao() : null;
    }
    /** To-many relationship, resolved on first access. */
    public List<GroupMemberEntity> getMembers() {
        // Only a null list triggers a load; a list set through setMembers, even an empty one, is
        // returned as is. The query runs outside the lock, so two threads can both query; the lock
        // only keeps the first result stored.
        if (members == null) {
            checkAttached();
            List<GroupMemberEntity> membersNew = session.getGroupMemberDao().queryByGroupId(groupId);
            synchronized (this) {
                if (members == null) {
                    members = membersNew;
                }
            }
        }
        return members;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object object) {
        // Any failure is logged and gives false: an argument of another class, a null argument, or
        // an argument whose groupId is null. When only this object's groupId is null, nothing
        // throws and the result is simply false.
        try{
            GroupEntity groupEntity = (GroupEntity)object;
            return groupEntity.getGroupId().equals(this.groupId);
        }
        catch(Exception ex) {
            Logger2.e(TAG, ex.getMessage(), ex);
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing groupId only; a null id hashes to 0.
        return groupId != null ? groupId.hashCode() : 0;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMembers(List<GroupMemberEntity> members) {
        this.members = members;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Integer type) {
        this.type = type;
    }
        
    @Override
    public String toString() {
        return "Group Object : " + name;
    }

    private void checkAttached() {
        // Tests the DAO reference set by attach, while getMembers goes through session; attach
        // sets both together.
        if (groupDao == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
    }

    public String getGroupId() {
        return this.groupId;
    }
}
