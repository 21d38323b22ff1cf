/*
 * Refreshes the locally saved directory contacts for the home screen once a configurable number of
 * seconds has passed since the last sync. refreshContacts checks the activity's sync state and the
 * last sync time, then fetchDirectoryContacts starts search session 3 with query "*" over the
 * enabled sources. ContactsManager then calls back into this class: onSearchResults buffers each
 * page into enterprise or other lists, capped by contactCacheLimit, and requests the next page.
 * flushContacts merges, sorts and saves the buffered contacts, resets the sync state to 0 and
 * stores the sync time through PreferenceUtil.
 */
package org.belrito.iris.util;

import android.os.Build;
import android.text.TextUtils;

import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;
import app.xsi.error.SearchError;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.u;
import com.swisscom.businesstelephony.android.R;

import app.xsi.contacts.ContactsCallback;
import app.actions.XsiSessionManager;
import app.actions.ContactsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.belrito.iris.activity.HomeScreenActivity;

public class SavedContactsSync implements ContactsCallback {

    /**
     * Maximum number of contacts buffered per list. It comes from a resource value and can be
     * overridden by the config bean.
     */
    public int contactCacheLimit;
    /**
     * Seconds between refreshes. refreshContacts converts it to milliseconds.
     */
    public long contactCacheInterval;
    private HomeScreenActivity homeActivity;
    /**
     * Sources to search. refreshContacts sets it before fetchDirectoryContacts, which needs it
     * non-null; it is nulled after an error or when no sources exist.
     */
    private List<u> directories;
    private ContactsManager.SearchSession searchSession;
    /**
     * Buffers filled page by page and emptied by flushContacts. The enterprise list receives the
     * other list's contents before saving.
     */
    private ArrayList<ContactInfo> pendingEnterpriseContacts = new ArrayList<>();
    private ArrayList<ContactInfo> pendingOtherContacts = new ArrayList<>();


    public SavedContactsSync(HomeScreenActivity homeScreenActivity) {
        homeActivity = homeScreenActivity;
        contactCacheLimit = homeScreenActivity.getResources().getInteger(R.integer.savedContactCachelimit);
        contactCacheInterval = homeScreenActivity.getResources().getInteger(R.integer.savedContactCacheInterval);
        ConfigDetailsBean bean = IrisUtils.getConfigBean();
        if (bean != null) {
            try {
                if (!TextUtils.isEmpty(bean.getSavedContactCachedLimit())) {
                    // Config values override the resource defaults. A parse failure is logged, and
                    // any value already parsed is kept; for example, a valid limit with a bad
                    // interval keeps the new limit and the default interval.
                    contactCacheLimit = Integer.parseInt(bean.getSavedContactCachedLimit());
                }
                if (!TextUtils.isEmpty(bean.getSavedContactCacheInterval())) {
                    contactCacheInterval = Long.parseLong(bean.getSavedContactCacheInterval());
                }
            } catch (Exception e) {
                Logger2.e("SyncDirectorySavedContacts", "Error while parse", e);
            }
        }
        Logger2.debug("SyncDirectorySavedContacts", "Cache contact limit " + contactCacheLimit);
        Logger2.debug("SyncDirectorySavedContacts", "Cache contact interval " + contactCacheInterval);
    }

