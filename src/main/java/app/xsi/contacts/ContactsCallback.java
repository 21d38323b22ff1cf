package app.xsi.contacts;

import app.xsi.error.SearchError;

import com.belrito.android.xsilibrary.core.u;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the pages, the final list and the failure of a directory search.
 */
public interface ContactsCallback {

    /**
     * One page of results for one directory source; total is the count the server reports for the
     * whole search.
     */
    void onSearchResults(ArrayList<ContactInfo> contacts, String query, u source, int total);

    /**
     * All pages of all sources; contacts is null when the search produced nothing.
     */
    void onResults(ArrayList<ContactInfo> contacts, List<u> sources, String query);

    void onSearchError(SearchError error);
}
