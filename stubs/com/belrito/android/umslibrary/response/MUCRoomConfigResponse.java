package com.belrito.android.umslibrary.response;

/**
 * Stand-in for the messaging-server client library: room configuration reply; also kept as JSON in preferences.
 */
public class MUCRoomConfigResponse {

    private Object config;
    private boolean joinRequiresApproval;
    private boolean guestClientRequiresApproval;
    private String dialInNumber;
    private String altDialInNumber;
    private String conferenceId;
    private String securityPin;
    private String mucSeed;
    private String hashedRoomName;
    private String conferenceType;
    private String bridgeId;

    public Object getConfig() {
        return config;
    }

    public boolean isJoinRequiresApproval() {
        return joinRequiresApproval;
    }

    public boolean isGuestClientRequiresApproval() {
        return guestClientRequiresApproval;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    public String getAltDialInNumber() {
        return altDialInNumber;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public String getMucSeed() {
        return mucSeed;
    }

    public String getHashedRoomName() {
        return hashedRoomName;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

}
