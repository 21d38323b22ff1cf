/*
 * Turns caller lookups from the calling module into contact searches and reports the first match's
 * name, organization and title back through the listener. Each lookup creates a
 * ContactSearchRequest and stores it in a static map keyed by number, where other code can fetch
 * it with lookupFor or fromSearchString while the search runs. The map is shared by all instances
 * and guarded by synchronizing on it. Each request keeps, under its own lock, bit flags for the
 * steps taken and the set of directory sources still awaited.
 */
package app.call.callbacks;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.xsilibrary.core.u;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.logging.Logger2;
import app.util.CallUtils;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;
import client.android.common.features.conversation.CallerInfoLookup;

/**
 * Caller lookup handed to the calling module: each lookup becomes a {@link ContactSearchRequest}
 * registered under its number until {@link #release(String)}, and is resolved by
 * {@link CallingModuleManager#lookupContact}.
 */
public class CallLookupQuery implements CallerInfoLookup {

    private static final String TAG = Logger2.tagFor(CallLookupQuery.class);

    /**
     * One request per number; a second lookup for the same number replaces the first.
     */
    private static final Map<String, ContactSearchRequest> REQUESTS = new HashMap<>();

    public CallLookupQuery() {
    }

    /**
     * Registers a request for the number; contactIds are the user ids to try for an enterprise
     * lookup, displayName is reported when nothing is found.
     */
    public static ContactSearchRequest fromNumber(String number, String[] contactIds, String displayName) {
        ContactSearchRequest request = new ContactSearchRequest(number, contactIds, displayName);
        synchronized (REQUESTS) {
            REQUESTS.put(number, request);
        }
        return request;
    }

    /**
     * A request for an earlier search string; the registered one when there is one.
     */
    public static ContactSearchRequest fromSearchString(String searchString) {
        ContactSearchRequest request = lookupFor(searchString);
        // An unregistered string gets a fresh request that is not put into the map, so release has
        // nothing to remove for it.
        return request != null ? request : new ContactSearchRequest(searchString, null, null);
    }

    public static ContactSearchRequest lookupFor(String number) {
        // Without this guard a null number would return whatever the HashMap stores under the null
        // key.
        if (number == null) {
            return null;
        }
        synchronized (REQUESTS) {
            return REQUESTS.get(number);
        }
    }

    public static void release(String number) {
        synchronized (REQUESTS) {
            REQUESTS.remove(number);
        }
    }

    public static void releaseAll() {
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }

    @Override
    public void lookup(final String number, final String displayName, String[] alternativeNumbers,
                       final CallInfoUpdateListener listener) {
        // An empty number or an absent manager ends the lookup without calling the listener at
        // all.
        if (TextUtils.isEmpty(number) || CallingModuleManager.getInstance() == null) {
            return;
        }
        Logger2.debug(TAG, "lookup " + number);
        // The alternative numbers become the request's search params, the user ids tried for the
        // enterprise lookup.
        ContactSearchRequest request = fromNumber(number, alternativeNumbers, displayName);
        CallingModuleManager.getInstance().lookupContact(request, new ContactsCallback() {
            @Override
            public void onSearchResults(ArrayList<ContactInfo> contacts, String query, u source, int total) {
            }

            @Override
            public void onResults(ArrayList<ContactInfo> contacts, List<u> sources, String query) {
                if (contacts == null || contacts.isEmpty() || listener == null) {
                    return;
                }
                // Only the first contact is reported; the rest are dropped.
                ContactInfo info = contacts.get(0);
                String name = CallUtils.getDisplayName(info);
                // An empty name from the match falls back to the display name the call came with.
                listener.onCallInfoUpdated(TextUtils.isEmpty(name) ? displayName : name,
                        info.getOrganization(), info.getTitle());
            }

            @Override
            public void onSearchError(SearchError error) {
                // Failures are only logged; the listener is not told.
                Logger2.debug(TAG, "lookup failed for " + number);
            }
        }, true);
    }

    /**
     * One caller lookup: the number, what to fall back to, the steps already taken (states) and
     * the directory sources whose answers are still awaited.
     */
    public static class ContactSearchRequest {
        /**
         * Each flag is a single bit, so several can be combined in states.
         */
        public static final int HUNT_GROUP = 1;
        public static final int LOCAL_CACHE = 1 << 1;
        public static final int NATIVE_BOOK = 1 << 2;
        public static final int CALL_OBJECT = 1 << 3;
        public static final int ANONYMOUS = 1 << 4;
        public static final int ENTERPRISE_SEARCH = 1 << 5;
        public static final int ENTERPRISE_RESULTS = 1 << 6;

        private final String number;
        private final String[] searchParams;
        private final String fallbackName;
        private final Set<u> pendingSources = new HashSet<>();
        private int states;
        private int count;
        private boolean sourcesSet;

        ContactSearchRequest(String number, String[] searchParams, String fallbackName) {
            this.number = number;
            this.searchParams = searchParams;
            this.fallbackName = fallbackName;
        }

        public String getNumber() {
            return number;
        }

        public String[] getSearchParams() {
            return searchParams;
        }

        public String getFallbackName() {
            return fallbackName;
        }

        /**
         * The OR keeps earlier steps; no method clears a state.
         */
        public synchronized void addState(int state) {
            states |= state;
        }

        public synchronized boolean hasState(int state) {
            // With a combined mask, every bit must be set. After addState(LOCAL_CACHE),
            // hasState(LOCAL_CACHE | NATIVE_BOOK) computes (2 & 6) == 6, which is false.
            return (states & state) == state;
        }

        public synchronized void setSources(List<u> sources) {
            // Replaces any earlier pending set rather than adding to it.
            pendingSources.clear();
            if (sources != null) {
                pendingSources.addAll(sources);
            }
            sourcesSet = true;
        }

        /**
         * Marks the given sources as answered; true when one of them was still awaited.
         */
        public synchronized boolean mergeResults(List<u> completed) {
            boolean merged = false;
            if (completed != null) {
                // Iterates over a copy of the list, so a caller changing its list meanwhile does
                // not break the loop; sources that are not pending are skipped.
                for (u source : new ArrayList<>(completed)) {
                    merged |= pendingSources.remove(source);
                }
            }
            return merged;
        }

        public synchronized boolean isDone() {
            // Not done until setSources has run, even with nothing pending; after setSources(null)
            // or with an empty list it is done at once.
            return sourcesSet && pendingSources.isEmpty();
        }

        public synchronized int getCount() {
            return count;
        }

        public synchronized void setCount(int count) {
            this.count = count;
        }
    }
}
