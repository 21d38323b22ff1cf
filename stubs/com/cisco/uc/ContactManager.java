// Stand-in for the chat service SDK: look-up of contacts and of the signed-in user.
package com.cisco.uc;

public class ContactManager {

    private final ChatStore store;

    public ContactManager(ChatStore store) {
        this.store = store;
    }

    public Contact getContactById(String contactId) {
        synchronized (store) {
            return contactId == null ? null : store.contacts.get(contactId);
        }
    }

    public Contact getSelfContact() {
        return store.getSelf();
    }
}
