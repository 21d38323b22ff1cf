/*
 * Holds one work-details row for a contact, with its own Long id and a text contactId that
 * Contact2.getProfile matches when it loads the details for a contact.
 */
package org.belrito.iris.datamodel.db;

/**
 * Work details of a stored contact (table CONTACT_DETAILS).
 */
public class ContactDetails {

    private Long id;
    /**
     * If several rows share one contact id, getProfile reads only the first row its query returns,
     * and that query sets no order.
     */
    private String contactId;
    private String title;
    private String department;
    private String company;
    private String location;
    /**
     * Like the other fields, note is free text with no length limit or validation here.
     */
    private String note;

    public ContactDetails() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
