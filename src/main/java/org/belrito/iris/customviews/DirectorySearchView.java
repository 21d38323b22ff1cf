/*
 * Runs a contact search for a typed query against three sources and shows the results in one
 * merged list with a "quick results" section and a "directory" section. onQueryChanged normalises
 * the query and debounces performSearch on a Handler. performSearch resets all per-query state,
 * starts the directory search through ContactsManager and, once contacts permission is granted,
 * restarts a CursorLoader over the device phone contacts. Results come back through
 * onSearchResults, onQuickSearchUpdated and onLoadFinished; each one checks the stored query, the
 * completedSources list or the loader URI before touching the backing lists on the UI thread.
 * attach must run before any search because it builds the adapters and views, and release tears
 * everything down by nulling the shared fields.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;
import app.xsi.error.SearchError;

import app.core.services.listeners.ContactDirectoryListener;
import app.core.services.listeners.SearchListener;
import app.actions.CallCapabilityManager;
import app.actions.ContactsManager;
import app.actions.PermissionManager;
import app.actions.PresenceManager2;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.u;
import com.google.android.gms.common.util.CollectionUtils;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.adapters.DirectoryContactsAdapter;
import org.belrito.iris.adapters.MergeAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.datamodel.ContactProfile;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Runs directory, quick and device contact searches for a query and shows the
 * results in sections of a merged adapter.
 */
public class DirectorySearchView<T extends View> implements SearchListener, LoaderManager.LoaderCallbacks<Cursor>, Callback<PresenceInfoResponse> {

    /**
     * Directory section adapter with source type 2. It is backed by the same contacts list object,
     * so in-place changes to that list show up after notifyDataSetChanged.
     */
    private DirectoryContactsAdapter contactsAdapter;

    /**
     * Quick section adapter with source type 1, backed by quickContacts. It shows rows from both
     * the quick search and the device contacts loader.
     */
    private DirectoryContactsAdapter quickAdapter;

    /**
     * Built in attach with this fixed order: quick header, quick no-match row, quick adapter,
     * directory header, directory no-match row, directory adapter, footer. setActive turns each
     * piece on or off.
     */
    private MergeAdapter concatAdapter;

    /**
     * Optional listener. Every use below is null-checked.
     */
    private ContactDirectoryListener callback;

    /**
     * Directory rows for the current query. Pages are appended here, and it is cleared on each new
     * search. release sets it to null.
     */
    private ArrayList<ContactInfo> contacts = new ArrayList<>();

    /**
     * Quick section rows. Quick-search and device-contact results are merged here in whichever
     * order they arrive.
     */
    private ArrayList<ContactInfo> quickContacts = new ArrayList<>();

    // Sources already delivered for the current query: 1 quick search, 2 device contacts, 3 directory
    private ArrayList<Integer> completedSources = new ArrayList<>();

    /**
     * Start index of the directory page request in flight, or 0 when none is pending.
     * loadMoreContacts sets it to loadedCount + 1, and handleSearchUpdate and onSearchError reset
     * it to 0.
     */
    private int contactsStartIndex = 0;
    /**
     * Enterprise directory rows received so far for this query, summed across pages.
     */
    private int loadedCount = 0;
    /**
     * Total enterprise matches reported by the latest enterprise update. Paging continues while
     * loadedCount is below it.
     */
    private int totalCount = 0;

    /**
     * IDs already sent for presence. Nothing in this class clears it, so each ID is requested at
     * most once per instance.
     */
    private List<String> presenceRequested = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. It is
     * used only to debounce searches.
     */
    private Handler handler = new Handler();

    private View directoryHeaderView;

    private View quickResultsHeaderView;

    /**
     * Doubles as a progress row: setSectionVisibility(view, true, true) shows the header text and
     * a spinner while waiting, and (true, false) shows the text alone.
     */
    private View contactsNoMatchesView;

    private Context context;

    /**
     * Host widget. AutoCompleteTextView hosts get their drop-down opened, and
     * MultiAutoCompleteTextView or ListView hosts receive the merged adapter in attach.
     */
    private T view;

