// Stand-in for the chat service SDK: own presence and watching other contacts' presence.
package com.cisco.uc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PresenceManager {

    public interface SetPresenceCallback {
        void onComplete(boolean success);
    }

    public interface PresenceNotification {
        void onPresenceUpdated(Presence presence);
    }

    private final ChatStore store;
    private final HashMap<String, Watch> watches = new HashMap<String, Watch>();

    private static class Watch {
        final List<String> contacts;
        final PresenceNotification callback;

        Watch(List<String> contacts, PresenceNotification callback) {
            this.contacts = contacts;
            this.callback = callback;
        }
    }

    public PresenceManager(ChatStore store) {
        this.store = store;
    }

    /**
     * Sets the signed-in user's presence; timeToLive (seconds) or dateTimeToLive gives its expiry.
     */
    public void setPresence(int mode, int timeToLive, Date dateTimeToLive, SetPresenceCallback callback) {
        Contact self = store.getSelf();
        if (self == null) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }
        Date expires = dateTimeToLive != null ? dateTimeToLive : (timeToLive > 0 ? new Date(System.currentTimeMillis() + timeToLive * 1000L) : null);
        update(new Presence(self.getContactId(), mode, new Date(), expires));
        if (callback != null) {
            callback.onComplete(true);
        }
    }

    /** Stores a presence and tells every watch that covers the contact. */
    public void update(Presence presence) {
        List<PresenceNotification> targets = new ArrayList<PresenceNotification>();
        synchronized (store) {
            store.presence.put(presence.getContactId(), presence);
        }
        synchronized (watches) {
            for (Watch watch : watches.values()) {
                if (watch.contacts.contains(presence.getContactId())) {
                    targets.add(watch.callback);
                }
            }
        }
        for (PresenceNotification target : targets) {
            target.onPresenceUpdated(presence);
        }
    }

    public String startWatching(List<String> contacts, PresenceNotification callback) {
        String token = store.newId("watch");
        synchronized (watches) {
            watches.put(token, new Watch(new ArrayList<String>(contacts), callback));
        }
        for (String contact : contacts) {
            Presence presence = getCachedPresence(contact);
            if (presence != null && callback != null) {
                callback.onPresenceUpdated(presence);
            }
        }
        return token;
    }

    public void stopWatching(String token) {
        synchronized (watches) {
            watches.remove(token);
        }
    }

    public Presence getCachedPresence(String contactId) {
        synchronized (store) {
            return contactId == null ? null : store.presence.get(contactId);
        }
    }
}
