package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the messaging-server client library: one room participant (affiliation "Owner", "Member", ...).
 */
public class MUCParticipant {

    private String jid;
    private String firstName;
    private String lastName;
    private String affiliation;
    private String nickname;
    private String phoneId;

    public String getJid() {
        return jid;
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

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Room members join under their address (user@domain); guests join under a plain name.
     */
    public boolean isGuest() {
        return nickname != null && !nickname.contains("@");
    }

    /** The participant's id on the phone side (number, or chat-service contact id). */
    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }
}
