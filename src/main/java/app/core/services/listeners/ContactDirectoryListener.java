package app.core.services.listeners;

import app.xsi.contacts.ContactInfo;

import java.util.ArrayList;

/**
 * Told by the directory search views what their result lists are doing. DirectorySearchRecyclerView
 * reports onEmpty and onListUpdated; DirectorySearchView reports the other four. A screen overrides
 * the ones of the view it hosts.
 */
public interface ContactDirectoryListener {

    /** The result list was cleared for a new query and shows nothing yet. */
    default void onEmpty() {
    }

    default void onListUpdated() {
    }

    /** Results were added or reloaded. */
    default void onResultsChanged() {
    }

    /** The query was emptied and every result removed. */
    default void onResultsCleared() {
    }

    /** One contact of the search results was read. */
    default void onContactReceived(ContactInfo contact) {
    }

    /** The contacts that matched the query quickly (local sources). */
    default void onQuickResults(ArrayList<ContactInfo> contacts) {
    }
}
