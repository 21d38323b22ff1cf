/*
 * Holds one PSTN access number with its label, country code and region; the region field also
 * serves as the owning user id.
 */
package org.belrito.iris.datamodel.db;

public class PstnAccessNumberEntity {

    public PstnAccessNumberEntity(){}

    private String label;
    private String number;
    private String countryCode;
    private String region;

    /**
     * Argument order is label, number, countryCode, region.
     */
    public PstnAccessNumberEntity(String label, String number,
            String countryCode, String region) {
        this.label = label;
        this.number = number;
        this.countryCode = countryCode;
        this.region = region;
    }

    public String getRegion() {
        return this.region;
    }

    public String getLabel() {
        return this.label;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getNumber() {
        return this.number;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The subscriber (ucaas id) the number belongs to; stored in the region field. */
    public String getUserId() {
        return this.region;
    }

    /**
     * Shares the field with setRegion: setting a user id replaces the region, and getRegion then
     * returns the id.
     */
    public void setUserId(String userId) {
        this.region = userId;
    }

}
