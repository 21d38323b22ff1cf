package app.core.services.listeners;

import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;

import java.util.ArrayList;

/**
 * A directory search view: gets the server pages, the end and the failure of a search through
 * ContactsCallback, and the quick (local database) matches of the same query through
 * onQuickSearchUpdated.
 */
public interface SearchListener extends ContactsCallback {

    /** The local matches for the query. */
    void onQuickSearchUpdated(ArrayList<ContactInfo> contacts, String query);
}