    /**
     * Returns at most contactCacheLimit minus pendingSize items from the page. For example, with a
     * limit of 100, 80 pending and a page of 30, it keeps 30 - (110 - 100) = 20. Callers invoke it
     * only when pendingSize is at most the limit.
     */
    private List<ContactInfo> limitContacts(ArrayList<ContactInfo> result, int pendingSize) {
        ArrayList<ContactInfo> limitResults = new ArrayList<>();
        if (pendingSize + result.size() > contactCacheLimit) {
            int possibleLenghth = result.size() - (pendingSize + result.size() - contactCacheLimit);
            // Streams need API 24 (N), so older devices copy items one by one until the allowed
            // count is reached.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (ContactInfo contact : result) {
                    limitResults.add(contact);
                    if (limitResults.size() >= possibleLenghth) {
                        return limitResults;
                    }
                }
            } else {
                return result.stream().limit(possibleLenghth).collect(Collectors.toList());
            }
        } else {
            limitResults.addAll(result);
        }
        return limitResults;
    }

    public void onResultsReceived(ArrayList<ContactInfo> arrayList, String s) {
        // Do nothing
    }

    @Override
    public synchronized void onResults(ArrayList<ContactInfo> list, List<u> list1, String s) {
        Logger2.debug("SyncDirectorySavedContacts", "onSearchCompleted " + s);
        if (homeActivity == null || homeActivity.isFinishing() || homeActivity.isActivityDestroyed()) {
            return;
        }
        if (!searchSession.hasMore()) {
            flushContacts();
        }
    }

    @Override
    public void onSearchError(SearchError error) {
        Logger2.debug("SyncDirectorySavedContacts", "onSearchFailed");
        if (homeActivity == null || homeActivity.isFinishing() || homeActivity.isActivityDestroyed()) {
            return;
        }
        // After a failure, the sync is marked idle and timestamped, so refreshContacts waits a
        // full interval before retrying. Contacts already buffered are still saved.
        homeActivity.setContactSyncState(0);
        Logger2.debug("SyncDirectorySavedContacts", "Set Contact sync state to none");
        PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
        flushContacts();
        directories = null;
    }

    /**
     * Other-directory contacts are appended after enterprise ones, and the combined list is sorted
     * and saved through a copy. The sync time is stored even when nothing was saved, which also
     * delays the next refresh.
     */
    private void flushContacts() {
        homeActivity.setContactSyncState(0);
        Logger2.debug("SyncDirectorySavedContacts", "Set Contact sync state to none");

        Logger2.debug("SyncDirectorySavedContacts", "Other enterprise contact " + pendingOtherContacts.size());
        if (pendingOtherContacts.size() > 0) {
            pendingEnterpriseContacts.addAll(pendingOtherContacts);
        }
        if (pendingEnterpriseContacts.size() > 0) {
            Logger2.debug("SyncDirectorySavedContacts", "Search completed add to database " + pendingEnterpriseContacts.size());
            final ArrayList<ContactInfo> contacts = new ArrayList<>(pendingEnterpriseContacts);
            ContactsManager.getInstance().sortContactInfos(contacts);
            ContactsManager.getInstance().saveContactInfos(contacts);
            pendingEnterpriseContacts.clear();
            pendingOtherContacts.clear();
            contacts.clear();
        }
        PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
    }

    @Override
    public void onSearchResults(ArrayList<ContactInfo> result, String s, u directoryType, int i) {
        Logger2.debug("SyncDirectorySavedContacts", "onSearchUpdated " + s);
        Logger2.debug("SyncDirectorySavedContacts", "total available records in current type : " + searchSession.getTotalCount() +
                " Fetched :" + searchSession.getFetchedCount());
        if (homeActivity == null || homeActivity.isFinishing() || homeActivity.isActivityDestroyed() || result == null) {
            Logger2.debug("SyncDirectorySavedContacts", "Returning");
            return;
        }
        Logger2.debug("SyncDirectorySavedContacts", "Search result size :  " + result.size());
        // An enterprise page goes to the enterprise buffer while that buffer is within the limit.
        // Every other page, including an enterprise page that arrives once the enterprise buffer
        // is over the limit, goes to the other buffer, which is only filled while it is within its
        // own limit.
        if (u.ENTERPRISE.equals(directoryType) && pendingEnterpriseContacts.size() <= contactCacheLimit) {
            List<ContactInfo> enterpriseContacts = limitContacts(result, pendingEnterpriseContacts.size());
            if (enterpriseContacts != null && enterpriseContacts.size() > 0) {
                pendingEnterpriseContacts.addAll(enterpriseContacts);
            }
        } else {
            if (pendingOtherContacts.size() <= contactCacheLimit) {
                List<ContactInfo> otherContacts = limitContacts(result, pendingOtherContacts.size());
                if (otherContacts != null && otherContacts.size() > 0) {
                    pendingOtherContacts.addAll(otherContacts);
                }
            }
        }
        // Flushes here only when the fetched count has reached the limit and no pages remain;
        // otherwise it pages on while more are available. When no pages remain below the limit,
        // neither branch runs here, and onResults is the other place that flushes once hasMore is
        // false.
        if (searchSession.getFetchedCount() >= contactCacheLimit && !searchSession.hasMore()) {
            flushContacts();
        } else if (searchSession.hasMore()) {
            searchSession.fetchNext();
        }

    }

    /**
     * State 1 means a sync is running, so a second call returns at once. For example, with an
     * interval of 3600 the refresh runs once more than 3,600,000 ms have passed, or when no sync
     * time is stored (0).
     */
    public void refreshContacts() {
        // State 1: contact sync in progress
        if (homeActivity.getContactSyncState() == 1) {
            Logger2.debug("SyncDirectorySavedContacts", "Contact sync in progress");
            return;
        }
        long lastEnterpriseSyncTime = PreferenceUtil.getEnterpriseContactSyncTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastEnterpriseSyncTime;
        long refreshSeconds = contactCacheInterval * 1000;
        if (elapsedTime > refreshSeconds || lastEnterpriseSyncTime == 0) {
            Logger2.debug("SyncDirectorySavedContacts", "Delete and re-fetch cache contacts");
            pendingEnterpriseContacts.clear();
            pendingOtherContacts.clear();
            directories = ContactsManager.getInstance().getEnabledSources();
            Logger2.debug("SyncDirectorySavedContacts", "subdirectory types :: " + directories.size());
            fetchDirectoryContacts();
            // Called right after the search is started in fetchDirectoryContacts, and only when
            // the refresh actually runs.
            ContactsManager.getInstance().flushDatabase();
        }
    }

    public void fetchDirectoryContacts() {
        // Without XSI credentials nothing starts, and the sync state is left as it was.
        if (XsiSessionManager.getInstance().getCredentials() == null) {
            return;
        }
        if (directories.size() > 0) {
            homeActivity.setContactSyncState(1);
            Logger2.debug("SyncDirectorySavedContacts", "Set Contact sync state to progress");
            Logger2.debug("SyncDirectorySavedContacts", "Get directory contacts for all directory type ");
            ContactsManager.getInstance()
                    .startSearch(3, "*", directories, this, false, 0);
            // The session is fetched and cleared right after startSearch, because the result
            // callbacks read searchSession to page through the results.
            searchSession = ContactsManager.getInstance().getSearchSession(3);
            searchSession.clearResults();
        } else {
            directories = null;
            homeActivity.setContactSyncState(0);
            Logger2.debug("SyncDirectorySavedContacts", "Set Contact sync state to none");
        }
    }
}
