// Stand-in for the chat service SDK: the client: owns the managers and their shared in-memory state, sign-in events and pushes.
package com.cisco.uc.impl;

import android.content.Context;
import android.os.Looper;

import com.cisco.uc.Attachment;
import com.cisco.uc.Authenticator;
import com.cisco.uc.ChatStore;
import com.cisco.uc.ContactManager;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SparkClient;

import android.graphics.Bitmap;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.Presence;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class SparkClientImpl {

    private static final String TAG = "ChatClient";

    private final ChatStore store = new ChatStore();
    private final Authenticator authenticator;
    private final ConversationManager conversationManager;
    private final MessagesManager messagesManager;
    private final ImageManager imageManager;
    private final PresenceManager presenceManager;
    private final ContactManager contactManager;
    private SparkClient.SparkClientDelegate delegate;
    private Looper looper;
    private String pushToken;
    /** The handle through which the other participants of the service act. */
    private static volatile SparkClientImpl latest;

    public SparkClientImpl(Context context, Authenticator authenticator, SparkClientContext clientContext) {
        if (authenticator == null || clientContext == null) {
            throw new IllegalArgumentException("authenticator and context are required");
        }
        this.authenticator = authenticator;
        File dir = clientContext.dbPath != null ? new File(clientContext.dbPath) : context.getFilesDir();
        conversationManager = new ConversationManager(store);
        messagesManager = new MessagesManager(store, dir);
        imageManager = new ImageManager(store);
        presenceManager = new PresenceManager(store);
        contactManager = new ContactManager(store);
        authenticator.setOnChange(this::onAuthorizationChanged);
        SparkLogging.log(4, TAG, "created for " + clientContext.productName);
        latest = this;
    }

    public static SparkClientImpl getLatest() {
        return latest;
    }

    // ---- the other side of the service: what other participants do, as the service reports it ----

    public Contact addContact(String email, String displayName) {
        return store.addContact(email, displayName);
    }

    /** The service creates the one-to-one conversation on the first message. Returns its id. */
    public String receiveFrom(String email, String text) {
        Contact from = store.contact(email);
        Conversation conversation = conversationManager.oneToOneWith(from);
        messagesManager.receiveMessage(conversation.getConversationId(), from, text);
        return conversation.getConversationId();
    }

    public boolean receiveIn(String conversationId, String email, String text, Attachment... attachments) {
        Conversation conversation = conversationManager.getConversationByID(conversationId);
        Contact from = store.contact(email);
        if (conversation == null || !conversation.getContactList().contains(from)) {
            return false;
        }
        messagesManager.receiveMessage(conversationId, from, text, java.util.Arrays.asList(attachments));
        return true;
    }

    /** States as the service reports them, 2 online ... 8. */
    public void setPresence(String email, int state, Date lastActive, Date expires) {
        presenceManager.update(new Presence(store.contact(email).getContactId(), state, lastActive, expires));
    }

    public void setAvatar(String email, Bitmap bitmap) {
        imageManager.setAvatar(store.contact(email).getContactId(), bitmap);
    }

    private void onAuthorizationChanged() {
        final SparkClient.SparkClientDelegate d = delegate;
        if (authenticator.isAuthorized()) {
            store.setSelf(authenticator.getAccount());
        }
        if (d != null) {
            final boolean signedIn = authenticator.isAuthorized();
            Runnable call = () -> {
                if (signedIn) {
                    d.onSignedIn();
                } else {
                    d.onSignedOut();
                }
            };
            if (looper == null) {
                call.run();
            } else {
                new android.os.Handler(looper).post(call);
            }
        }
    }

    public SearchHelper createSearchHelper() {
        return new SearchHelper(store);
    }

    public void handlePowerEvent(int state) {
        // The in-memory client does the same work in every power state.
    }

    /** Pushes without "conversationId", "sender" and "message" are not for this client. */
    public boolean handlePushNotification(HashMap<String, String> data, String token) {
        if (data == null || !authenticator.isAuthorized()) {
            return false;
        }
        String conversationId = data.get("conversationId");
        String sender = data.get("sender");
        String text = data.get("message");
        if (conversationId == null || sender == null || text == null || conversationManager.getConversationByID(conversationId) == null) {
            return false;
        }
        messagesManager.receiveMessage(conversationId, store.contact(sender), text);
        return true;
    }

    public void registerPushNotificationToken(String token) {
        pushToken = token;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void registerDelegate(SparkClient.SparkClientDelegate delegate, Looper looper) {
        this.delegate = delegate;
        this.looper = looper;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public MessagesManager getMessagesManager() {
        return messagesManager;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }
}
