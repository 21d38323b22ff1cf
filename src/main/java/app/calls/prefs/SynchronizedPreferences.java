package app.calls.prefs;

import android.content.Context;

/**
 * Wraps one EncryptedPreferenceStore and runs each read or write as open, operation, close under
 * the store's lock. Concurrent callers therefore never interleave with open's password and
 * database setup or with each other's queries.
 */
public class SynchronizedPreferences {

    private final EncryptedPreferenceStore store;

    public SynchronizedPreferences(Context context) {

        store = new EncryptedPreferenceStore(context);
    }

    public String getString(String key, String defaultValue) {
        synchronized (store) {
            store.open();
            String returnValue = store.getString2(key, defaultValue);
            store.close();
            return returnValue;
        }
    }

    public void putString(String key, String value) {
        synchronized (store) {
            store.open();
            store.putString(key, value);
            store.close();
        }
    }
}
