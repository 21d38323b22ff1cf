package app.chat.core.events;

import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;

import java.util.ArrayList;

/**
 * A directory search callback that also sees the contacts found so far while the search runs.
 */
public interface SearchResultListener extends ContactsCallback {

    void onSearchProgress(ArrayList<ContactInfo> contacts, String query);
}
