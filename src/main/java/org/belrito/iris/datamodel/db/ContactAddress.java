/*
 * Holds one postal-address row for a contact: its own Long id, a text contact id that links it to
 * a CONTACT row, and each part of the address as separate nullable text with no validation or
 * formatting.
 */
package org.belrito.iris.datamodel.db;

/**
 * A postal address of a stored contact (table CONTACT_ADDRESS).
 */
public class ContactAddress {

    private Long id;
    /**
     * Plain text with no foreign key in the table, so nothing checks that a contact with this id
     * exists.
     */
    private String contactId;
    private String type;
    private String street;
    private String city;
    private String region;
    private String postalCode;
    private String country;
    /**
     * Added in schema version 10; addresses stored before that upgrade read back with null here.
     */
    private String countryCode;

    public ContactAddress() {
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

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

}
