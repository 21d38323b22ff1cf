package org.belrito.iris.datamodel.db;

/**
 * A directory or messaging contact as stored locally (table CONTACT); keyed by contact id.
 */
public class Contact2 {

    private String contactId;
    private String userId;
    private String impId;
    private String jid;
    private String accountId;
    private String firstName;
    private String lastName;
    private String nickname;
    private String displayName;
    private String phoneNumber;
    private String mobileNumber;
    private String extension;
    private String email;
    private String domain;
    private String sparkId;
    private String ciId;
    private String ownerImpId;
    private Integer sourceType;
    private Long updatedTs;

    public Contact2() {
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImpId() {
        return impId;
    }

    private String ucaasId;

    public String getUcaasId() {
        return ucaasId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSparkId() {
        return sparkId;
    }

    public void setSparkId(String sparkId) {
        this.sparkId = sparkId;
    }

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getOwnerImpId() {
        return ownerImpId;
    }

    public void setOwnerImpId(String ownerImpId) {
        this.ownerImpId = ownerImpId;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(Long updatedTs) {
        this.updatedTs = updatedTs;
    }

    /**
     * The name to show: display name, else first and last name, else nickname, else the jid.
     */
    public String getName() {
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        String full = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        if (!full.isEmpty()) {
            return full;
        }
        return getFallbackName();
    }

    /**
     * The name to show when the contact has none: nickname, else the jid, else the number.
     */
    public String getFallbackName() {
        if (nickname != null && !nickname.isEmpty()) {
            return nickname;
        }
        return jid != null ? jid : phoneNumber;
    }

    public String getNumber() {
        return phoneNumber;
    }

    public void setNumber(String number) {
        this.phoneNumber = number;
    }

    public String getId() {
        return contactId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contact2 && contactId != null && contactId.equals(((Contact2) o).contactId);
    }

    @Override
    public int hashCode() {
        return contactId != null ? contactId.hashCode() : 0;
    }

    /** The contact's picture address, when a directory lookup gave one; not stored. */
    private transient String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    /** The contact's stored details (title, department, company, ...), read on first use. */
    private transient ContactDetails profile;

    /**
     * The stored details of this contact (table CONTACT_DETAILS, by contact id), or null when
     * none are stored.
     */
    public ContactDetails getProfile() {
        if (profile == null && contactId != null) {
            android.content.Context context = org.belrito.iris.util.IrisUtils.getAppContext();
            DatabaseManager db = context instanceof org.belrito.iris.app.IrisApp
                    ? ((org.belrito.iris.app.IrisApp) context).getDatabaseManager() : null;
            if (db != null) {
                java.util.List<ContactDetails> list = db.getSession().getContactDetailsDao().queryBuilder()
                        .where(ContactDetailsDao.Properties.ContactId.eq(contactId)).limit(1).list();
                profile = list.isEmpty() ? null : list.get(0);
            }
        }
        return profile;
    }

    /**
     * The short form of the name used where several names are joined (conversation titles): the
     * first name, empty when none is stored.
     */
    public String getShortName() {
        return firstName != null ? firstName.trim() : "";
    }

    /**
     * The stored numbers and addresses of this contact (table CONTACT_NUMBER, by contact id); empty
     * when none are stored or no database is open.
     */
    public java.util.List<ContactCommunication> getCommunications() {
        android.content.Context context = org.belrito.iris.util.IrisUtils.getAppContext();
        DatabaseManager db = context instanceof org.belrito.iris.app.IrisApp
                ? ((org.belrito.iris.app.IrisApp) context).getDatabaseManager() : null;
        if (db == null || contactId == null) {
            return new java.util.ArrayList<>();
        }
        return db.getSession().getContactNumberDao().queryBuilder()
                .where(ContactNumberDao.Properties.ContactId.eq(contactId)).list();
    }
}
