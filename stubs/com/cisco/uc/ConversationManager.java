// Stand-in for the chat service SDK: conversations: list, create, rename, participants, favourites, notification settings.
package com.cisco.uc;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationManager {

    public interface GenericCallback {
        void complete(boolean success);
    }

    public interface GenericCallbackWithError {
        void complete(boolean success, int errorCode, String errorDescription);
    }

    public interface ConversationCreate {
        void onSuccess(Conversation conversation);

        void onError(int errorCode);
    }

    public interface ConversationManagerDelegate {
        void onConversationsChanged(String[] conversations);

        void onConversationsReceived(Conversation[] conversations);

        void onConversationsRemoved(String[] removedConversations, boolean isInitialLoadComplete);

        void onConversationErrorHappened(String conversationId, String error, int errorCode);

        void onConversationIdChanged(String newId, String oldId);

        void onReadersChange(Conversation conversation);

        void onUnreadCountersChanged();
    }

    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_INVALID = 400;

    private final ChatStore store;
    private ConversationManagerDelegate delegate;
    private Looper looper;
    /** 0 all messages, 1 mentions only, 2 none. */
    private int globalNotifications = 0;

    public ConversationManager(ChatStore store) {
        this.store = store;
    }

    public void setDelegate(ConversationManagerDelegate delegate, Looper looper) {
        this.delegate = delegate;
        this.looper = looper;
    }

    void notifyChanged(final String... ids) {
        final ConversationManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, () -> d.onConversationsChanged(ids));
        }
    }

    void notifyUnread() {
        final ConversationManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, d::onUnreadCountersChanged);
        }
    }

    public Conversation getConversationByID(String conversationId) {
        synchronized (store) {
            return conversationId == null ? null : store.conversations.get(conversationId);
        }
    }

    public Conversation[] getList() {
        List<Conversation> list = store.conversationList();
        return list.toArray(new Conversation[0]);
    }

    public void markConversationAsRead(String conversationId) {
        Conversation conversation = getConversationByID(conversationId);
        if (conversation != null) {
            synchronized (store) {
                conversation.setLastSeen(new Date());
                conversation.setUnreadCount(0);
                store.unread.put(conversationId, 0);
            }
            notifyUnread();
        }
    }

    public Date getConversationLastSeen(String conversationId) {
        Conversation conversation = getConversationByID(conversationId);
        return conversation == null ? null : conversation.getLastSeen();
    }

    public void renameConversation(String conversationId, String newName) {
        Conversation conversation = getConversationByID(conversationId);
        if (conversation != null && !conversation.getOneToOne()) {
            conversation.setTitle(newName);
            notifyChanged(conversationId);
        }
    }

    public void toggleConversationFavorite(String conversationId, boolean favorite) {
        Conversation conversation = getConversationByID(conversationId);
        if (conversation != null) {
            conversation.setFavorite(favorite);
            notifyChanged(conversationId);
        }
    }

    public void addParticipant(String conversationId, String contactIdOrEmail, GenericCallbackWithError callback) {
        Conversation conversation = getConversationByID(conversationId);
        boolean ok = conversation != null && !conversation.getOneToOne() && contactIdOrEmail != null;
        if (ok) {
            Contact contact = store.contact(contactIdOrEmail);
            if (!conversation.getContactList().contains(contact)) {
                conversation.getContactList().add(contact);
            }
            notifyChanged(conversationId);
        }
        if (callback != null) {
            callback.complete(ok, ok ? 0 : ERROR_NOT_FOUND, ok ? null : "Conversation not found");
        }
    }

    public void removeParticipant(String conversationId, String contactIdOrEmail, GenericCallback callback) {
        Conversation conversation = getConversationByID(conversationId);
        boolean ok = false;
        if (conversation != null && contactIdOrEmail != null) {
            ok = conversation.getContactList().remove(store.contact(contactIdOrEmail));
            notifyChanged(conversationId);
        }
        if (callback != null) {
            callback.complete(ok);
        }
    }

    public void leaveConversation(final String conversationId, GenericCallbackWithError callback) {
        boolean ok;
        synchronized (store) {
            ok = store.conversations.remove(conversationId) != null;
            store.messages.remove(conversationId);
            store.unread.remove(conversationId);
        }
        final ConversationManagerDelegate d = delegate;
        if (ok && d != null) {
            ChatStore.post(looper, () -> d.onConversationsRemoved(new String[]{conversationId}, true));
        }
        if (callback != null) {
            callback.complete(ok, ok ? 0 : ERROR_NOT_FOUND, ok ? null : "Conversation not found");
        }
    }

    private Conversation create(String title, List<Contact> contacts, boolean oneToOne) {
        Conversation conversation;
        synchronized (store) {
            conversation = new Conversation(store.newId("conv"), title, oneToOne, contacts);
            // The signed-in user creates the conversation and moderates it.
            conversation.addModerator(store.getSelf());
            store.conversations.put(conversation.getConversationId(), conversation);
        }
        final Conversation created = conversation;
        final ConversationManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, () -> d.onConversationsReceived(new Conversation[]{created}));
        }
        return conversation;
    }

    private Conversation findOneToOne(Contact contact) {
        synchronized (store) {
            for (Conversation conversation : store.conversations.values()) {
                if (conversation.getOneToOne() && conversation.getContactList().contains(contact)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    public void getConversationByContact(String contactId, boolean secure, ConversationCreate callback) {
        if (contactId == null || contactId.isEmpty()) {
            callback.onError(ERROR_INVALID);
            return;
        }
        callback.onSuccess(oneToOneWith(store.contact(contactId)));
    }

    /** The one-to-one conversation of the signed-in user with contact, created when there is none. */
    public Conversation oneToOneWith(Contact contact) {
        Conversation conversation = findOneToOne(contact);
        if (conversation == null) {
            List<Contact> members = new ArrayList<Contact>();
            members.add(contact);
            if (store.getSelf() != null) {
                members.add(store.getSelf());
            }
            conversation = create(contact.getDisplayName(), members, true);
        }
        return conversation;
    }

    public void getConversationByEmail(String email, boolean secure, ConversationCreate callback) {
        getConversationByContact(email, secure, callback);
    }

    public void getGroupConversation(String title, String[] participants, boolean secure, ConversationCreate callback) {
        if (participants == null || participants.length == 0) {
            callback.onError(ERROR_INVALID);
            return;
        }
        List<Contact> members = new ArrayList<Contact>();
        for (String participant : participants) {
            members.add(store.contact(participant));
        }
        if (store.getSelf() != null && !members.contains(store.getSelf())) {
            members.add(store.getSelf());
        }
        callback.onSuccess(create(title, members, false));
    }

    public void setConversationNotificationsSettings(String conversationId, int state) {
        Conversation conversation = getConversationByID(conversationId);
        if (conversation != null) {
            conversation.setNotifications(state);
        }
    }

    public int getConversationNotificationsSettings(String conversationId) {
        Conversation conversation = getConversationByID(conversationId);
        return conversation == null ? 0 : conversation.getNotifications();
    }

    public void setGlobalNotificationsSettings(int state) {
        globalNotifications = state;
    }

    public int getGlobalNotificationsSettings() {
        return globalNotifications;
    }
}
