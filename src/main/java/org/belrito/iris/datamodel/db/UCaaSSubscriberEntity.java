package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

/**
 * session and subscriberDao are transient. After deserialization, attach() must be called before
 * getPstnAccessNumbers can load anything.
 */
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
     * The argument order differs from the field order. firstName is followed by domain and phone,
     * and lastName comes last, so check positions when calling.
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

    private transient UCaaSSubscriberDetailsDao subscriberDao;
    private transient IrisSession session;

    /**
     * Passing null detaches the entity. After that, getPstnAccessNumbers throws if the list has
     * not been loaded.
     */
    public void attach(IrisSession session) {
        this.session = session;
        subscriberDao = session != null ? session.getUcaasSubscriberDetailsDao() : null;
    }
    /** To-many relationship, resolved on first access. */
    public List<PstnAccessNumberEntity> getPstnAccessNumbers() {
        // The lookup is keyed by ucaasId, not subscriberId. The query runs outside the lock, and
        // only the first stored result is kept. A list set through setPstnAccessNumbers, even an
        // empty one, counts as loaded and is never re-queried.
        if (pstnAccessNumbers == null) {
            checkAttached();
            List<PstnAccessNumberEntity> pstnAccessNumbersNew = session.getUcaasPstnAccessNumberDao().findByContactId(ucaasId);
            synchronized (this) {
                if (pstnAccessNumbers == null) {
                    pstnAccessNumbers = pstnAccessNumbersNew;
                }
            }
        }
        return pstnAccessNumbers;
    }
    /**
     * This checks the DAO set by attach, while the lookup above goes through session. Both fields
     * are set together in attach.
     */
    private void checkAttached() {
        if (subscriberDao == null) {
            throw new j.b.a.d_2("Entity is detached from DAO context");
        }
    }
    public void setPstnAccessNumbers(List<PstnAccessNumberEntity> pstnAccessNumbers) {
        this.pstnAccessNumbers = pstnAccessNumbers;
    }

}
