/*
 * Keeps the app's contact book in memory and answers lookups by number, user id, chat id and name.
 * Contacts live in two maps. contacts is keyed by keyOf and keeps insertion order; keyedContacts
 * is keyed by whatever number or id a caller mapped. findContact checks keyedContacts, then
 * contacts, then scans the stored values. Directory searches go through numbered SearchSession
 * objects, which call searchContacts, collect the pages and pass them on to the caller's callback.
 * saveContactStorage merges stored contacts from the server document, prunes the ones the new
 * document dropped and writes the rest to the database.
 */
package app.actions;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.u;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.call.callbacks.CallLookupQuery.ContactSearchRequest;
import app.core.services.listeners.SearchListener;
import app.http.CallStateListener;
import app.http.HttpManager;
import app.logging.Logger2;
import app.util.CallUtils;
import app.util.NumberUtils;
import app.xsi.XsiService;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;

/**
 * The app's contact book: contacts known locally (saved, cached from lookups, chat members,
 * directory hits), the signed-in user's own entry, vCards, favourites, and directory searches
 * run on the telephony server in numbered sessions.
 */
public class ContactsManager {

    private static final String TAG = Logger2.tagFor(ContactsManager.class);

    /** How a voicemail sender is looked up. */
    public enum ContactSource {
        /**
         * lookupContact treats only USER_ID specially, as a direct user lookup; NUMBER and
         * COMBINATION_SEARCH both run a directory search.
         */
        USER_ID,
        NUMBER,
        COMBINATION_SEARCH
    }

    private static ContactsManager instance;

    /** Taken while contact storage is written (ContactStorageUploader). */
    public final Object dbLock = new Object();

    /** The application context (ContactStorageUploader: database, toasts). */
    public final android.content.Context context = org.belrito.iris.util.IrisUtils.getAppContext();

    /** Runs the contact storage toasts on the main thread. */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * The main store, keyed by keyOf. Insertion order decides which contact the linear scans below
     * return first.
     */
    private final Map<String, Contact2> contacts = new LinkedHashMap<>();
    /**
     * An extra index from any key a caller chose, such as a stripped number or a looked-up value,
     * to a contact. findContact checks it first, and its entries need not also be in contacts.
     */
    private final Map<String, Contact2> keyedContacts = new HashMap<>();
    /**
     * Lookup results kept under the value that was looked up; loadContactInfo prefers these to
     * converting a stored Contact2.
     */
    private final Map<String, ContactInfo> contactInfos = new HashMap<>();
    private final Map<String, VCardBean> vCards = new HashMap<>();
    /**
     * The time in milliseconds of the last saveContactTimestamp call, per contact key.
     */
    private final Map<String, Long> timestamps = new HashMap<>();
    /**
     * Synchronized sets, because their getters hand them out live and callers use them without the
     * manager's lock.
     */
    private final Set<String> pendingLookups = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> unresolvedNumbers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Chat ids this manager subscribed to; isPresenceSubscribed reads them.
     */
    private final Set<String> presenceSubscriptions = new HashSet<>();
    private final Map<String, List<GroupEntity>> groups = new HashMap<>();
    /**
     * Sessions by caller-chosen id; they are created on first use and never removed.
     */
    private final Map<Integer, SearchSession> sessions = new HashMap<>();
    /**
     * Directory hits gathered by saveContactInfos, in arrival order and without duplicates.
     * flushDatabase and refreshDirectory empty it.
     */
    private final ArrayList<ContactInfo> cachedDirectory = new ArrayList<>();

    /**
     * Set by callers or by prepareContacts; while it is null, getCurrentUser builds a contact
     * instead.
     */
    private ContactInfo profileContact;
    private Contact2 profileEntity;

