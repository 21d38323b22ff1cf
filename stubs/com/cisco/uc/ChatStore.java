// Stand-in for the chat service SDK: the client's in-memory state (conversations, messages, contacts, presence) and delegate dispatch.
package com.cisco.uc;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ChatStore {

    private final AtomicLong ids = new AtomicLong(1);
    final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    final HashMap<String, List<Message>> messages = new HashMap<String, List<Message>>();
    final HashMap<String, Contact> contacts = new HashMap<String, Contact>();
    final HashMap<String, Presence> presence = new HashMap<String, Presence>();
    final HashMap<String, Integer> unread = new HashMap<String, Integer>();
    Contact self;

    public synchronized String newId(String prefix) {
        return prefix + "-" + ids.getAndIncrement();
    }

    /** The contact with this id or e-mail, created on first use. */
    public synchronized Contact contact(String idOrEmail) {
        if (idOrEmail == null) {
            return null;
        }
        Contact contact = contacts.get(idOrEmail);
        if (contact == null) {
            for (Contact known : contacts.values()) {
                if (idOrEmail.equalsIgnoreCase(known.getEmail())) {
                    return known;
                }
            }
            boolean email = idOrEmail.contains("@");
            contact = new Contact(email ? identityId(idOrEmail) : idOrEmail, email ? idOrEmail : null, idOrEmail, false);
            contacts.put(contact.getContactId(), contact);
        }
        return contact;
    }

    /**
     * The id the service knows a person by: their identity id, which the provisioning server's
     * subscriber details give too (derived from the e-mail address).
     */
    public static String identityId(String email) {
        return UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A person the service knows by e-mail, with the name it shows. */
    public synchronized Contact addContact(String email, String displayName) {
        Contact known = contact(email);
        Contact contact = new Contact(known.getContactId(), email, displayName, false);
        contacts.put(contact.getContactId(), contact);
        return contact;
    }

    public synchronized void setSelf(String email) {
        self = contact(email);
    }

    public synchronized Contact getSelf() {
        return self;
    }

    synchronized List<Message> messagesOf(String conversationId) {
        List<Message> list = messages.get(conversationId);
        if (list == null) {
            list = new ArrayList<Message>();
            messages.put(conversationId, list);
        }
        return list;
    }

    synchronized Message addMessage(String conversationId, Contact from, String text, List<Attachment> attachments) {
        // Type 1 is a posted message (text and attachments); the other types are system events.
        Message message = new Message(newId("msg"), conversationId, 1, from, null, null, text, new java.util.Date(), attachments);
        messagesOf(conversationId).add(message);
        Conversation conversation = conversations.get(conversationId);
        if (conversation != null) {
            conversation.touch();
        }
        return message;
    }

    synchronized Message findMessage(String messageId) {
        for (List<Message> list : messages.values()) {
            for (Message message : list) {
                if (message.getMessageId().equals(messageId)) {
                    return message;
                }
            }
        }
        return null;
    }

    synchronized List<Conversation> conversationList() {
        List<Conversation> list = new ArrayList<Conversation>(conversations.values());
        Collections.reverse(list);
        return list;
    }

    /** Runs the call on the looper's thread, or at once when there is none. */
    static void post(Looper looper, Runnable call) {
        if (looper == null) {
            call.run();
        } else {
            new Handler(looper).post(call);
        }
    }
}