    /**
     * The single pending debounced search. It is removed before a new one is posted, so only the
     * latest query runs.
     */
    private Runnable searchRunnable;

    private Activity activity;

    /**
     * The trimmed current query, or "" when it is shorter than the minimum size. Directory and
     * quick results for any other query, compared ignoring case, are dropped.
     */
    private String query;

    /**
     * Mode 3 keeps only contacts with an IMP id and trims the source list. Mode 1 also forwards
     * raw quick results to the callback.
     */
    private int mode;

    private View quickNoMatchesView;

    private Fragment fragment;

    /**
     * URI of the latest device-contacts load. onLoadFinished ignores cursors whose loader URI
     * differs from it.
     */
    private String requestedUri;

    /**
     * Columns for the device phone query. Only contact id, display name, number and thumbnail are
     * read back.
     */
    private final String[] contactProjection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};

    /**
     * Passed to both adapters. attach throws unless setOnClickListener was called.
     */
    private View.OnClickListener clickListener;

    private boolean clickListenerSet;

    private AdapterView.OnItemClickListener itemClickListener;

    private boolean itemClickListenerSet;
    /**
     * Optional, and passed to both adapters.
     */
    private View.OnTouchListener touchListener;

    /**
     * Holds the presence lookups so that release can stop their pending deliveries.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A no-match layout showing only its spinner. It appears below the directory rows while the
     * next page loads.
     */
    private View footerView;

    /**
     * Only stores its arguments. attach must run before searching, because adapters and views are
     * created there.
     */
    public DirectorySearchView(Context context, T view, int mode) {
        this.context = context;
        this.view = view;
        this.mode = mode;
    }

    /**
     * Maps IMP ids to the database's result for them. It returns null for an empty or null list,
     * or when the app has no database manager.
     */
    private List lookupContacts(List numbers) throws Exception {
        if (!CollectionUtils.isEmpty(numbers)) {
            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
            if (databaseManager != null) {
                return databaseManager.getImpIdsInList(numbers);
            }
        }
        return null;

    }

    /**
     * Uses loader id 9003, the same id that release cancels. restartLoader discards the previous
     * load and calls onCreateLoader with this bundle.
     */
    private void restartSearchLoader(final String query) {
        Bundle bundle = new Bundle();
        bundle.putString("searchQuery", query);
        fragment.getLoaderManager().restartLoader(9003, bundle, this);
    }

    /**
     * Runs when a directory page has been applied. It hides the paging spinner, then redraws the
     * section and its header and notifies the callback.
     */
    private void refreshContactsUi() {
        updateLoadMoreFooter(false);
        contactsAdapter.notifyDataSetChanged();
        updateContactsHeader();
        if (callback != null) {
            callback.onResultsChanged();
        }
    }

    /**
     * Opens the suggestion popup only when it is not already open. Other host types are left
     * alone.
     */
    private void showDropDown2() {
        if (view instanceof AutoCompleteTextView) {
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view;
            if (!autoCompleteTextView.isPopupShowing()) {
                autoCompleteTextView.showDropDown();
            }
        }
    }

    /**
     * A valid query, one that is non-empty and at least the minimum size, resets all per-query
     * state and starts the searches selected by flags. A shorter query clears both sections and
     * notifies onResultsCleared.
     */
    private void performSearch(final String query, int flags) {
        if (!TextUtils.isEmpty(query) && query.length() >= IrisUtils.getMinSize()) {
            query.indexOf(' ');
            quickAdapter.setQuery(query);
            contactsAdapter.setQuery(query);
            // Clearing completedSources here lets the next result of each source be accepted
            // again.
            completedSources.clear();
            quickContacts.clear();
            contacts.clear();
            contactsStartIndex = 0;
            totalCount = 0;
            loadedCount = 0;
            // Both no-match rows show header text and a spinner until the results arrive.
            setSectionVisibility(contactsNoMatchesView, true, true);
            setSectionVisibility(quickNoMatchesView, true, true);
            updateLoadMoreFooter(false);
            // Flags 1 and 4 start a directory search, flag 2 a device contacts search
            if ((flags & 1) == 1 || (flags & 4) == 4) {
                // Stored trimmed so that handleSearchUpdate can match the echoed query against it.
                this.query = query.trim();
                // First page, so the start index is 0. Later pages come from loadMoreContacts.
                ContactsManager.getInstance().startSearch(1, this.query, getSearchSources(), this, true, 0);
            }
            if (view instanceof AutoCompleteTextView) {
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view;
                if (!autoCompleteTextView.isPopupShowing()) {
                    autoCompleteTextView.showDropDown();
                }
            }
            if ((flags & 2) == 2) {
                // The device search starts only after permission is approved. It passes the
                // untrimmed query captured by onQueryChanged.
                PermissionManager.checkContactsPermissionWithSnackbar(
                        activity,
                        (ViewGroup) fragment.getView(),
                        new PermissionManager.PermissionListener() {
                            @Override
                            public void onPermissionsApproved() {
                                restartSearchLoader(query);
                            }
                        });
            }
        } else {
            quickAdapter.setQuery(query);
            contactsAdapter.setQuery(query);
            quickContacts.clear();
            contacts.clear();
            completedSources.clear();
            contactsStartIndex = 0;
            totalCount = 0;
            loadedCount = 0;
            // this.query is already "" here when onQueryChanged saw a short query, so both
            // sections are hidden.
            updateContactsHeader();
            updateQuickHeader();
            updateLoadMoreFooter(false);
            if (callback != null) {
                callback.onResultsCleared();
            }
            quickAdapter.notifyDataSetChanged();
            contactsAdapter.notifyDataSetChanged();
            concatAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Appends a directory result batch to contacts after filtering it. Presence is requested for
     * the whole incoming batch before filtering. The current user is removed unless
     * includeSelfInResults is set. Mode 3 keeps only contacts with an IMP id and, when SCF is
     * enabled, a subscriber entity having an email or a UCaaS id.
     */
    private void applyContactResults(final ArrayList<ContactInfo> contacts) {
        // A batch that arrives after the query was cleared is discarded.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        requestPresence(contacts);
        if (contacts != null && !IrisUtils.includeSelfInResults && activity != null) {
            ContactInfo user = ContactsManager.getInstance().getCurrentUser();
            if (user != null) {
                contacts.remove(user);
            }
        }

        // A query with a space goes through the full-name check. For example, "ann lee" keeps
        // first name "Ann" with last name "Lee", because the built name "Ann Lee" contains it
        // ignoring case. onContactReceived fires for every contact that passes the mode filter,
        // before the name check.
        if (query.indexOf(' ') != -1) {
            for (ContactInfo contactInfo : contacts) {
                if (mode == 3) {
                    if (TextUtils.isEmpty(contactInfo.getImpId())) {
                        continue;
                    }
                    if (IrisUtils.isScfEnabled()) {
                        UCaaSSubscriberEntity entity = IrisUtils.findContact(contactInfo.getUserId(), contactInfo.getImpId());
                        if (entity == null || (TextUtils.isEmpty(entity.getEmail()) && TextUtils.isEmpty(entity.getUcaasId()))) {
                            continue;
                        }
                    }
                }
                if (this.callback != null) {
                    this.callback.onContactReceived(contactInfo);
                }

                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(contactInfo.getFirstName())) {
                    builder.append(contactInfo.getFirstName());
                    builder.append(" ");
                }
                if (!TextUtils.isEmpty(contactInfo.getLastName())) {
                    builder.append(contactInfo.getLastName());
                }
                String fullName = builder.toString();
                if (fullName.toLowerCase().contains(query.toLowerCase())) {
                    this.contacts.add(contactInfo);
                }
            }
        } else {
            // A single-word query skips the name check and adds the batch as filtered by mode.
            if (mode == 3) {
                ArrayList<ContactInfo> appContactList = new ArrayList<>();
                if (contacts != null && contacts.size() > 0) {
                    for (ContactInfo cit : contacts) {
                        if (IrisUtils.isScfEnabled()) {
                            UCaaSSubscriberEntity entity = IrisUtils.findContact(cit.getUserId(), cit.getImpId());
                            if (entity == null || TextUtils.isEmpty(entity.getEmail()) && TextUtils.isEmpty(entity.getUcaasId())) {
                                continue;
                            }
                        }

                        if (!TextUtils.isEmpty(cit.getImpId())) {
                            appContactList.add(cit);
                        }
                    }
                }
                this.contacts.addAll(appContactList);
            } else {
                this.contacts.addAll(contacts);
            }
        }
        // The UI refresh is queued to the UI thread, and the drop-down opens from the host view's
        // message queue.
        if (activity != null) {
            activity.runOnUiThread(() -> refreshContactsUi());
            view.post(() -> showDropDown2());
        }
    }

    /**
     * Returns null when the cursor has no thumbnail column.
     */
    private String getPhotoUri(Cursor cursor) {
        int uri = cursor.getColumnIndex("photo_thumb_uri");
        if (uri != -1) {
            return cursor.getString(uri);
        }
        return null;
    }

    /**
     * The footer is forced hidden when the directory section is empty. Both the adapter slot and
     * the view visibility are set, so the two stay in step.
     */
    private void updateLoadMoreFooter(boolean visibility) {
        int count = contacts.size();
        if (count == 0) {
            visibility = false;
        }
        concatAdapter.setActive(footerView, visibility);
        footerView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Accepts a directory update only while the fragment is attached and the query still matches.
     * It marks source 3 and clears the pending page index, which lets loadMoreContacts ask for the
     * next page. Example: enterprise total 120 with a 50-row first page gives loadedCount 50,
     * remaining 70, and the next start index is 51.
     */
    private void handleSearchUpdate(ArrayList<ContactInfo> contacts, String query, u sourceId, int totalCount) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        if (query.equalsIgnoreCase(this.query)) {
            contactsStartIndex = 0;
            if (!completedSources.contains(3)) {
                completedSources.add(3);
            }
            if (sourceId != null) {
                if (sourceId == u.ENTERPRISE) {
                    this.totalCount = totalCount;
                    if (contacts != null) {
                        this.loadedCount = this.loadedCount + contacts.size();
                    }
                    Logger2.debug("DirectorySearchView", "Total records fetched " + loadedCount);
                    Logger2.debug("DirectorySearchView", "Remaining records to fetch is " + (this.totalCount - this.loadedCount));
                }
            }
            // Queued to the UI thread because this update may arrive on another thread.
            activity.runOnUiThread(() -> applyContactResults(contacts));
        }
    }

    /**
     * Directory section has three states: no rows and no query hides everything; no rows with a
     * query shows the header and the "no matches" text without a spinner; rows present shows the
     * header only.
     */
    private void updateContactsHeader() {
        if (contacts.size() == 0) {
            if (TextUtils.isEmpty(query)) {
                concatAdapter.setActive(directoryHeaderView, false);
                concatAdapter.setActive(contactsNoMatchesView, false);
                directoryHeaderView.setVisibility(View.GONE);
                contactsNoMatchesView.setVisibility(View.GONE);
            } else {
                concatAdapter.setActive(directoryHeaderView, true);
                concatAdapter.setActive(contactsNoMatchesView, true);
                directoryHeaderView.setVisibility(View.VISIBLE);
                setSectionVisibility(contactsNoMatchesView, true, false);
            }
        } else {
            concatAdapter.setActive(directoryHeaderView, true);
            directoryHeaderView.setVisibility(View.VISIBLE);
            concatAdapter.setActive(contactsNoMatchesView, false);
            contactsNoMatchesView.setVisibility(View.GONE);
        }
    }

    /**
     * Same three-state rule as updateContactsHeader, applied to the quick section.
     */
    private void updateQuickHeader() {
        if (quickContacts.size() == 0) {
            if (TextUtils.isEmpty(query)) {
                concatAdapter.setActive(quickResultsHeaderView, false);
                concatAdapter.setActive(quickNoMatchesView, false);
                quickResultsHeaderView.setVisibility(View.GONE);
                quickNoMatchesView.setVisibility(View.GONE);
            } else {
                concatAdapter.setActive(quickResultsHeaderView, true);
                concatAdapter.setActive(quickNoMatchesView, true);
                quickResultsHeaderView.setVisibility(View.VISIBLE);
                setSectionVisibility(quickNoMatchesView, true, false);
            }
        } else {
            concatAdapter.setActive(quickResultsHeaderView, true);
            quickResultsHeaderView.setVisibility(View.VISIBLE);
            concatAdapter.setActive(quickNoMatchesView, false);
            quickNoMatchesView.setVisibility(View.GONE);
        }
    }

    /**
     * Only runs when presence and call capability are both supported. It collects the non-empty
     * IMP ids, maps them through lookupContacts, and fetches presence for the IDs not requested
     * before. With no subscribeOn, the database lookup runs on the calling thread, and the result
     * is delivered on the main thread.
     */
    private void requestPresence(ArrayList<ContactInfo> contactInfoList) {
        if (IrisUtils.isPresenceSupported() && CallCapabilityManager.getInstance().isSupported(context)) {
            if (!CollectionUtils.isEmpty(contactInfoList)) {
                Logger2.debug("DirectorySearchView", "Check and do the presence request");
                Single<List<String>> single = Observable.fromIterable(contactInfoList)
                        .filter(t -> t != null && !TextUtils.isEmpty(t.getImpId()))
                        .map(t -> t.getImpId())
                        .toList()
                        .map(t -> (List<String>) lookupContacts(t))
                        .observeOn(AndroidSchedulers.mainThread());
                DisposableSingleObserver<List<String>> observer = new DisposableSingleObserver<List<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        Logger2.e("DirectorySearchView", "onError", e);

                    }

                    @Override
                    public void onSuccess(List<String> list) {
                        if (!CollectionUtils.isEmpty(list)) {
                            // Filters the lookup result list in place, so repeated batches never
                            // refetch the same ID.
                            list.removeAll(presenceRequested);
                            if (!CollectionUtils.isEmpty(list)) {
                                presenceRequested.addAll(list);
                                Logger2.debug("DirectorySearchView", "Request for the presence");
                                PresenceManager2.getInstance().fetchPresenceInfo(list, DirectorySearchView.this);
                            }
                        }
                    }
                };
                single.subscribe(observer);
                // Tracked so that release can dispose of a lookup that is still pending.
                disposables.add(observer);
            }
        }
    }

    /**
     * Inflates the shared header layout without a parent, then applies branded colours, the common
     * left margin as padding, and the section title.
     */
    private View createHeaderView(int resId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.directory_header, null);
        TextView header = headerView.findViewById(R.id.directory_header);
        if (header != null) {
            header.setTextColor(DynamicBrandingUtil.getBrandedColor(IrisUtils.getAppContext(), R.color.SecondaryContentText));
            header.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(IrisUtils.getAppContext(), R.color.ContentBackground));
            int pixelSize = (int) headerView.getResources().getDimension(R.dimen.common_left_right_margin);
            header.setPadding(pixelSize, 0, 0, 0);
            header.setText(resId);
        }
        return headerView;
    }

    /**
     * The same layout serves both no-match rows and the paging footer.
     */
    private View createNoMatchesView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.directory_results_nomatches, null);
    }

    /**
     * In mode 3 it removes three sources from the list returned by ContactsManager before handing
     * it to the search.
     */
    private List<u> getSearchSources() {
        List<u> enabledSources = ContactsManager.getInstance().getEnabledSources();
        if (mode == 3 && enabledSources != null) {
            enabledSources.remove(u.ENTERPRISE_COMMON);
            enabledSources.remove(u.PERSONAL);
            enabledSources.remove(u.GROUP_COMMON);
        }
        return enabledSources;
    }

    /**
     * Only redraws the merged list, so rows pick up presence. The response body is not read here.
     */
    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        Logger2.debug("DirectorySearchView", "onResponse");
        if (activity != null && !activity.isFinishing()) {
            if (concatAdapter != null) {
                concatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSearchResults(ArrayList<ContactInfo> contacts, String query, u sourceId, int totalCount) {
        Logger2.debug("DirectorySearchView", "onSearchUpdated");
        handleSearchUpdate(contacts, query, sourceId, totalCount);
    }

    @Override
    public void onResults(ArrayList<ContactInfo> contacts, List<u> completedSources, String query) {
        Logger2.debug("DirectorySearchView", "onSearchCompleted");
    }

    /**
     * Runs at most once per query, since both mark source 3. Once a directory update was accepted,
     * it only ends the pending page request. It empties the directory section. When both sections are empty,
     * listeners get "cleared" for an empty query and "changed" otherwise.
     */
    @Override
    public void onSearchError(SearchError error) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        if (activity == null || TextUtils.isEmpty(query)) {
            return;
        }
        // Reached when a directory update or earlier error for this query was already handled. It
        // only clears the pending page index and hides the paging spinner.
        if (completedSources.contains(3)) {
            contactsStartIndex = 0;
            activity.runOnUiThread(() -> {
                if (contacts != null) {
                    updateLoadMoreFooter(false);
                }
            });
            return;
        }
        // Marks the directory source before queuing, so later errors for this query take the
        // branch above.
        completedSources.add(3);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contacts == null) {
                    return;
                }
                contacts.clear();
                updateLoadMoreFooter(false);
                contactsAdapter.notifyDataSetChanged();
                updateContactsHeader();
                if (contacts.size() == 0 && quickContacts.size() == 0) {
                    if (TextUtils.isEmpty(query)) {
                        quickContacts.clear();
                        updateQuickHeader();
                        if (callback != null) {
                            callback.onResultsCleared();
                        }
                    } else {
                        if (callback != null) {
                            callback.onResultsChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks for the next directory page when a valid query has fewer loaded than total matches. The
     * footer spinner shows until handleSearchUpdate applies the page.
     */
    public void loadMoreContacts() {
        if (TextUtils.isEmpty(query) || query.length() < IrisUtils.getMinSize()) {
            return;
        }

        // A request for exactly this start index is already pending.
        if (contactsStartIndex == loadedCount + 1) {
            return;
        }

        // Example: 50 loaded of 120 requests start index 51. When loaded equals total, or nothing
        // is loaded yet, nothing is sent.
        if (this.loadedCount > 0 && loadedCount < totalCount) {
            contactsStartIndex = loadedCount + 1;
            updateLoadMoreFooter(true);
            Logger2.debug("DirectorySearchView", "Load more contacts, StartIndex = " + contactsStartIndex);
            ContactsManager.getInstance().startSearch(1, query, getSearchSources(), this, false, contactsStartIndex);
        }
    }

    @Override
    public void onQuickSearchUpdated(ArrayList<ContactInfo> contacts, String query) {
        if (activity == null || !query.equalsIgnoreCase(this.query)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (completedSources.contains(1))
                    return;
                completedSources.add(1);
                if (!completedSources.contains(2)) {
                    quickContacts.clear();
                }

                // Mode 1 forwards the unfiltered batch to the callback in addition to showing it.
                if (mode == 1) {
                    if (callback != null) {
                        callback.onQuickResults(contacts);
                    }
                }
                if (mode == 3) {
                    ArrayList<ContactInfo> appContactList = new ArrayList<ContactInfo>();
                    if (contacts != null && contacts.size() > 0) {
                        for (ContactInfo cit : contacts) {
                            if (IrisUtils.isScfEnabled()) {
                                UCaaSSubscriberEntity entity = IrisUtils.findContact(cit.getUserId(), cit.getImpId());
                                if (entity == null || TextUtils.isEmpty(entity.getEmail()) && TextUtils.isEmpty(entity.getUcaasId())) {
                                    continue;
                                }
                            }
                            if (!TextUtils.isEmpty(cit.getImpId())) {
                                appContactList.add(cit);
                            }
                        }
                    }
                    quickContacts.addAll(appContactList);
                } else if (contacts != null) {
                    quickContacts.addAll(contacts);
                }
                // Covers device rows as well. presenceRequested keeps repeats from being fetched
                // again.
                requestPresence(quickContacts);
                updateQuickHeader();
                quickAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<ContactInfo> getContacts() {
        return contacts;
    }

    /**
     * Requires both click listeners to be set first. It creates the two adapters, the header,
     * no-match and footer views, and adds them to the merged adapter in section order, all hidden
     * to start.
     */
    public void attach(Fragment fragment, View view) {
        if (!clickListenerSet || !itemClickListenerSet) {
            throw new IllegalStateException("Set the click listener and onItemClickListener");
        }
        this.fragment = fragment;
        activity = fragment.getActivity();
        contactsAdapter = new DirectoryContactsAdapter(context, contacts, clickListener, touchListener, this);
        contactsAdapter.setMode(mode);
        contactsAdapter.setSourceType(2);
        quickAdapter = new DirectoryContactsAdapter(context, quickContacts, clickListener, touchListener, this);
        quickAdapter.setMode(mode);
        quickAdapter.setSourceType(1);
        concatAdapter = new MergeAdapter();

        directoryHeaderView = createHeaderView(R.string.directory);
        quickResultsHeaderView = createHeaderView(R.string.quick_results);
        quickNoMatchesView = createNoMatchesView();
        contactsNoMatchesView = createNoMatchesView();
        footerView = createNoMatchesView();
        // The footer shows only its spinner and never the "no matches" text.
        setSectionVisibility(footerView, false, true);

        contactsNoMatchesView.setVisibility(View.GONE);
        quickNoMatchesView.setVisibility(View.GONE);
        directoryHeaderView.setVisibility(View.GONE);
        quickResultsHeaderView.setVisibility(View.GONE);

        concatAdapter.addView(quickResultsHeaderView);
        concatAdapter.addView(quickNoMatchesView);
        concatAdapter.addAdapter(quickAdapter);

        concatAdapter.addView(directoryHeaderView);
        concatAdapter.addView(contactsNoMatchesView);
        concatAdapter.addAdapter(contactsAdapter);

        concatAdapter.addView(footerView);
        updateLoadMoreFooter(false);
        // Only MultiAutoCompleteTextView and ListView hosts receive the adapter here. The ListView
        // also gets an empty footer view and the item click listener.
        if (this.view instanceof MultiAutoCompleteTextView) {
            ((MultiAutoCompleteTextView) this.view).setAdapter(concatAdapter);
        } else if (this.view instanceof ListView) {
            ((ListView) this.view).setAdapter(concatAdapter);
            ((ListView) this.view).addFooterView(new View(activity));
            ((ListView) this.view).setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Stores the normalised query at once, then debounces the search according to the raw query
     * length: 2 characters waits 2000 ms, 3 waits 1000 ms, more waits 500 ms, and anything else
     * waits 0 ms. When the directory section is empty the wait becomes 100 ms instead, so typing
     * "smit" over shown results waits 500 ms.
     */
    public void onQueryChanged(final String query, final int flags) {
        this.query = (TextUtils.isEmpty(query) || query.length() < IrisUtils.getMinSize()) ? "" : query.trim();
        ContactsManager.getInstance().refreshDirectory();
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
        long delay = 0;

        if (query.length() == 2) {
            delay = 2000;
        } else if (query.length() == 3) {
            delay = 1000;
        } else if (query.length() > 3) {
            delay = 500;
        }
        if (contacts == null || contacts.size() == 0) {
            delay = 100;
        }
        // Captures the raw query. performSearch trims it for the directory search.
        searchRunnable = () -> performSearch(query, flags);
        handler.postDelayed(searchRunnable, delay);

    }

    /**
     * Cancels the device loader, the pending search and the presence lookups, then nulls shared
     * state. Later callbacks stop at their null checks on fragment, activity or completedSources.
     * It dereferences fragment, so attach must have run first.
     */
    public void release() {
        ContactsManager.getInstance().refreshDirectory();
        if (fragment.getLoaderManager() != null) {
            Loader loader = fragment.getLoaderManager().getLoader(9003);
            if (loader != null) {
                loader.cancelLoad();
            }
        }
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        view = null;
        contactsAdapter = null;
        quickAdapter = null;
        contacts = null;
        quickContacts = null;
        completedSources = null;
        concatAdapter = null;
        directoryHeaderView = null;
        quickResultsHeaderView = null;
        contactsNoMatchesView = null;
        quickNoMatchesView = null;
        context = null;
        activity = null;
        query = null;
        fragment = null;
    }

    /**
     * Always makes the row itself visible and toggles only its header text and spinner. A child
     * missing from the layout is skipped.
     */
    public void setSectionVisibility(View headerView, boolean headerVisibility, boolean progressBarVisibility) {
        headerView.setVisibility(View.VISIBLE);
        View header = headerView.findViewById(R.id.directory_header);
        View progressBar = headerView.findViewById(R.id.progressBar);
        if (header != null) {
            header.setVisibility(headerVisibility ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(progressBarVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * attach requires this flag.
     */
    public void setOnClickListener(View.OnClickListener internalClickListener) {
        clickListenerSet = true;
        clickListener = internalClickListener;
    }

    /**
     * attach requires this flag too, even for hosts that are not a ListView.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        itemClickListenerSet = true;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Optional. A null listener is passed straight to the adapters.
     */
    public void setOnTouchListener(View.OnTouchListener internalTouchListener) {
        touchListener = internalTouchListener;
    }

    /**
     * Only logs. The failed IDs stay in presenceRequested, so they are not requested again.
     */
    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        Logger2.e("DirectorySearchView", "onFailure ", t);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String query = null;
        if (args != null) {
            query = args.getString("searchQuery");
        }
        Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query));
        if (query != null) {
            requestedUri = contactUri.toString();
        }
        return new CursorLoader(context, contactUri, contactProjection, null, null, null);
    }

    /**
     * Ignores delivery after release, a second delivery for the same query, and a cursor from an
     * older URI. It builds one ContactProfile per contact id, from the first row whose
     * separator-stripped number is numeric, so a contact with two numbers yields one row. Quick
     * rows are replaced only when the quick search has not delivered yet.
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        if (completedSources == null) {
            return;
        }
        if (completedSources.contains(2))
            return;

        if (requestedUri != null && loader != null && loader instanceof CursorLoader) {
            Uri uri = ((CursorLoader) loader).getUri();
            if (uri != null && !requestedUri.equalsIgnoreCase(uri.toString())) {
                return;
            }
        }

        // Marked before reading, so a reload of the same URI cannot add the rows twice.
        completedSources.add(2);

        ArrayList<ContactInfo> contactInfoArrayList = new ArrayList<ContactInfo>();
        Hashtable<String, ContactInfo> contactTable = new Hashtable<String, ContactInfo>();
        if (cursor != null && !cursor.isClosed()) {
            try {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    number = PhoneNumberUtils.stripSeparators(number);
                    if (IrisUtils.isNumeric(number) && contactTable.get(contactId) == null) {
                        ContactProfile contactInfo = new ContactProfile();
                        contactInfo.setContactId(contactId);
                        contactInfo.setDisplayName(name);
                        contactInfo.setContactType(2);
                        contactInfo.setPhotoUri(getPhotoUri(cursor));
                        contactInfoArrayList.add(contactInfo);
                        contactTable.put(contactId, contactInfo);
                    }
                }
                if (!completedSources.contains(1)) {
                    quickContacts.clear();
                }
                quickContacts.addAll(contactInfoArrayList);
                updateQuickHeader();
                quickAdapter.notifyDataSetChanged();
                if (callback != null) {
                    callback.onResultsChanged();
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Can be set at any time, since every call site checks for null.
     */
    public void setCallback(ContactDirectoryListener callback) {
        this.callback = callback;
    }
}
