/*
 * Drives a RecyclerView of contact search results merged from three sources: a directory database
 * search, the device contacts provider queried through a CursorLoader, and a paged server search
 * session from ContactsManager. search debounces the typed terms and posts runSearch, which resets
 * shared state and starts the sources. Each source's callback hops to the UI thread and calls
 * updateDisplayList, which rebuilds the single displayedItems list that both the adapter and the
 * section header adapter read. completedSources records which sources have answered, and
 * placeholder rows for searching, loading and no-match are chosen from it. attach must run before
 * search, and release nulls the shared state so that late callbacks return early.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;
import app.xsi.error.SearchError;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.u;
import com.google.android.gms.common.util.CollectionUtils;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import app.core.services.listeners.SearchListener;
import app.core.services.listeners.ContactDirectoryListener;
import app.actions.CallCapabilityManager;
import app.actions.PresenceManager2;
import app.actions.PermissionManager;
import app.actions.ContactsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.adapters.DirectoryResultsAdapter;
import org.belrito.iris.adapters.SectionHeaderAdapter;
import org.belrito.iris.datamodel.ContactProfile;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;

/**
 * Serves as the listener for ContactsManager searches, the LoaderManager callbacks for the device
 * contacts query and the Retrofit callback for presence requests, so all three result streams land
 * in this one object.
 */
