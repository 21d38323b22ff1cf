/*
 * Looks up entries in the device's address book by phone number through the contacts provider, and
 * adds more detail from the provider's data table. findByNumber first checks an in-memory map
 * keyed by the number with separators stripped, which only cacheContact fills. Otherwise it
 * queries the phone-lookup URI and takes the first row. findContact and findMatch build on that
 * result, and loadDetails fills a profile's numbers and e-mails from its contact id. Every query
 * gets its context from IrisUtils.getAppContext and returns null or an empty list when that
 * context is null or the query throws.
 */
package app.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.belrito.iris.datamodel.ContactProfile;
import org.belrito.iris.util.IrisUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.logging.Logger2;

/**
 * Finds people in the device's own address book by phone number (needs READ_CONTACTS; without it
 * nothing is found).
 */
public class ContactFinder {

    private static final String TAG = Logger2.tagFor(ContactFinder.class);

    /**
     * Created lazily in getInstance; getInstance is synchronized, so two threads cannot each make
     * one.
     */
    private static ContactFinder instance;

    /** Contacts picked in the app, by stripped number. */
    private final Map<String, Result> cache = new HashMap<>();

    private ContactFinder() {
    }

    public static synchronized ContactFinder getInstance() {
        if (instance == null) {
            instance = new ContactFinder();
        }
        return instance;
    }

    /**
     * An address-book entry: its contact id, name, photo and, when asked for, e-mail and company.
     */
    public static class Result {
        /**
         * The address-book contact id; findContact and findMatch treat a null id as a match
         * without further detail.
         */
        private final String id;
        private final String name;
        private final String imageUrl;
        /**
         * The constructor leaves email and organization null; only findContact sets them, after
         * the lookup has found the entry.
         */
        private String email;
        private String organization;

        Result(String id, String name, String imageUrl) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getEmail() {
            return email;
        }

        public String getOrganization() {
            return organization;
        }
    }

    /**
     * The entry a dialled number belongs to.
     */
    public static class Match extends Result {
        Match(Result result) {
            super(result.getId(), result.getName(), result.getImageUrl());
        }
    }

    private static Context context() {
        return IrisUtils.getAppContext();
    }

    /**
     * Adds e-mail and company with two more Data-table queries, each taking its first row. When
     * the result came from the cache, that same cached object is updated in place.
     */
    public Result findContact(String number) {
        Result result = findByNumber(number);
        if (result != null && result.getId() != null) {
            result.email = queryData(result.getId(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.ADDRESS);
            result.organization = queryData(result.getId(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Organization.COMPANY);
        }
        return result;
    }

    /**
     * A Match copies only id, name and photo, so it never carries e-mail or company. A result
     * without a contact id, such as one cached from a profile with no id, gives null.
     */
    public Match findMatch(String number) {
        Result result = findByNumber(number);
        return result != null && result.getId() != null ? new Match(result) : null;
    }

    public Result findByNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // The cache key drops separators, so "044 123-45" and "04412345" both become "04412345"
        // and hit the same entry. The provider query below still uses the number as given.
        String key = PhoneNumberUtils.stripSeparators(number);
        synchronized (cache) {
            Result cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Context context = context();
        if (context == null) {
            return null;
        }
        // Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
        // PhoneLookup then does the number matching itself.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI};
        // try-with-resources closes the cursor on every path. The three columns are read by index
        // in projection order, and only the first matching row is used.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Result(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
        } catch (SecurityException e) {
            Logger2.info(TAG, "no permission to read contacts");
        } catch (Exception e) {
            Logger2.error(TAG, "lookup failed", e);
        }
        return null;
    }

    /**
     * Returns the column from the first Data row with this contact id and MIME type, or null when
     * there is no such row.
     */
    private String queryData(String contactId, String mimeType, String column) {
        Context context = context();
        if (context == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{column},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{contactId, mimeType}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "data query failed", e);
        }
        return null;
    }

    /**
     * A null contact id or no context gives an empty list, so callers can join the result without
     * a null check.
     */
    private ArrayList<String> queryAll(String contactId, Uri contentUri, String idColumn, String column) {
        ArrayList<String> values = new ArrayList<>();
        Context context = context();
        if (context == null || contactId == null) {
            return values;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(contentUri, new String[]{column}, idColumn + "=?",
                new String[]{contactId}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(0);
                // Duplicates are compared as exact strings, so one number written with different
                // spacing appears twice.
                if (!TextUtils.isEmpty(value) && !values.contains(value)) {
                    values.add(value);
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "details query failed", e);
        }
        return values;
    }

    /**
     * Fills in the phone numbers (primary details) and e-mail addresses (secondary details), each
     * comma-separated, of an
     * address-book contact.
     */
    public void loadDetails(ContactProfile profile) {
        if (profile == null) {
            return;
        }
        String id = profile.getContactId();
        // An empty list joins to "", so a contact with no numbers or e-mails gets an empty string
        // rather than null.
        profile.setPrimaryDetails(TextUtils.join(", ", queryAll(id, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER)));
        profile.setSecondaryDetails(TextUtils.join(", ", queryAll(id, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS)));
    }

    /**
     * Remembers a contact the user opened, so its number finds it without a new query.
     */
    public void cacheContact(ContactProfile profile) {
        // The cache key is the number, so a profile without one is not cached.
        if (profile == null || TextUtils.isEmpty(profile.getPhoneNumber())) {
            return;
        }
        synchronized (cache) {
            // A later profile with the same stripped number replaces the earlier one.
            cache.put(PhoneNumberUtils.stripSeparators(profile.getPhoneNumber()),
                    new Result(profile.getContactId(), profile.getDisplayName(), profile.getPhotoUri()));
        }
    }
}
