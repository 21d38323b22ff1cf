/*
 * Holds one subscriber row whose eleven string fields are reused under a second set of accessor
 * names, and loads its PSTN access numbers lazily through the IrisSession given to attach. Each
 * alias getter and setter reads or writes the same field as one of the original accessors, so
 * writing through either name changes both. getPstnAccessNumbers queries the session's
 * access-number DAO by ucaasId on first use. That needs attach with a non-null session beforehand.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

public class UCaaSSubscriberEntity implements Serializable {

    public UCaaSSubscriberEntity(){}

    private String subscriberId;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String ucaasId;
    private String domain;
    private String state;
    private String region;
    private String userName;
    private String password;
    private List<PstnAccessNumberEntity> pstnAccessNumbers;

    /**
     * Argument order follows the column order listed above the alias accessors, not the order the
     * fields are declared in.
     */
    public UCaaSSubscriberEntity(String subscriberId, String firstName, String domain,
            String phone, String userName, String password,
            String state, String region, String ucaasId, String email, String lastName) {
        this.subscriberId = subscriberId;
        this.firstName = firstName;
        this.domain = domain;
        this.phone = phone;
        this.userName = userName;
        this.password = password;
        this.state = state;
        this.region = region;
        this.ucaasId = ucaasId;
        this.email = email;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getUcaasId() {
        return this.ucaasId;
    }

    public String getSubscriberId() {
        return this.subscriberId;
    }

    public String getState() {
        return this.state;
    }

    public String getRegion() {
        return this.region;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * getOwnerJid reads this same field.
     */
    public String getPassword() {
        return this.password;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUcaasId(String ucaasId) {
        this.ucaasId = ucaasId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Transient, so after Java deserialization both are null and attach must run again before a
     * lazy load; the access-number list is not transient.
     */
    private transient UCaaSSubscriberDetailsDao subscriberDao;
    private transient IrisSession session;

    public void attach(IrisSession session) {
        this.session = session;
        // A null session leaves the DAO null, which makes checkAttached throw on the next load.
        subscriberDao = session != null ? session.getUcaasSubscriberDetailsDao() : null;
    }
    /** To-many relationship, resolved on first access. */
    public List<PstnAccessNumberEntity> getPstnAccessNumbers() {
        // Only a null list triggers the query, so an empty list stays cached. The query runs
        // outside the lock, so concurrent first calls may each query; the lock keeps whichever
        // result is stored first.
        if (pstnAccessNumbers == null) {
            checkAttached();
            // The lookup key is ucaasId, so setUcaasId after the list is loaded does not reload
            // it; setPstnAccessNumbers(null) makes the next call query again.
            List<PstnAccessNumberEntity> pstnAccessNumbersNew = session.getUcaasPstnAccessNumberDao().findByContactId(ucaasId);
            synchronized (this) {
                if (pstnAccessNumbers == null) {
                    pstnAccessNumbers = pstnAccessNumbersNew;
                }
            }
        }
        return pstnAccessNumbers;
    }
    private void checkAttached() {
        // Tests the DAO set by attach, while the lazy load itself goes through session.
        if (subscriberDao == null) {
            throw new org.greenrobot.greendao.DaoException("Entity is detached from DAO context");
        }
    }
    public void setPstnAccessNumbers(List<PstnAccessNumberEntity> pstnAccessNumbers) {
        this.pstnAccessNumbers = pstnAccessNumbers;
    }

    // ---- stored columns (UCAA_SSUBSCRIBER_DETAILS), in the order of the constructor above:
    // impid = subscriberId, activation type = firstName, status = domain, conference id = phone,
    // room name = userName, owner jid = password, join URL = state, MUC room jid = region,
    // key = ucaasId, CI id = email, CI email = lastName.

    public String getActivationType() {
        // Alias pairs share fields: for example, setActivationType("x") makes getFirstName return
        // "x", and setRoomName overwrites what getUserName returns.
        return this.firstName;
    }

    public void setActivationType(String activationType) {
        this.firstName = activationType;
    }

    public String getStatus() {
        return this.domain;
    }

    public void setStatus(String status) {
        this.domain = status;
    }

    public String getConferenceId() {
        return this.phone;
    }

    public void setConferenceId(String conferenceId) {
        this.phone = conferenceId;
    }

    public String getRoomName() {
        return this.userName;
    }

    public void setRoomName(String roomName) {
        this.userName = roomName;
    }

    public String getOwnerJid() {
        return this.password;
    }

    public void setOwnerJid(String ownerJid) {
        this.password = ownerJid;
    }

    public String getJoinUrl() {
        return this.state;
    }

    public void setJoinUrl(String joinUrl) {
        this.state = joinUrl;
    }

    public String getMucRoomJid() {
        return this.region;
    }

    public void setMucRoomJid(String mucRoomJid) {
        this.region = mucRoomJid;
    }

    /** The subscriber's chat room: its MUC room jid (RoomManager's name for it). */
    public String getChatRoomId() {
        // Reads the same field as getMucRoomJid and getRegion, so all three always return the same
        // value.
        return this.region;
    }

    public String getCiId() {
        return this.email;
    }

    public void setCiId(String ciId) {
        this.email = ciId;
    }

    public String getCiEmail() {
        return this.lastName;
    }

    public void setCiEmail(String ciEmail) {
        this.lastName = ciEmail;
    }

}