public class DirectorySearchRecyclerView implements SearchListener,
        LoaderManager.LoaderCallbacks<Cursor>, Callback<PresenceInfoResponse> {

    private static final String TAG = "DirectorySearchRecyclerView";
    private DirectoryResultsAdapter adapter;
    private SectionHeaderAdapter headerAdapter;
    /**
     * Server search results for the current query. Pages are appended rather than replaced, so it
     * holds everything fetched so far. For an empty query it is instead replaced by the first page
     * of cached contacts.
     */
    private ArrayList<ContactInfo> searchResults = new ArrayList<>();
    private ArrayList<ContactInfo> databaseResults = new ArrayList<>();
    private ArrayList<ContactInfo> contactResults = new ArrayList<>();
    /**
     * The adapter and SectionHeaderAdapter are built on this very list. It is refilled in place
     * with clear and addAll and never reassigned, so both keep seeing it. Its contents also carry
     * state, because updateDisplayList checks whether noMatchItem is in it.
     */
    private ArrayList<ContactInfo> displayedItems = new ArrayList<>();
    private Activity activity;
    private Context context;
    private ListDividerDecoration dividerDecoration;
    private HeaderItemDecoration sectionDecoration;
    private RecyclerView recyclerView;
    // Results keyed by source: 1 = directory database, 2 = device contacts, 4 = server
    private Hashtable<Integer, List<ContactInfo>> resultsByType = new Hashtable<>();
    private String query;
    private Fragment fragment;
    /**
     * Sources that have answered the current query: 1 database, 2 device contacts, 3 server
     * session. It is cleared when a new search starts, and each source checks it so only its first
     * answer is used.
     */
    private ArrayList<Integer> completedSources = new ArrayList<>();
    private View noMatchesView;
    private View noMatchesFooter;
    /**
     * A value of 2 makes the local no-match row wait for device contacts as well. A value of 3
     * keeps only results with a user id when the query has several words.
     */
    private int searchMode;
    // Placeholder rows, told apart by their ids
    private ContactInfo localNoMatchItem = new ContactInfo();
    private ContactInfo noMatchItem = new ContactInfo();
    private ContactInfo searchingItem = new ContactInfo();
    private ContactInfo loadingItem = new ContactInfo();
    private View.OnClickListener clickListener;
    private ContactDirectoryListener listener;
    /**
     * Paging state for the empty-query list of cached contacts. search creates it only when the
     * cache holds contacts.
     */
    private ContactsManager.SearchProgress resultsPager;
    private int recordOffset = 0;
    /**
     * User ids already sent for presence. Entries are added and never removed, so each id is
     * requested at most once for the life of this object.
     */
    private List<String> presenceRequested = new ArrayList<>();
    private String selectionClause = null;
    private String[] selectionArgs;
    private String likePattern;
    /**
     * The debounced runSearch posted on handler, kept so that a newer search or release can remove
     * it before it runs.
     */
    private Runnable pendingSearch;
    private Handler handler = new Handler();
    /**
     * Content URI string of the last loader created. onLoadFinished drops cursors from loaders on
     * any other URI.
     */
    private String contactUri;
    private final String[] projection = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only stores references and sets the placeholder ids. attach must still run before search,
     * since the adapter and decorations are created there.
     */
    public DirectorySearchRecyclerView(Context context, RecyclerView recyclerView, int searchMode) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.searchMode = searchMode;
        localNoMatchItem.setId("-100");
        noMatchItem.setId("-200");
        searchingItem.setId("-300");
        loadingItem.setId("-400");
    }

    /**
     * Runs on the UI thread after a server search error. If the session fetched nothing, it first
     * puts noMatchItem into displayedItems. The rebuild in updateDisplayList then sees it and
     * shows the no-match row in the server section instead of the loading row.
     */
    private void refreshNoMatchState() {
        if (searchResults == null) {
            return;
        }
        ContactsManager.SearchSession server = ContactsManager.getInstance().
                getSearchSession(1);

        int serverResultsFound = server.getFetchedCount();

        if (serverResultsFound == 0) {
            searchResults.clear();
            displayedItems.add(noMatchItem);
            updateDisplayList(searchResults, 4);
        }
    }

    /**
     * Appends one page of server results and rebuilds the list. A query that no longer matches
     * this.query, ignoring case, means the page belongs to an older search, so it is dropped.
     */
    private void appendSearchResults(String query, ArrayList results) {
        if (fragment == null || fragment.getActivity() == null || !query
                .equalsIgnoreCase(this.query) || recyclerView == null) {
            Logger2.debug(TAG, "Fragment Removed");
            return;
        }

        // The user's own contact is removed unless the app is set to include it. The list's remove
        // matches it by equals.
        if (results != null && !IrisUtils.includeOwnContact && activity != null) {
            ContactInfo current = ContactsManager.getInstance().getOwnContact();
            if (current != null) {
                results.remove(current);
            }
        }

        // For a query with a space, such as "ann lee", mode 3 keeps only entries that carry a user
        // id. Every other case takes the whole page.
        if (this.query != null && this.query.indexOf(' ') != -1) {
            if (searchMode == 3) {
                for (ContactInfo contactInfo : (ArrayList<ContactInfo>) results) {
                    if (!TextUtils.isEmpty(contactInfo.getUserId())) {
                        searchResults.add(contactInfo);
                    }
                }
            } else {
                searchResults.addAll(results);
            }
        } else {
            searchResults.addAll(results);
        }

        updateDisplayList(searchResults, 4);
    }

    /**
     * Starts the actual search after the debounce delay. mode is a bit set: 1 or 4 starts the
     * ContactsManager search and 2 starts the device contacts loader, so 6 starts both. A query
     * shorter than the minimum size, other than "*", instead clears everything and reports an
     * empty list.
     */
    private void runSearch(String query, final ContactsManager.SearchSession server, int mode) {
        if (!TextUtils.isEmpty(query) && (query.length() >= IrisUtils.getMinSize() || query
                .equalsIgnoreCase("*"))) {
            this.query = query.trim();
            adapter.setQuery(query);
            completedSources.clear();
            resultsByType.clear();
            displayedItems.remove(noMatchItem);
            contactResults.clear();
            databaseResults.clear();
            searchResults.clear();
            recordOffset = 0;

            if (server != null) {
                server.reset();
            }

            // Rebuilds with no new results so the placeholders show while the sources run. With
            // every stored list and source cleared, and noMatchItem removed above, the list
            // becomes [searchingItem, loadingItem].
            updateDisplayList(null, -1);

            if ((mode & 1) == 1 || (mode & 4) == 4) {
                ContactsManager.getInstance().search(1,
                        this.query, this);
            }

            if ((mode & 2) == 2) {
                // The loader starts only once the contacts permission is granted. The lambda
                // captures the untrimmed query.
                PermissionManager.checkContactsPermissionWithSnackbar(activity, (ViewGroup) fragment.getView(),
                        (Runnable) () -> startContactLoader(query));
            }

            Logger2.debug(TAG,"search COMPLETED");
        } else {
            this.query = "";

            if (adapter != null) {
                adapter.setQuery(query);
                databaseResults.clear();
                searchResults.clear();
                displayedItems.clear();
                completedSources.clear();
                recordOffset = 0;
                if (server != null) {
                    server.reset();
                }

                // displayedItems was just cleared, so a set listener is always told the list is
                // empty here.
                if (listener != null && (displayedItems == null || displayedItems.size() == 0)) {
                    listener.onEmpty();
                }

                // Drops cached item views before the full refresh of the now empty list.
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts to the RecyclerView's queue so that loadMore, which changes the adapter, runs after
     * the current scroll callback and not inside it.
     */
    private void scheduleLoadMore() {
        recyclerView.post(() -> loadMore());
    }

    /**
     * Replaces the header decoration with a fresh one built from the current adapter and header
     * adapter, so the section headers follow the rebuilt list. The divider added in attach keeps
     * the header lookup of the first decoration.
     */
    private void refreshDecoration() {
        if (sectionDecoration != null) {
            recyclerView.removeItemDecoration(sectionDecoration);
        }

        HeaderDecorationBuilder headerDecorationBuilder = new HeaderDecorationBuilder();
        headerDecorationBuilder.setAdapter(adapter);
        headerDecorationBuilder.setRecyclerView(recyclerView);
        headerDecorationBuilder.setHeaderAdapter(headerAdapter);
        sectionDecoration = headerDecorationBuilder.build();
        recyclerView.addItemDecoration(sectionDecoration);
    }

    /**
     * Turns a numeric contact id into a Contacts content URI by appending it, so "42" gives the
     * Contacts CONTENT_URI followed by /42. A non-numeric id throws inside the try, is logged and
     * yields null.
     */
    private String contactIdToUri(String contactId) {
        String contactUri = null;
        try {
            long id = Long.parseLong(contactId);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

            if (uri != null) {
                contactUri = uri.toString();
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
        }

        return contactUri;
    }

    /**
     * Rebuilds displayedItems from the stored lists in a fixed order: database (1), device
     * contacts (2), then server (4). A non-null results list is first copied under its code, so
     * later changes to the caller's list don't affect it. A null list only triggers the rebuild.
     * For example, two database hits, no contacts, source 1 complete, a searchMode other than 2,
     * no server results and no no-match flag give [a, b, loadingItem], with the server section
     * starting at 2.
     */
    private void updateDisplayList(ArrayList<ContactInfo> results, int code) {
        if(fragment == null)
            return;

        if (results != null) {
            resultsByType.put(code, new ArrayList<ContactInfo>(results));
        }

        ArrayList list = new ArrayList();

        List<ContactInfo> internal = resultsByType.get(1);
        List<ContactInfo> local = resultsByType.get(2);
        List<ContactInfo> server = resultsByType.get(4);

        // Presence is requested with the raw incoming list and code, so a rebuild called with null
        // requests nothing.
        requestPresence(results,code);

        if (internal != null && !internal.isEmpty()) {
            list.addAll(internal);
        }

        if (local != null && !local.isEmpty()) {
            list.addAll(local);
        }

        // The local no-match row appears only once the directory database (1) has answered, and
        // also device contacts (2) when searchMode is 2, and not above server results. Until then
        // the searching row stands in.
        if (completedSources.contains(1) && (completedSources.contains(2)
                || searchMode != 2)) {

            if (list.size() == 0 && (server == null || server.isEmpty())) {
                list.add(localNoMatchItem);
            }
        } else {
            if (list.size() == 0) {
                list.add(searchingItem);
            }
        }

        // The server section begins right after the local rows and any local placeholder. The
        // header adapter is given this index as its start.
        headerAdapter.setServerSectionStart(list.size());
        if (server != null && !server.isEmpty()) {
            ContactsManager.getInstance().prepareContacts(server);
            list.addAll(server);
        } else if (displayedItems.contains(noMatchItem)) {
            list.add(noMatchItem);
        } else {
            list.add(loadingItem);
        }

        displayedItems.clear();
        displayedItems.addAll(list);
        refreshDecoration();
        adapter.notifyDataSetChanged();

        if(listener != null){
            listener.onListUpdated();
        }
    }

    /**
     * Only database (1) and server (4) lists are checked. The user ids of non-null entries that
     * have one are collected and passed through resolveContacts. On the main thread, any id
     * already in presenceRequested is removed, and the rest are recorded and fetched with this
     * object as the Retrofit callback. For example, if [a, b] was requested earlier and [b, c]
     * arrives now, only c is sent.
     */
    private void requestPresence(ArrayList<ContactInfo> contacts,int code) {
        if (IrisUtils.isPresenceEnabled() && CallCapabilityManager.getInstance().isPresenceAvailable(context)) {
            if (!CollectionUtils.isEmpty(contacts)&&(code==1 || code==4)) {
                Logger2.debug(TAG,"Check and do the presence request");
                DisposableSingleObserver<List<String>> observer = new DisposableSingleObserver<List<String>>() {
                    @Override
                    public void onSuccess(List<String> value) {
                        if(!CollectionUtils.isEmpty(value)) {
                            value.removeAll(presenceRequested);
                            if(!CollectionUtils.isEmpty(value)) {
                                presenceRequested.addAll(value);
                                Logger2.debug(TAG,"Request for the presence");
                                PresenceManager2.getInstance().fetchPresenceInfo(value, DirectorySearchRecyclerView.this);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger2.error(TAG, "onError", e);
                    }
                };
                Observable.fromIterable(contacts)
                    .filter(con -> con != null && !TextUtils.isEmpty(con.getUserId()))
                    .map(ContactInfo::getUserId)
                    .toList()
                    .map(res -> (List<String>) resolveContacts(res))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
                // Kept so that release can dispose the subscription if the result arrives after
                // teardown.
                disposables.add(observer);
            }
        }
    }

    /**
     * Inflated without a parent, so the view is not attached to any layout here.
     */
    private View createNoMatchesView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.directory_results_nomatches, null);
    }

    /**
     * Maps user ids through the app's DatabaseManager. It returns null for an empty list or when
     * no DatabaseManager exists. In requestPresence's map step, RxJava 2 turns that null into an
     * error, which onError only logs.
     */
    private List resolveContacts(List contacts) throws Exception {
        List<ContactInfo> result = null;
        if (!CollectionUtils.isEmpty(contacts)) {
            IrisApp app = (IrisApp) context.getApplicationContext();
            DatabaseManager databaseHelper = app.getDatabaseManager();
            if (databaseHelper != null) {
                result = databaseHelper.resolvePresenceIds(contacts);
            }
        }
        return result;
    }

    /**
     * Loads the next page when the scroll listener nears the end. An empty query pages through
     * cached contacts with resultsPager. Any other query, "*" included, asks the server session
     * for its next page, whose results arrive through onSearchResults.
     */
    private void loadMore() {
        if (query != null && recyclerView != null && adapter != null) {
            if (query.length() == 0) {
                if (resultsPager != null && resultsPager.hasMore()) {
                    ContactsManager server = ContactsManager.getInstance();
                    ArrayList<ContactInfo> list =
                            server.getCachedContacts(resultsPager.getNextOffset());
                    requestPresence(list,4);
                    ContactInfo current = server.getOwnContact();
                    list.remove(current);
                    displayedItems.addAll(list);
                    // The loaded count grows by the page size after the own contact is taken out.
                    // For example, 50 loaded plus a page of 49 gives 99.
                    int offset = resultsPager.getLoadedCount() + list.size();
                    resultsPager.setLoadedCount(offset);
                    adapter.notifyDataSetChanged();
                }
            } else {
                ContactsManager.SearchSession server = ContactsManager.getInstance().
                        getSearchSession(1);
                if (server != null && adapter != null && server.hasMore()) {
                    // The loading row is added only if absent, so repeated scroll events don't
                    // stack several of them. Its insert is reported at the last adapter position.
                    if (!displayedItems.contains(loadingItem)) {
                        displayedItems.add(loadingItem);
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    }
                    server.fetchNext();
                }
            }
        }
    }

    /**
     * Cancels any running load on loader id 9003 and restarts it with the query in the bundle, so
     * onCreateLoader builds a fresh query for the new text.
     */
    private void startContactLoader(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("searchQuery", query);

        Loader loader = fragment.getLoaderManager().getLoader
                (9003);

        if (loader != null) {
            loader.cancelLoad();
        }

        fragment.getLoaderManager().restartLoader(9003, bundle, this);
    }

    /**
     * Accepts only the first database answer per search: source 1 is marked complete on entry, and
     * later calls return. Null results still mark the source done and store an empty section,
     * which lets the local no-match row appear. After release, the null databaseResults makes it
     * return at once.
     */
    private void applyDatabaseResults(ArrayList results) {
        if (databaseResults == null || (completedSources != null && completedSources.contains(1))) {
            return;
        }

        if (completedSources != null) {
            completedSources.add(1);
        }

        databaseResults.clear();

        if (results != null) {
            ContactsManager.getInstance().prepareContacts(results);
            databaseResults.addAll(results);
        }

        updateDisplayList(databaseResults,1);
    }

    /**
     * Called from onResults on the UI thread. It rebuilds the server section from the accumulated
     * searchResults.
     */
    private void refreshSearchResults() {
        updateDisplayList(searchResults,4);
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A presence reply only triggers a full adapter refresh, and the response body is not read
     * here. A finishing or released view ignores it.
     */
    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        Logger2.debug(TAG,"onResponse");
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (recyclerView == null || adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Called for each server page. Results for a query other than the current one are ignored.
     * Source 3 is marked done on the first page. When the app completes on empty server results
     * and the session reports zero total and zero fetched, the append is skipped and onResults
     * runs directly, which adds the no-match row.
     */
    @Override
    public synchronized void onSearchResults(final ArrayList<ContactInfo> result, final String
            query, u searchType, int sessionId) {

        if (fragment == null || fragment.getActivity() == null || !query
                .equalsIgnoreCase(this.query) || recyclerView == null) {
            return;
        }

        Logger2.debug(TAG,"onSearchUpdated ");
        recordOffset = 0;

        ContactsManager.SearchSession server = ContactsManager.getInstance().getSearchSession(
                1);

        if (server != null) {
            Logger2.debug(TAG,"Total records fetched " + server.getFetchedCount());
            Logger2.debug(TAG,"Remaining records to fetch is " + (server.getTotalCount() - server.getFetchedCount()));
        }

        if (!completedSources.contains(3)) {
            completedSources.add(3);
        }

        if (IrisUtils.completeOnEmptyServerResult() && (server != null &&
                server.getTotalCount() == 0 && server.getFetchedCount() == 0)) {
            searchResults.clear();
            onResults(result, Arrays.asList(searchType), query);
            return;
        }

        activity.runOnUiThread(() -> appendSearchResults(query, result));
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the search, the loader, the pending debounce and the presence subscriptions, then
     * nulls the shared fields. Callbacks that arrive later check these fields and return early.
     * fragment is dereferenced at once, so attach must have run first.
     */
    public synchronized void release() {
        ContactsManager.getInstance().cancelSearch();
        if (fragment.getLoaderManager() != null) {
            Loader loader = fragment.getLoaderManager().getLoader
                    (9003);
            if (loader != null) {
                loader.cancelLoad();
            }
        }

        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }

        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        recyclerView = null;
        adapter = null;
        searchResults = null;
        databaseResults = null;
        completedSources = null;
        noMatchesView = null;
        noMatchesFooter = null;
        context = null;
        activity = null;
        query = null;
        fragment = null;
    }

    /**
     * Delivers database results (source 1). They are applied on the UI thread only if the query
     * still matches.
     */
    @Override
    public void onQuickSearchUpdated(final ArrayList<ContactInfo> result, final String query) {
        if (activity == null) {
            return;
        }

        if (!query.equalsIgnoreCase(this.query) || recyclerView == null) {
            return;
        }

        Logger2.debug(TAG,"onDBSearchCompleted ");
        activity.runOnUiThread(() -> applyDatabaseResults(result));
    }

    /**
     * Marks the server search finished: it drops the loading row and, if nothing was collected,
     * adds noMatchItem. These changes go to displayedItems directly and become visible only
     * through the rebuild posted to the UI thread.
     */
    @Override
    public synchronized void onResults(final ArrayList<ContactInfo> results,
                                               List<u> searchTypes, final String query) {
        Logger2.debug(TAG,"onSearchCompleted ");
        if (displayedItems != null && displayedItems.size() > 0) {
            displayedItems.remove(loadingItem);
        }

        if (searchResults == null || searchResults.size() == 0) {
            if (displayedItems != null) {
                displayedItems.add(noMatchItem);
            }
        }

        if (activity != null) {
            activity.runOnUiThread(() -> refreshSearchResults());
        }
    }

    /**
     * Ends the server section on error, and the loading row is removed in both branches. If source
     * 3 had already answered, the rows shown stay and the adapter is only refreshed. Otherwise
     * source 3 is marked done, and refreshNoMatchState decides whether to show no-match.
     */
    @Override
    public synchronized void onSearchError(SearchError error) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }

        if (activity == null || TextUtils.isEmpty(query) || recyclerView == null) {
            return;
        }

        displayedItems.remove(loadingItem);
        Logger2.debug(TAG,"onSearchFailed");

        if (completedSources.contains(3)) {
            activity.runOnUiThread(() -> notifyAdapterChanged());
        } else {
            completedSources.add(3);
            if (searchResults != null) {
                activity.runOnUiThread(() -> refreshNoMatchState());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Builds a phone query over the device contacts that matches the text anywhere in the display
     * name, the number or the normalized number. For example, "ann" gives the pattern %ann% for
     * all three placeholders. With no bundle or no query, the pattern becomes %null% and
     * contactUri is left unchanged.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        String query = null;
        if (args != null) {
            query = args.getString("searchQuery");
        }

        Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        if (query != null) {
            contactUri = contentUri.toString();
        }

        selectionClause = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " +
                ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " +
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";

        likePattern = "%" + query + "%";
        selectionArgs = new String[3];
        selectionArgs[0] = likePattern;
        selectionArgs[1] = likePattern;
        selectionArgs[2] = likePattern;

        return new CursorLoader(context,contentUri,projection,selectionClause,selectionArgs,
                null);
    }

    /**
     * Turns the cursor into device contact rows (source 2). It returns early after release, for a
     * second result in the same search, and for a loader whose URI differs from contactUri.
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        if(completedSources==null)
            return;

        if(completedSources.contains(2))
            return;

        if (contactUri != null && loader instanceof CursorLoader) {
            CursorLoader cursorLoader = (CursorLoader) loader;
            Uri uri = cursorLoader.getUri();

            if (!contactUri.equalsIgnoreCase(uri.toString())) {
                return;
            }
        }

        completedSources.add(2);
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        Hashtable temp = new Hashtable();

        // Rows come one per phone number, so a contact with several numbers repeats. temp keeps
        // only the first row per contact id, with separators stripped from that row's number.
        if (data != null && !data.isClosed()) {
            try {
                String contactId = null;
                String displayName = null;
                String contactNumber = null;
                while (data.moveToNext()) {
                    contactId = data.getString(data.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    displayName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int columnIndex = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    contactNumber = data.getString(columnIndex);
                    contactNumber = PhoneNumberUtils.stripSeparators(contactNumber);

                    if (temp.get(contactId) == null) {
                        ContactProfile contact = new ContactProfile();
                        contact.setId(contactId);
                        contact.setDisplayName(displayName);
                        contact.setPhoneNumber(contactNumber);
                        contact.setSourceType(2);
                        String uri = contactIdToUri(contactId);
                        contact.setContactUri(uri);
                        contacts.add(contact);
                        temp.put(contactId, contact);
                    }
                }
                contactResults.clear();
                contactResults.addAll(contacts);
                updateDisplayList(contactResults,2);
            } finally {
                // The cursor is closed even if building the rows throws.
                data.close();
            }
        }
    }

    /**
     * Binds to the fragment and builds the adapter, layout manager, decorations and scroll
     * listener. The three result keys are seeded with empty lists, and both adapters receive
     * displayedItems itself. It must run before search, which uses headerAdapter and
     * sectionDecoration.
     */
    public void attach(Fragment fragment) {
        this.fragment = fragment;
        activity = fragment.getActivity();

        if (dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(context, R.drawable.list_divider);
        }

        resultsByType.put(1, new ArrayList<ContactInfo>());
        resultsByType.put(2, new ArrayList<ContactInfo>());
        resultsByType.put(4, new ArrayList<ContactInfo>());

        adapter = new DirectoryResultsAdapter(context, displayedItems,
                clickListener);
        adapter.setSearchMode(searchMode);
        adapter.setHasStableIds(true);
        adapter.setDisplayMode(1);
        recyclerView.setAdapter(adapter);

        final WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        HeaderDecorationBuilder headerDecorationBuilder = new HeaderDecorationBuilder();
        headerDecorationBuilder.setAdapter(adapter);
        headerDecorationBuilder.setRecyclerView(recyclerView);
        headerAdapter = new SectionHeaderAdapter(displayedItems);
        headerDecorationBuilder.setHeaderAdapter(headerAdapter);
        sectionDecoration = headerDecorationBuilder.build();
        recyclerView.addItemDecoration(sectionDecoration);
        // The divider decoration reuses the header lookup of this first header decoration.
        recyclerView.addItemDecoration(new ListDividerDecoration(context, R.color.transparent,
                R.dimen.left_right_margin, sectionDecoration.getHeaderLookup()));
        noMatchesFooter = createNoMatchesView();
        noMatchesView = createNoMatchesView();
        noMatchesView.setVisibility(View.GONE);
        noMatchesFooter.setVisibility(View.GONE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItems = llm.getItemCount();
                // Adds the visible child count to the last visible position, so loading starts
                // about one screen early. With 20 items, 8 on screen and position 12 last visible,
                // 12 + 8 = 20 meets the total and triggers it.
                int lastItem = llm.findLastVisibleItemPosition() + llm.getChildCount();

                if (totalItems <= lastItem && query != null
                        && DirectorySearchRecyclerView.this.recyclerView != null) {
                    scheduleLoadMore();
                }
            }
        });
    }

    /**
     * Entry point for typed text. The running search is cancelled and any debounced search removed
     * first. Empty terms show the cached contacts at once. Other terms clear the state, and
     * runSearch is posted after a delay that shrinks as the text grows. sessionId is passed to
     * runSearch as its mode bits.
     */
    public void search(String terms, int sessionId) {
        // Terms shorter than the minimum become an empty query, except "*", which is kept.
        if (TextUtils.isEmpty(terms) || terms.length() < IrisUtils.getMinSize()) {
            if (terms.equalsIgnoreCase("*")) {
                query = "*";
            } else {
                query = "";
            }
        } else {
            query = terms.trim();
        }


        ContactsManager.getInstance().cancelSearch();

        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }

        headerAdapter.setQuery(terms);
        sectionDecoration.reset();
        ContactsManager.SearchSession server = ContactsManager.getInstance().
                getSearchSession(1);

        // For empty terms, the first page of cached contacts is shown without placeholders, and
        // source 3 counts as done.
        if (terms.length() == 0) {
            if (searchResults == null) {
                return;
            }
            searchResults.clear();
            recordOffset = 0;
            int total = ContactsManager.getInstance().getCachedContactCount();
            if (total > 0) {
                resultsPager = new ContactsManager.SearchProgress(total);
                searchResults = ContactsManager.getInstance().getCachedContacts(recordOffset);
                requestPresence(searchResults,4);
            }
            IrisUtils.updateCachedContactsState();
            // The list is shown only with more than one entry. resultsPager is non-null here,
            // because searchResults can only have grown after the cache count was positive.
            if (searchResults != null && searchResults.size() > 1) {
                displayedItems.clear();
                completedSources.clear();
                ContactInfo currentContact = ContactsManager.getInstance().getOwnContact();
                searchResults.remove(currentContact);
                resultsPager.setLoadedCount(searchResults.size());
                displayedItems.addAll(searchResults);
                completedSources.add(3);
                ContactsManager.getInstance().prepareContacts(displayedItems);

                if(listener != null){
                    listener.onListUpdated();
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (listener != null && (displayedItems == null || displayedItems.size() == 0)) {
                    listener.onEmpty();
                }

                IrisUtils.updateCachedContactsState();
            }
        } else {
            // The delay depends on length: 2 characters wait 2000 ms, 3 wait 1000 ms, longer text
            // waits 500 ms and a single character waits 0. An empty displayed list overrides this
            // with 100 ms.
            long delay = 0;
            if (terms.length() == 2) {
                delay = 2000;
            } else if (terms.length() == 3) {
                delay = 1000;
            } else if (terms.length() > 3) {
                delay = 500;
            }

            if (displayedItems.size() == 0) {
                delay = 100;
            }

            if (searchResults == null) {
                return;
            }

            searchResults.clear();
            completedSources.clear();
            recordOffset = 0;

            if (server != null) {
                server.reset();
            }

            // The lambda captures the untrimmed terms. runSearch trims them and checks the minimum
            // size again.
            pendingSearch = () -> runSearch(terms, server, sessionId);
            handler.postDelayed(pendingSearch, delay);
        }
    }

    public void updateContacts(String key, HashMap<String, Contact2> contacts) {
        if (adapter != null) {
            adapter.updateContacts(key, contacts);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setListener(ContactDirectoryListener listener) {
        this.listener = listener;
    }

    public ContactInfo getItem(int position) {
        return adapter != null ? (ContactInfo) adapter.getItem(position) : null;
    }

    /**
     * Placeholder rows count as items, so a list showing only searchingItem is not empty.
     */
    public boolean isEmpty() {
        return (displayedItems == null || displayedItems.size() <= 0);
    }

    public boolean containsItem(ContactInfo contact) {
        return adapter != null ? adapter.contains(contact) : false;
    }

    /**
     * A failed presence request is only logged. Its ids stay in presenceRequested, so they are not
     * requested again.
     */
    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        Logger2.error(TAG, "onFailure ",t);
    }

}
