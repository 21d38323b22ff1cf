// Stand-in for the chat service SDK: one person known to the chat service.
package com.cisco.uc;

public class Contact {

    private final String contactId;
    private final String email;
    private final String displayName;
    private final boolean external;

    public Contact(String contactId, String email, String displayName, boolean external) {
        this.contactId = contactId;
        this.email = email;
        this.displayName = displayName;
        this.external = external;
    }

    public String getContactId() {
        return contactId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : email;
    }

    public boolean getIsExternal() {
        return external;
    }

    /** The service names a person by contact id; two copies of one person are equal. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Contact && contactId.equals(((Contact) other).contactId);
    }

    @Override
    public int hashCode() {
        return contactId.hashCode();
    }
}
