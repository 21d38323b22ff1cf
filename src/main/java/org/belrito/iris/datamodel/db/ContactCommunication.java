/*
 * Holds one typed number or address row for a contact; Contact2.getCommunications loads a
 * contact's rows by matching this contactId against its own.
 */
package org.belrito.iris.datamodel.db;

/**
 * A number or address of a stored contact, with its type (table CONTACT_NUMBER).
 */
public class ContactCommunication {

    private Long id;
    /**
     * Must equal the owner's contactId exactly, or getCommunications never returns the row.
     */
    private String contactId;
    private String type;
    private String number;

    public ContactCommunication() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