    private ContactsManager() {
    }

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    /**
     * Null-safe; keys and number comparisons use numbers with their separators removed.
     */
    private static String strip(String number) {
        return number == null ? null : PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Case-insensitive equality in which null never matches, not even null against null, so two
     * contacts that both lack an id do not count as the same.
     */
    private static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    // ------------------------------------------------------------------ own user

    public synchronized ContactInfo getProfileContact() {
        return profileContact;
    }

    public synchronized void setProfileContact(ContactInfo contact) {
        profileContact = contact;
    }

    public synchronized void setProfileEntity(Contact2 entity) {
        profileEntity = entity;
    }

    /**
     * The signed-in user: the stored profile contact, else one made from the telephony profile.
     */
    public synchronized ContactInfo getCurrentUser() {
        // The built contact is not stored, so every call makes a new one until profileContact is
        // set.
        if (profileContact == null) {
            ContactInfo info = new ContactInfo();
            if (XsiSessionManager.getInstance().getUserProfile() != null) {
                info.setImpId(XsiSessionManager.getInstance().getUserProfile().getImpId());
                info.setNumber(XsiSessionManager.getInstance().getUserProfile().getOwnPhoneNumber());
                info.setExtension(XsiSessionManager.getInstance().getUserProfile().getExtension());
            }
            if (XsiSessionManager.getInstance().getCredentials() != null) {
                info.setUserId(XsiSessionManager.getInstance().getCredentials().getUserName());
            }
            return info;
        }
        return profileContact;
    }

    public ContactInfo getOwnContact() {
        return getCurrentUser();
    }

    /**
     * Compares user id or chat id, ignoring case. When neither pair has both values set, the
     * answer is false.
     */
    public boolean isCurrentUser(ContactInfo contact) {
        ContactInfo me = getCurrentUser();
        if (contact == null || me == null) {
            return false;
        }
        return same(contact.getUserId(), me.getUserId()) || same(contact.getImpId(), me.getImpId());
    }

    public boolean isOwnContact(ContactInfo contact) {
        return isCurrentUser(contact);
    }

    /**
     * Swaps in the stored profile contact only when one is set; every other contact passes through
     * unchanged.
     */
    public ContactInfo resolveSelfContact(ContactInfo contact) {
        return isCurrentUser(contact) && profileContact != null ? profileContact : contact;
    }

    /**
     * Returns the first entry that is not the signed-in user. When every entry is the user, it
     * returns the first one; a null or empty list gives null.
     */
    public ContactInfo findCurrentUserIn(List<ContactInfo> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (ContactInfo info : list) {
            if (!isCurrentUser(info)) {
                return info;
            }
        }
        return list.get(0);
    }

    // ------------------------------------------------------------------ conversions

    public Contact2 createContact(String id) {
        // The id becomes both chat id and user id, so keyOf stores the contact under it as the
        // jid.
        Contact2 contact = new Contact2();
        contact.setJid(id);
        contact.setUserId(id);
        return contact;
    }

    /**
     * The number doubles as display name, so the contact shows something before any lookup fills
     * in a name.
     */
    public Contact2 createContactFromId(String number) {
        Contact2 contact = new Contact2();
        contact.setNumber(number);
        contact.setDisplayName(number);
        return contact;
    }

    public Contact2 createContact(ContactInfo info) {
        return toContact(info);
    }

    /**
     * Copies only the identity, name, number, extension and e-mail fields; toContactInfo copies
     * the same set back, so a round trip keeps exactly these.
     */
    public Contact2 toContact(ContactInfo info) {
        if (info == null) {
            return null;
        }
        Contact2 contact = new Contact2();
        contact.setUserId(info.getUserId());
        contact.setImpId(info.getImpId());
        contact.setJid(info.getJid());
        contact.setFirstName(info.getFirstName());
        contact.setLastName(info.getLastName());
        contact.setDisplayName(info.getDisplayName());
        contact.setNumber(info.getNumber());
        contact.setExtension(info.getExtension());
        contact.setEmail(info.getEmail());
        return contact;
    }

    public ContactInfo toContactInfo(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        ContactInfo info = new ContactInfo();
        info.setUserId(contact.getUserId());
        info.setImpId(contact.getImpId());
        info.setJid(contact.getJid());
        info.setFirstName(contact.getFirstName());
        info.setLastName(contact.getLastName());
        info.setDisplayName(contact.getDisplayName());
        info.setNumber(contact.getNumber());
        info.setExtension(contact.getExtension());
        info.setEmail(contact.getEmail());
        return info;
    }

    /**
     * The profile screen's contact ("contactInfo" of ContactProfileFragment) for a stored contact.
     */
    public org.belrito.iris.datamodel.ContactProfile toContactProfile(Contact2 contact) {
        // Unlike toContactInfo, this also carries the database id and the mobile number.
        if (contact == null) {
            return null;
        }
        org.belrito.iris.datamodel.ContactProfile profile = new org.belrito.iris.datamodel.ContactProfile();
        profile.setId(contact.getId());
        profile.setUserId(contact.getUserId());
        profile.setImpId(contact.getImpId());
        profile.setJid(contact.getJid());
        profile.setFirstName(contact.getFirstName());
        profile.setLastName(contact.getLastName());
        profile.setDisplayName(contact.getDisplayName());
        profile.setNumber(contact.getNumber());
        profile.setExtension(contact.getExtension());
        profile.setMobileNumber(contact.getMobileNumber());
        profile.setEmail(contact.getEmail());
        return profile;
    }

    /**
     * Elements of any other type, and nulls, are skipped rather than raising an error.
     */
    public ArrayList<ContactInfo> toContactInfos(List<?> list) {
        ArrayList<ContactInfo> out = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Contact2) {
                    out.add(toContactInfo((Contact2) o));
                } else if (o instanceof ContactInfo) {
                    out.add((ContactInfo) o);
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ local store

    private static String keyOf(Contact2 contact) {
        // Picks the key by priority: jid, then user id, then the stripped number, then the storage
        // id. For example, a contact with only the number "+41 44 000" is kept under "+4144000". A
        // null key means saveContact does not store the contact.
        if (contact.getJid() != null) {
            return contact.getJid();
        }
        if (contact.getUserId() != null) {
            return contact.getUserId();
        }
        // A stored contact (contact storage) may have no number yet: its storage id keeps it.
        return contact.getNumber() != null ? strip(contact.getNumber()) : contact.getContactId();
    }

    public synchronized void saveContact(Contact2 contact) {
        if (contact == null) {
            return;
        }
        // A contact with an existing key replaces the earlier one but keeps its position in the
        // LinkedHashMap.
        String key = keyOf(contact);
        if (key != null) {
            contacts.put(key, contact);
        }
    }

    public Contact2 saveContact(ContactInfo info) {
        Contact2 contact = toContact(info);
        saveContact(contact);
        return contact;
    }

    /**
     * Sets the contact's own number only when it has none, so the first number stays the main one;
     * every number, stripped, still maps to the contact in keyedContacts.
     */
    public synchronized void addContactNumber(Contact2 contact, String number) {
        if (contact != null && !TextUtils.isEmpty(number)) {
            if (TextUtils.isEmpty(contact.getNumber())) {
                contact.setNumber(number);
            }
            keyedContacts.put(strip(number), contact);
        }
    }

    public synchronized void mapNumberToContact(Contact2 contact, String number) {
        addContactNumber(contact, number);
    }

    /**
     * The key is stored exactly as given, not stripped, so lookups must use the same form.
     */
    public synchronized void cacheContact(Contact2 contact, String key) {
        if (contact != null && key != null) {
            keyedContacts.put(key, contact);
        }
    }

    /**
     * Indexes the contact under the given key and under keyOf, so findContact finds it by either.
     */
    public void cacheContactWithKey(Contact2 contact, String key) {
        cacheContact(contact, key);
        saveContact(contact);
    }

    public synchronized Contact2 getCachedContact(String key) {
        // Runs the full findContact search, including the scan of stored contacts, not just a map
        // read.
        return key == null ? null : findContact(key);
    }

    /**
     * The converted Contact2 goes only into keyedContacts, not into contacts, so findSavedContacts
     * and the scans do not list it.
     */
    public synchronized void cacheContactInfo(ContactInfo info, String key) {
        if (info != null && key != null) {
            contactInfos.put(key, info);
            keyedContacts.put(key, toContact(info));
        }
    }

    /**
     * A cached lookup result comes first; otherwise a found contact is converted. A null id or no
     * match gives null.
     */
    public synchronized ContactInfo loadContactInfo(String id) {
        ContactInfo info = id == null ? null : contactInfos.get(id);
        if (info == null) {
            Contact2 contact = findContact(id);
            info = toContactInfo(contact);
        }
        return info;
    }

    /**
     * A contact without a key gets no timestamp and is not saved.
     */
    public synchronized void saveContactTimestamp(Contact2 contact) {
        if (contact != null && keyOf(contact) != null) {
            timestamps.put(keyOf(contact), System.currentTimeMillis());
            saveContact(contact);
        }
    }

    public void addCiContact(ContactInfo info, String key) {
        Contact2 contact = toContact(info);
        cacheContactWithKey(contact, key);
    }

    /**
     * Works in three steps: an exact key in keyedContacts, an exact key in contacts, then a scan
     * that compares jid, user id and chat address ignoring case, or the stripped number through
     * NumberUtils.isSameNumber. The scan returns the first match in insertion order.
     */
    public synchronized Contact2 findContact(String id) {
        if (id == null) {
            return null;
        }
        Contact2 contact = keyedContacts.get(id);
        if (contact == null) {
            contact = contacts.get(id);
        }
        if (contact == null) {
            String stripped = strip(id);
            for (Contact2 c : contacts.values()) {
                if (same(id, c.getJid()) || same(id, c.getUserId()) || same(id, c.getImpId())
                        || (c.getNumber() != null && NumberUtils.isSameNumber(stripped, strip(c.getNumber())))) {
                    return c;
                }
            }
        }
        return contact;
    }

    public Contact2 getContact(String id) {
        return findContact(id);
    }

    public Contact2 getContactByContactId(String id) {
        return findContact(id);
    }

    public Contact2 findContactById(String id) {
        return findContact(id);
    }

    public Contact2 findContactByJid(String jid) {
        return findContact(jid);
    }

    /**
     * Looks for an exact chat-address match first, so a chat id is not taken by an earlier number
     * or jid match, and only then falls back to findContact.
     */
    public synchronized Contact2 findContactByImpId(String impId) {
        if (impId == null) {
            return null;
        }
        for (Contact2 c : contacts.values()) {
            if (same(impId, c.getImpId())) {
                return c;
            }
        }
        return findContact(impId);
    }

    /**
     * The contact owning a private room id (a room id is "user@domain;...").
     */
    public Contact2 findContactByPrivateId(String roomId) {
        if (roomId == null) {
            return null;
        }
        // For "user@domain;chat7" the owner is "user@domain". An id with no ';', or one that
        // starts with ';', is used whole.
        int index = roomId.indexOf(';');
        String owner = index > 0 ? roomId.substring(0, index) : roomId;
        return findContactByImpId(owner);
    }

    /**
     * Unlike findContact, this returns every match: the keyed entry first, then each stored
     * contact matching any id or the number, without repeats. The number test here uses the id as
     * given, not stripped.
     */
    public synchronized List<Contact2> findContactsById(String id) {
        List<Contact2> out = new ArrayList<>();
        if (id == null) {
            return out;
        }
        Contact2 keyed = keyedContacts.get(id);
        if (keyed != null) {
            out.add(keyed);
        }
        for (Contact2 c : contacts.values()) {
            if (!out.contains(c) && (same(id, c.getUserId()) || same(id, c.getImpId()) || same(id, c.getJid())
                    || (c.getNumber() != null && NumberUtils.isSameNumber(id, strip(c.getNumber()))))) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Stored matches come first in insertion order, then the keyed entry under the stripped number
     * if it is not already listed; a null number skips the keyed lookup.
     */
    public synchronized List<Contact2> findContactsByNumber(String number) {
        List<Contact2> out = new ArrayList<>();
        String stripped = strip(number);
        for (Contact2 c : contacts.values()) {
            if (c.getNumber() != null && NumberUtils.isSameNumber(stripped, strip(c.getNumber()))) {
                out.add(c);
            }
        }
        Contact2 keyed = stripped == null ? null : keyedContacts.get(stripped);
        if (keyed != null && !out.contains(keyed)) {
            out.add(keyed);
        }
        return out;
    }

    /**
     * Matches by prefix: the contact's user id or chat id must start with the address's user part,
     * so "bob" also matches "bobby@domain".
     */
    public synchronized List<Contact2> findContactsByAddress(String address) {
        List<Contact2> out = new ArrayList<>();
        String user = address == null ? null : CallUtils.getUserPart(address);
        if (user == null) {
            return out;
        }
        for (Contact2 c : contacts.values()) {
            if ((c.getUserId() != null && c.getUserId().startsWith(user))
                    || (c.getImpId() != null && c.getImpId().startsWith(user))) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Falls back to the first entry when no name is given or none matches, so a non-empty list
     * always yields a contact.
     */
    public Contact2 findContactByName(List<Contact2> list, String name) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (!TextUtils.isEmpty(name)) {
            for (Contact2 c : list) {
                if (same(name, c.getDisplayName())) {
                    return c;
                }
            }
        }
        return list.get(0);
    }

    public ContactInfo findContactInfoByName(List<ContactInfo> list, String name) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (!TextUtils.isEmpty(name)) {
            for (ContactInfo info : list) {
                if (same(name, info.getDisplayName()) || same(name, CallUtils.getDisplayName(info))) {
                    return info;
                }
            }
        }
        return list.get(0);
    }

    /**
     * Chooses in three passes. First, a result with the same number, an extension equal to the
     * stripped request number, or a user or chat id equal to the request number. Second, a user id
     * found among the request's search parameters. Otherwise, the first result. A null request
     * goes straight to the first result.
     */
    public ContactInfo filterSearchResults(ArrayList<ContactInfo> results, ContactSearchRequest request) {
        if (results == null || results.isEmpty()) {
            return null;
        }
        if (request != null) {
            String number = strip(request.getNumber());
            for (ContactInfo info : results) {
                // The extension must equal the stripped number exactly, so a request for "12 34"
                // matches extension "1234".
                if ((info.getNumber() != null && NumberUtils.isSameNumber(number, strip(info.getNumber())))
                        || (info.getExtension() != null && info.getExtension().equals(number))
                        || same(request.getNumber(), info.getUserId()) || same(request.getNumber(), info.getImpId())) {
                    return info;
                }
            }
            if (request.getSearchParams() != null) {
                List<String> ids = Arrays.asList(request.getSearchParams());
                for (ContactInfo info : results) {
                    if (info.getUserId() != null && ids.contains(info.getUserId())) {
                        return info;
                    }
                }
            }
        }
        return results.get(0);
    }

    /**
     * Clears only the cached directory hits; stored contacts and search sessions stay.
     */
    public void flushDatabase() {
        synchronized (this) {
            cachedDirectory.clear();
        }
    }

    // ------------------------------------------------------------------ lookups in flight

    public Collection<String> getPendingLookups() {
        // Returns the live synchronized set, not a copy, so changes made through it change the
        // manager's state.
        return pendingLookups;
    }

    public void addPendingLookup(String number) {
        if (number != null) {
            pendingLookups.add(number);
        }
    }

    public Collection<String> getUnresolvedNumbers() {
        return unresolvedNumbers;
    }

    public void addUnresolvedNumber(String number) {
        if (number != null) {
            unresolvedNumbers.add(number);
        }
    }

    /**
     * Finds the sender of a voicemail: by user id, by number or by a combined search; the hit is
     * cached under the value looked up.
     */
    public void lookupContact(final String value, ContactSource source, ContactsCallback callback) {
        // An empty value, or one findContact already knows, returns without calling the callback
        // at all.
        if (TextUtils.isEmpty(value) || findContact(value) != null) {
            return;
        }
        XsiSessionManager xsm = XsiSessionManager.getInstance();
        ContactInfo found = null;
        // USER_ID does a single-contact lookup; any other source takes the first directory hit.
        if (source == ContactSource.USER_ID) {
            found = xsm.findContact(value);
        } else {
            ArrayList<ContactInfo> hits = xsm.searchDirectory(value);
            if (hits != null && !hits.isEmpty()) {
                found = hits.get(0);
            }
        }
        // A hit is cached under the looked-up value, so the next findContact(value) returns at
        // once. A miss goes into unresolvedNumbers, which this method does not read.
        if (found != null) {
            cacheContactInfo(found, value);
        } else {
            addUnresolvedNumber(value);
        }
        if (callback != null) {
            ArrayList<ContactInfo> list = new ArrayList<>();
            if (found != null) {
                list.add(found);
            }
            // The callback is called on a hit or a miss; on a miss it gets an empty list together
            // with the enabled directories.
            callback.onResults(list, getEnabledSources(), value);
        }
    }

    // ------------------------------------------------------------------ directory search

    /**
     * The directories searched, as the config's search sources enable them: the enterprise one
     * unless it is switched off, the enterprise common, personal and group common ones when
     * switched on.
     */
    public List<u> getEnabledSources() {
        List<u> sources = new ArrayList<>();
        ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
        // Enterprise is on by default, including when no config is loaded, and off only for the
        // string "false". The other three are on only for "true". Both tests ignore case, so with
        // no config the list is just ENTERPRISE.
        if (config == null || !"false".equalsIgnoreCase(config.getEnterpriseSourceEnabled())) {
            sources.add(u.ENTERPRISE);
        }
        if (config != null && "true".equalsIgnoreCase(config.getEnterpriseCommonSourceEnabled())) {
            sources.add(u.ENTERPRISE_COMMON);
        }
        if (config != null && "true".equalsIgnoreCase(config.getPersonalSourceEnabled())) {
            sources.add(u.PERSONAL);
        }
        if (config != null && "true".equalsIgnoreCase(config.getGroupCommonSourceEnabled())) {
            sources.add(u.GROUP_COMMON);
        }
        return sources;
    }

    public List<u> getDirectoryTypes() {
        return getEnabledSources();
    }

    /**
     * Null when there are no credentials; a new request manager is made on every call.
     */
    private XsiService requestManager() {
        XsiSessionManager xsm = XsiSessionManager.getInstance();
        if (xsm.getCredentials() == null) {
            return null;
        }
        return xsm.createRequestManager(xsm.getCredentials());
    }

    /**
     * Results and errors go to callback; with no credentials it reports a SearchError at once and
     * sends nothing. immediate gives scheduleSearch a delay of 0 instead of 300, and a negative
     * startIndex is sent as 0.
     */
    public void searchContacts(boolean immediate, String query, List<u> sources, ContactsCallback callback,
                               int startIndex, boolean getAll) {
        XsiService service = requestManager();
        if (service == null) {
            if (callback != null) {
                callback.onSearchError(new SearchError("not signed in"));
            }
            return;
        }
        // Copied so that removing ENTERPRISE below leaves the caller's list untouched.
        List<u> types = new ArrayList<>(sources != null ? sources : getEnabledSources());
        // With UCaaS the enterprise directory is searched there (as XsiSessionManager.searchDirectory
        // does), which also stores the subscribers found; the other directories on the telephony server.
        // Both report each page, then the end.
        if (org.belrito.iris.util.IrisUtils.isUcaasEnabled() && types.remove(u.ENTERPRISE)) {
            app.http.UCaaSManager.getInstance().searchUCaaSEnterpriseDirectory(true, Math.max(startIndex, 0), query, null,
                    callback, true, false);
            // When ENTERPRISE was the only source, nothing is left for the telephony server, so no
            // second search is scheduled.
            if (types.isEmpty()) {
                return;
            }
        }
        // a server search, page by page (the service's cached-list search is not used here)
        service.scheduleSearch(query, null, callback, immediate ? 0 : 300,
                types, false, Math.max(startIndex, 0), getAll);
    }

    /**
     * The same id always returns the same session object.
     */
    public synchronized SearchSession getSearchSession(int id) {
        SearchSession session = sessions.get(id);
        if (session == null) {
            session = new SearchSession(id);
            sessions.put(id, session);
        }
        return session;
    }

    /**
     * Without newSearch the earlier results and total stay, so results from the old and new
     * queries pile up in one session.
     */
    public void startSearch(int sessionId, String query, List<u> sources, ContactsCallback callback,
                            boolean newSearch, int startIndex) {
        SearchSession session = getSearchSession(sessionId);
        if (newSearch) {
            session.reset();
        }
        session.start(query, sources, callback, startIndex);
    }

    /**
     * Always starts a fresh search from index 0 over the enabled directories. A SearchListener
     * also gets a local match list from the saved contacts.
     */
    public void search(int sessionId, String query, ContactsCallback callback) {
        startSearch(sessionId, query, getEnabledSources(), callback, true, 0);
        if (callback instanceof SearchListener) {
            // the quick matches of a search view come from the saved contacts
            ((SearchListener) callback).onQuickSearchUpdated(findSavedContacts(query), query);
        }
    }

    public synchronized ArrayList<ContactInfo> findSavedContacts(String text) {
        ArrayList<ContactInfo> out = new ArrayList<>();
        // Matching is a case-insensitive substring test on the trimmed text; blank or null text
        // gives an empty list, not every contact.
        String needle = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
        if (needle.isEmpty()) {
            return out;
        }
        for (Contact2 c : contacts.values()) {
            // Both name orders are tried, so "smith jo" and "jo smith" both match a contact named
            // Jo Smith.
            for (String value : new String[]{c.getFirstName() + " " + c.getLastName(), c.getLastName() + " " + c.getFirstName(),
                    c.getDisplayName(), c.getNumber(), c.getExtension(), c.getEmail()}) {
                if (value != null && value.toLowerCase(java.util.Locale.ROOT).contains(needle)) {
                    out.add(toContactInfo(c));
                    // Stops at the first matching field, so a contact is added only once.
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Only sets each session's flag; answers to requests already sent still arrive and are dropped
     * in the session callbacks.
     */
    public synchronized void cancelSearch() {
        for (SearchSession session : sessions.values()) {
            session.cancel();
        }
    }

    /**
     * Unlike cancelSearch, this also clears each session's results and total and lifts its cancel
     * flag.
     */
    public void refreshDirectory() {
        synchronized (this) {
            cachedDirectory.clear();
            for (SearchSession session : sessions.values()) {
                session.reset();
            }
        }
    }

    public synchronized int getCachedContactCount() {
        return cachedDirectory.size();
    }

    /**
     * Copies from offset to the end; a negative offset starts at 0, and one at or past the end
     * gives an empty list.
     */
    public synchronized ArrayList<ContactInfo> getCachedContacts(int offset) {
        ArrayList<ContactInfo> out = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < cachedDirectory.size(); i++) {
            out.add(cachedDirectory.get(i));
        }
        return out;
    }

    /**
     * Sorts by CallUtils.getDisplayName ignoring case; a null name sorts as "", so unnamed entries
     * come first.
     */
    public void sortContactInfos(List<ContactInfo> list) {
        if (list != null) {
            Collections.sort(list, (a, b) -> {
                String na = CallUtils.getDisplayName(a);
                String nb = CallUtils.getDisplayName(b);
                return (na == null ? "" : na).compareToIgnoreCase(nb == null ? "" : nb);
            });
        }
    }

    /**
     * Each hit is appended to the directory cache once, by equals, and saved to the store, where
     * it replaces any contact with the same key.
     */
    public synchronized void saveContactInfos(List<ContactInfo> list) {
        if (list == null) {
            return;
        }
        for (ContactInfo info : list) {
            if (!cachedDirectory.contains(info)) {
                cachedDirectory.add(info);
            }
            saveContact(info);
        }
    }

    /**
     * Marks the user's own entry among search results (it is shown apart).
     */
    public void prepareContacts(List<ContactInfo> list) {
        if (list == null) {
            return;
        }
        // When several entries are the signed-in user, the last one becomes profileContact.
        for (ContactInfo info : list) {
            if (isCurrentUser(info)) {
                setProfileContact(info);
            }
        }
    }

    /**
     * Paging against a fixed total: the next offset equals the count loaded, and hasMore stays
     * true while that count is below the total.
     */
    public static class SearchProgress {
        private final int total;
        private int offset;

        public SearchProgress(int total) {
            this.total = total;
        }

        public int getNextOffset() {
            return offset;
        }

        public boolean hasMore() {
            return offset < total;
        }

        public int getLoadedCount() {
            return offset;
        }

        public void setLoadedCount(int count) {
            offset = count;
        }
    }

    /**
     * One numbered search: its query, the results fetched so far and the total the server
     * reports; results arrive page by page.
     */
    public class SearchSession implements ContactsCallback {
        private final int id;
        private final ArrayList<ContactInfo> results = new ArrayList<>();
        private String query;
        private List<u> sources;
        private ContactsCallback callback;
        /**
         * The largest total any page has reported; it only grows until reset.
         */
        private int totalCount;
        /**
         * Set by cancel; answers that arrive while it is set are dropped. start and reset clear
         * it.
         */
        private boolean cancelled;

        SearchSession(int id) {
            this.id = id;
        }

        /**
         * Passes this session as the callback, so every page goes through onSearchResults or
         * onResults before it reaches the caller's callback. The first request is sent while the
         * session lock is held.
         */
        synchronized void start(String query, List<u> sources, ContactsCallback callback, int startIndex) {
            this.query = query;
            this.sources = sources;
            this.callback = callback;
            this.cancelled = false;
            searchContacts(true, query, sources, this, startIndex, false);
        }

        synchronized void cancel() {
            cancelled = true;
        }

        public synchronized void reset() {
            results.clear();
            totalCount = 0;
            cancelled = false;
        }

        public synchronized void clearResults() {
            results.clear();
        }

        public synchronized int getFetchedCount() {
            return results.size();
        }

        public synchronized int getTotalCount() {
            return totalCount;
        }

        /**
         * A session that has never had a total has 0, so hasMore is false until a page reports
         * one.
         */
        public synchronized boolean hasMore() {
            return results.size() < totalCount;
        }

        public void fetchNext() {
            String q;
            List<u> s;
            int from;
            synchronized (this) {
                // With no query yet, or with all reported records fetched, no request is sent.
                if (query == null || !hasMore()) {
                    return;
                }
                q = query;
                s = sources;
                // the server counts records from 1
                from = results.size() + 1;
            }
            // The query is copied under the lock and sent outside it. For example, with 50 results
            // held and a total of 120, the request starts at record 51.
            searchContacts(true, q, s, this, from, false);
        }

        /**
         * Keeps only results it does not already hold (by equals) and the larger of the old and
         * reported totals. The page is then forwarded outside the lock exactly as received,
         * repeats included.
         */
        @Override
        public void onSearchResults(ArrayList<ContactInfo> contacts, String q, u source, int total) {
            ContactsCallback cb;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                if (contacts != null) {
                    for (ContactInfo info : contacts) {
                        if (!results.contains(info)) {
                            results.add(info);
                        }
                    }
                }
                totalCount = Math.max(totalCount, total);
                cb = callback;
            }
            if (cb != null) {
                cb.onSearchResults(contacts, q, source, total);
            }
        }

        /**
         * The final call carries no total, so totalCount is raised to at least the number of
         * results held; a larger earlier total is kept.
         */
        @Override
        public void onResults(ArrayList<ContactInfo> contacts, List<u> doneSources, String q) {
            ContactsCallback cb;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                if (contacts != null) {
                    for (ContactInfo info : contacts) {
                        if (!results.contains(info)) {
                            results.add(info);
                        }
                    }
                }
                totalCount = Math.max(totalCount, results.size());
                cb = callback;
            }
            if (cb != null) {
                cb.onResults(contacts, doneSources, q);
            }
        }

        /**
         * Forwards the error unless the session was cancelled; the results and total stay as they
         * were.
         */
        @Override
        public void onSearchError(SearchError error) {
            ContactsCallback cb;
            synchronized (this) {
                cb = cancelled ? null : callback;
            }
            if (cb != null) {
                cb.onSearchError(error);
            }
        }
    }

    // ------------------------------------------------------------------ enterprise sync

    public synchronized void beginEnterpriseSync() {
    }

    public synchronized void endEnterpriseSync() {
    }

    public synchronized void onContactStorageSynced() {
        Logger2.debug(TAG, "contact storage synced, " + contacts.size() + " contacts");
    }

    /**
     * Exceptions from ContactStorage.parse reach the caller.
     */
    public org.belrito.iris.datamodel.db.ContactStorage parseContactStorage(String xml) throws Exception {
        return org.belrito.iris.datamodel.db.ContactStorage.parse(xml);
    }

    /**
     * Keeps the document for later edits (ContactStorageUploader) and stores its contacts with
     * their numbers.
     */
    public void saveContactStorage(org.belrito.iris.datamodel.db.ContactStorage storage) {
        if (storage == null) {
            return;
        }
        // Stored contacts that the previous document held and the new one no longer holds go.
        Set<String> dropped = new HashSet<>();
        // The previously saved document supplies the storage ids that existed before; if it cannot
        // be parsed, nothing is pruned this time.
        byte[] previous = org.belrito.iris.util.IrisUtils.loadContactStorage();
        if (previous != null) {
            try {
                for (Contact2 contact : parseContactStorage(new String(previous, java.nio.charset.StandardCharsets.UTF_8)).getContacts()) {
                    dropped.add(contact.getContactId());
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Could not read the previous contact storage: " + e.getMessage());
            }
        }
        // The new document replaces the saved one; the old bytes were already read above.
        org.belrito.iris.util.IrisUtils.saveContactStorage(
                storage.getXml().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        List<Contact2> stored = storage.getContacts();
        // HttpManager.fetchContacts, run next, reads the stored contacts' chat addresses from the database.
        org.belrito.iris.datamodel.db.DatabaseManager database = ((org.belrito.iris.app.IrisApp) org.belrito.iris.util.IrisUtils
                .getAppContext().getApplicationContext()).getDatabaseManager();
        // Ids still present leave the drop set. For example, old ids {a,b,c} and new ids {b,c,d}
        // leave {a} to delete.
        for (Contact2 contact : stored) {
            dropped.remove(contact.getContactId());
        }
        // A contact without a storage id would otherwise put null in the set, and the set would
        // then match every in-memory contact that also lacks one.
        dropped.remove(null);
        synchronized (this) {
            // Removes dropped contacts from both maps, including every number keyedContacts mapped
            // to them.
            contacts.values().removeIf(c -> dropped.contains(c.getContactId()));
            keyedContacts.values().removeIf(c -> dropped.contains(c.getContactId()));
        }
        if (database != null) {
            // The same ids are deleted from the database in one transaction when a database is
            // available.
            database.getSession().getContactDao().deleteByKeyInTx(dropped);
        }
        // Index i pairs each contact with storage.getNumbers(i). Because the contact is saved
        // before its numbers are added, a contact without jid, user id or number is keyed by its
        // storage id, and its numbers reach it through keyedContacts.
        for (int i = 0; i < stored.size(); i++) {
            Contact2 contact = stored.get(i);
            saveContact(contact);
            for (String number : storage.getNumbers(i)) {
                addContactNumber(contact, number);
            }
            // Only contacts with a storage id are written to the database.
            if (database != null && contact.getContactId() != null) {
                database.saveContact(contact);
            }
        }
    }

    // ------------------------------------------------------------------ presence

    public synchronized boolean isPresenceSubscribed(Contact2 contact) {
        // Keyed by jid, so a contact without one is never reported as subscribed.
        return contact != null && contact.getJid() != null && presenceSubscriptions.contains(contact.getJid());
    }

    /**
     * The jid is recorded before the request is sent, whatever its outcome; the contact argument
     * is not read.
     */
    public void subscribePresence(Contact2 contact, String jid) {
        if (jid == null) {
            return;
        }
        synchronized (this) {
            presenceSubscriptions.add(jid);
        }
        Logger2.debug(TAG, "presence subscription for " + jid);
        HttpManager.getInstance().subscribePresence(jid);
    }

    // ------------------------------------------------------------------ favourites & groups

    public synchronized boolean isFavoriteById(String id) {
        // Exact, case-sensitive comparison with each favourite's jid in the database table.
        return id != null && isStoredFavorite(id);
    }

    public synchronized boolean isFavoriteContact(String userId) {
        return userId != null && isStoredFavorite(userId);
    }

    /** Whether the id is in the favourites table. */
    private boolean isStoredFavorite(String id) {
        // Each call reads the whole favourites list and scans it; without a database the answer is
        // false.
        org.belrito.iris.datamodel.db.DatabaseManager database = ((org.belrito.iris.app.IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (database != null) {
            for (com.belrito.android.umslibrary.model.FavoriteBean bean : database.getFavorites()) {
                if (id.equals(bean.getJid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds or removes a favourite and writes the contact back to the server's contact storage;
     * the listener gets 200 or 300.
     */
    public void updateFavorite(ContactInfo contact, boolean favorite, CallStateListener listener) {
        // The favourite is keyed by user id, else by the contact's id; with neither, only the
        // upload below runs.
        String id = contact.getUserId() != null ? contact.getUserId() : contact.getId();
        org.belrito.iris.datamodel.db.DatabaseManager database = ((org.belrito.iris.app.IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (id != null && database != null) {
            database.setFavorite(id, contact.getDisplayName(), favorite);
        }
        Contact2 record = toContact(contact);
        // The uploader rewrites the stored contact with this id, its name and its number as home
        // phone: without them it matched no contact and wrote an empty number. A directory
        // contact has no stored id: it is kept under its user id.
        record.setContactId(contact.getId() != null ? contact.getId() : id);
        // A contact without a number is sent with "". The upload runs on its own thread, so this
        // method returns before the listener hears anything.
        new Thread(new ContactStorageUploader(this, record, contact.getNumber() != null ? contact.getNumber() : "",
                null, listener)).start();
    }

    /**
     * Returns a copy so callers cannot change the stored list; a null or unknown jid gives an
     * empty list.
     */
    public synchronized List<GroupEntity> findGroupsForContact(String jid) {
        List<GroupEntity> list = jid == null ? null : groups.get(jid);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    // ------------------------------------------------------------------ vCards

    public synchronized VCardBean getVCardBean(String id) {
        return id == null ? null : vCards.get(id);
    }

    public void initializeVCards(List<VCardBean> list, boolean replace) {
        saveVCards(list, replace);
    }

    /**
     * replace drops every vCard first; otherwise new beans overwrite those with the same jid and
     * the rest stay. Beans without a jid are skipped.
     */
    public synchronized void saveVCards(List<VCardBean> list, boolean replace) {
        if (replace) {
            vCards.clear();
        }
        if (list != null) {
            for (VCardBean bean : list) {
                if (bean != null && bean.getJid() != null) {
                    vCards.put(bean.getJid(), bean);
                }
            }
        }
    }

    /**
     * The vCard as the messaging server stores it.
     */
    public String buildVCard(VCardBean bean) {
        // A null bean gives "", not an empty vCard element.
        if (bean == null) {
            return "";
        }
        // Elements are written in a fixed order and null fields are left out, so a bean with only
        // a jid gives just the JABBERID element inside vCard.
        StringBuilder sb = new StringBuilder("<vCard xmlns=\"vcard-temp\">");
        appendElement(sb, "JABBERID", bean.getJid());
        appendElement(sb, "SIPURI", bean.getSipURI());
        appendElement(sb, "CHAT", bean.getChat());
        appendElement(sb, "CONFCALL", bean.getConfCall());
        appendElement(sb, "PLATFORM", bean.getPlatformSelection());
        appendElement(sb, "MEETINGURL", bean.getWebexMeetingsUrl());
        // The user's photo, where My profile keeps it (folder VCARD_LOC, the jid + ".png").
        java.io.File photo = new java.io.File(org.belrito.iris.util.PreferenceUtil.getUserString("VCARD_LOC", null), HttpManager.getInstance().getUserJid() + ".png");
        // The photo file is named after the signed-in user's jid, not the bean's. A missing file
        // leaves PHOTO out, and a read error is logged and skipped.
        if (photo.exists()) {
            try {
                // NO_WRAP keeps the Base64 text on a single line inside BINVAL.
                sb.append("<PHOTO><TYPE>image/png</TYPE><BINVAL>")
                        .append(android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(photo.toPath()), android.util.Base64.NO_WRAP))
                        .append("</BINVAL></PHOTO>");
            } catch (java.io.IOException e) {
                Logger2.error(TAG, "photo not read", e);
            }
        }
        sb.append("</vCard>");
        return sb.toString();
    }

    public String buildVCardXml(VCardBean bean) {
        return buildVCard(bean);
    }

    /**
     * & is replaced first, or the entities added for < and > would be escaped again: "a<b" becomes
     * "a&lt;b", not "a&amp;lt;b".
     */
    private static void appendElement(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append('<').append(name).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(name).append('>');
        }
    }
}
