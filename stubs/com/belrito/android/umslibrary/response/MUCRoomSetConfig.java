package com.belrito.android.umslibrary.response;

/**
 * Stand-in for the messaging-server client library: body of a room configuration update.
 */
public class MUCRoomSetConfig {

    private boolean joinRequiresApproval;
    private boolean guestClientRequiresApproval;
    private String conferenceType;
    private String bridgeId;
    private boolean persistentroom;
    private String anonymity;
    private String conferenceId;
    private String dialInNumber;
    private String securityPin;

    public void setJoinRequiresApproval(boolean joinRequiresApproval) {
        this.joinRequiresApproval = joinRequiresApproval;
    }

    public void setGuestClientRequiresApproval(boolean guestClientRequiresApproval) {
        this.guestClientRequiresApproval = guestClientRequiresApproval;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public void setPersistentroom(boolean persistentroom) {
        this.persistentroom = persistentroom;
    }

    public void setAnonymity(String anonymity) {
        this.anonymity = anonymity;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

}
