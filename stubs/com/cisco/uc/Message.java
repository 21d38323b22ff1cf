// Stand-in for the chat service SDK: one message or system event in a conversation.
package com.cisco.uc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message {

    private final String messageId;
    private final String conversationId;
    private final int type;
    private final Contact contact;
    private final Contact extraContact;
    private final String extraEventDisplayName;
    private final String messageText;
    private final Date sentTime;
    private final List<Attachment> attachments = new ArrayList<Attachment>();
    private boolean flagged;

    public Message(String messageId, String conversationId, int type, Contact contact, Contact extraContact, String extraEventDisplayName,
            String messageText, Date sentTime, List<Attachment> attachments) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.type = type;
        this.contact = contact;
        this.extraContact = extraContact;
        this.extraEventDisplayName = extraEventDisplayName;
        this.messageText = messageText;
        this.sentTime = sentTime;
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getType() {
        return type;
    }

    public Contact getContact() {
        return contact;
    }

    public Contact getExtraContact() {
        return extraContact;
    }

    public String getExtraEventDisplayName() {
        return extraEventDisplayName;
    }

    public String getMessageText() {
        return messageText;
    }

    public Date getSentTime() {
        return sentTime;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public boolean getIsFlagged() {
        return flagged;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
