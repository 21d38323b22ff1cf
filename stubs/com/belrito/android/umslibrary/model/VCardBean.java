package com.belrito.android.umslibrary.model;

/**
 * Stand-in for the messaging-server client library: vCard of a user as held by the messaging server. confCall is
 * "dialIn;conferenceId;securityPin", chat the user's room jid.
 */
public class VCardBean {

    private String jid;
    private String sipURI;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getSipURI() {
        return sipURI;
    }

    public void setSipURI(String sipURI) {
        this.sipURI = sipURI;
    }

    private String chat;
    private String confCall;
    private String platformSelection;
    private String webexMeetingsUrl;

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getConfCall() {
        return confCall;
    }

    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }

    public String getPlatformSelection() {
        return platformSelection;
    }

    public void setPlatformSelection(String platformSelection) {
        this.platformSelection = platformSelection;
    }

    public String getWebexMeetingsUrl() {
        return webexMeetingsUrl;
    }

    public void setWebexMeetingsUrl(String webexMeetingsUrl) {
        this.webexMeetingsUrl = webexMeetingsUrl;
    }


    /** The id of the contact the vCard belongs to, when the server gave one. */
    private String contactId;

    public String getContactId() {
        return contactId;
    }
}
