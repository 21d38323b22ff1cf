/*
 * Mutable value object for one contact, filled by its setters, and read back through getters.
 * Several accessors are aliases sharing one field: email, number, and the display name written by
 * setName. getDisplayName and getJid compute fallbacks from other fields when their own is empty
 * or null. Equality and hash code use only six identity fields, so entries with the same ids,
 * number and names compare equal even if other details differ. clone returns a field-by-field
 * copy; every field is a String or int, so changing the copy leaves the original untouched.
 */
package app.xsi.contacts;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One directory entry, as read from the XSI enterprise/group directory or from the UCaaS
 * subscriber service.
 */
public class ContactInfo implements Serializable, Cloneable {

    /**
     * id, userId and impId are three separate identifiers, and each takes part in equals and
     * hashCode.
     */
    private String id;
    private String contactId;
    private String userId;
    private String impId;
    private String firstName;
    private String lastName;
    private String displayName;
    private String phoneticFirstName;
    private String phoneticLastName;
    private String email;
    private String number;
    private String extension;
    private String mobileNumber;
    private String department;
    private String title;
    private String groupId;
    private String ciId;
    private String ciEmail;
    private String bridgeId;

    public ContactInfo() {
    }

    /**
     * Leaves every other field null and source at 0, so the result is not a device contact.
     */
    public ContactInfo(String userId, String firstName, String lastName) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setUcaasId(String ucaasId) {
        this.ucaasId = ucaasId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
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

    public String getDisplayName() {
        // An explicit name, including one set through setName, wins over the composed first and
        // last name.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        // Example: firstName "X" with lastName null gives "X"; "X" and "Y" give "X Y"; both empty
        // gives "", never null.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            // The space goes only between two present parts, so a lone last name gets no leading
            // blank.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(lastName);
        }
        return builder.toString();
    }

    /**
     * An empty string stored here counts as unset, and getDisplayName then composes the name
     * instead.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoneticFirstName() {
        return phoneticFirstName;
    }

    public void setPhoneticFirstName(String phoneticFirstName) {
        this.phoneticFirstName = phoneticFirstName;
    }

    public String getPhoneticLastName() {
        return phoneticLastName;
    }

    public void setPhoneticLastName(String phoneticLastName) {
        this.phoneticLastName = phoneticLastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        // setEmailAddress writes this same field, so whichever setter runs last wins.
        this.email = email;
    }

    /** Same field as {@link #setEmail(String)}. */
    public void setEmailAddress(String email) {
        this.email = email;
    }

    public String getNumber() {
        return number;
    }

    /**
     * setNumber and setPhoneNumber both write this field, and getNumber and getPhoneNumber both
     * read it, so the last write wins.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /** Same field as {@link #getNumber()}. */
    public String getPhoneNumber() {
        return number;
    }

    /** Same field as {@link #setNumber(String)}. */
    public void setPhoneNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The caller name found by a lookup; it is the display name.
     */
    public void setName(String name) {
        this.displayName = name;
    }

    private String company;

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiEmail() {
        return ciEmail;
    }

    public void setCiEmail(String ciEmail) {
        this.ciEmail = ciEmail;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    /**
     * Null-safe string equality: two nulls are equal, while null and a non-null value are not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactInfo)) {
            return false;
        }
        ContactInfo other = (ContactInfo) o;
        // Department, email, display name and the other details take no part, so contacts
        // differing only in those are equal.
        return same(userId, other.userId) && same(impId, other.impId) && same(id, other.id) && same(number, other.number)
                && same(firstName, other.firstName) && same(lastName, other.lastName);
    }

    @Override
    public int hashCode() {
        // Folds the same six fields as equals, in the same order, with null counted as 0, so equal
        // contacts always hash alike. For example, all six null gives 17 times 31 to the sixth
        // power, wrapped in int arithmetic.
        int h = 17;
        for (String s : new String[]{userId, impId, id, number, firstName, lastName}) {
            h = h * 31 + (s == null ? 0 : s.hashCode());
        }
        return h;
    }

    @Override
    public String toString() {
        // Goes through getDisplayName, so the name shown may be composed from first and last name.
        return "ContactInfo{userId=" + userId + ", impId=" + impId + ", name=" + getDisplayName() + ", number=" + number + "}";
    }

    private String bridge;

    private String bridgeNumber;

    private String accessCode;

    private String conferenceId;

    private String nickname;

    private String domain;

    /**
     * Id of the user's own conference bridge, when the directory gives one.
     */
    public String getBridge() {
        return bridge;
    }

    public String getBridgeNumber() {
        return bridgeNumber;
    }

    public void setBridgeNumber(String bridgeNumber) {
        this.bridgeNumber = bridgeNumber;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDomain() {
        return domain;
    }

    private String personalPhone;
    private String pagerNumber;
    private String jid;
    private String primaryDetails;
    private String secondaryDetails;

    public String getPersonalPhone() {
        return personalPhone;
    }

    public String getPagerNumber() {
        return pagerNumber;
    }

    /**
     * Messaging address (JID) of the contact, if it has one; a directory entry's messaging id is
     * its IM&P id.
     */
    public String getJid() {
        // Falls back to impId only when jid is null; an empty jid is returned as it is.
        return jid != null ? jid : impId;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /** First line shown under the name in lists (e.g. title or number). */
    public String getPrimaryDetails() {
        return primaryDetails;
    }

    public void setPrimaryDetails(String primaryDetails) {
        this.primaryDetails = primaryDetails;
    }

    /** Second line shown under the name in lists (e.g. department). */
    public String getSecondaryDetails() {
        return secondaryDetails;
    }

    public void setSecondaryDetails(String secondaryDetails) {
        this.secondaryDetails = secondaryDetails;
    }

    /** Where the contact comes from; 2 is the device's address book. */
    private int source;
    /** For an address-book contact: its id there. */
    private String fullName;
    private String organization;

    public void setSource(int source) {
        // Only the value 2 changes behaviour, through isDeviceContact and getDeviceContactKey.
        this.source = source;
    }

    /**
     * Any other source, including the default 0, counts as not a device contact.
     */
    public boolean isDeviceContact() {
        return source == 2;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDeviceContactKey() {
        // For any other source this returns null, even when fullName is set.
        return isDeviceContact() ? fullName : null;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public ContactInfo clone() {
        try {
            // The class implements Cloneable, so the catch below is never reached.
            return (ContactInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
