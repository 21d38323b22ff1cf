package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the messaging-server client library: one room event from the room queue (created, join, leave, kick,
 * invite, join request/accepted/rejected). createdTs is in ms, timeout in s.
 */
public class MUCBaseInfo implements java.io.Serializable {

    private int mucInfoType;
    private String action;
    private String status;
    private String roomJid;
    private String participantNick;
    private Long createdTs;
    private Long timeout;
    private String errorCode;
    private String errorType;
    private String firstName;
    private String lastName;
    private String mucKey;
    private String inviterJid;
    private String participants;

    public int getMucInfoType() {
        return mucInfoType;
    }

    public void setMucInfoType(int mucInfoType) {
        this.mucInfoType = mucInfoType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public void setParticipantNick(String participantNick) {
        this.participantNick = participantNick;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(Long createdTs) {
        this.createdTs = createdTs;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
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

    public String getMucKey() {
        return mucKey;
    }

    public void setMucKey(String mucKey) {
        this.mucKey = mucKey;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

}
