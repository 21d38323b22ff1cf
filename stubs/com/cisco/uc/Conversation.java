// Stand-in for the chat service SDK: one conversation (one-to-one or group).
package com.cisco.uc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {

    private String conversationId;
    private String title;
    private final boolean oneToOne;
    private final List<Contact> contactList = new ArrayList<Contact>();
    private boolean favorite;
    /** 0 follows the global setting; 1 all messages, 2 mentions only, 3 none. */
    private int notifications = 0;
    private Date lastSeen;
    private Date lastActivity = new Date();
    private final List<Contact> moderators = new ArrayList<Contact>();
    private int unreadCount;
    private boolean ephemeral;

    public Conversation(String conversationId, String title, boolean oneToOne, List<Contact> contacts) {
        this.conversationId = conversationId;
        this.title = title;
        this.oneToOne = oneToOne;
        if (contacts != null) {
            contactList.addAll(contacts);
        }
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getTitle() {
        return title;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    public List<Contact> getContactList() {
        return contactList;
    }

    public boolean getIsFavorite() {
        return favorite;
    }

    /** Date of the last message or event a reader sees (here: the last message or the creation). */
    public Date getLastReadableActivityDate() {
        return lastActivity;
    }

    /** Ephemeral conversations (e.g. a call's side chat) are not part of the lasting list. */
    public boolean getIsEphemeral() {
        return ephemeral;
    }

    /** True when no message arrived since the user last read the conversation. */
    public boolean getIsRead() {
        return unreadCount == 0;
    }

    public List<Contact> getModeratorList() {
        return moderators;
    }

    void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    void addModerator(Contact contact) {
        if (contact != null && !moderators.contains(contact)) {
            moderators.add(contact);
        }
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    int getNotifications() {
        return notifications;
    }

    void setNotifications(int notifications) {
        this.notifications = notifications;
    }

    Date getLastSeen() {
        return lastSeen;
    }

    void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    void touch() {
        lastActivity = new Date();
    }
}
