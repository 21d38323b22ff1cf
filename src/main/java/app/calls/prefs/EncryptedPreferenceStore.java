/*
 * Keeps string key/value pairs in a one-table SQLCipher database whose passphrase is random,
 * generated on first use and kept in default SharedPreferences only after passing through
 * CryptoHelper.encryptRsa. open must run before getString2 or putString, since both use the
 * database field it sets. open reuses the helper and password when it can; otherwise it recovers
 * the password from SharedPreferences. If none is found or opening fails, it deletes the database
 * file and starts over with a new password, losing earlier entries.
 */
package app.calls.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.crypto.CryptoHelper;
import app.logging.Logger2;

public class EncryptedPreferenceStore {

    private static final String logTag = Logger2.getTag(EncryptedPreferenceStore.class);

    private static String DATABASE_NAME = "preference_database";
    private static int DATABASE_VERSION = 1;

    private Context context;
    /**
     * Plain passphrase held in memory after the first open, so later opens skip decryption.
     */
    private String password;
    private String packageName;

    private SQLiteDatabase database;
    /**
     * Null until the first open; once set, open tries the fast path with it.
     */
    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The key column is not unique; putString keeps one row per key by updating before
         * inserting.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table doesn't exist, create the table
            db.execSQL("create table preferences (_id integer primary key autoincrement, key text not null, value text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger2.info(logTag,
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
        }
    }

    public EncryptedPreferenceStore(Context context) {
        this.context = context;
        packageName = context.getApplicationContext().getPackageName();
    }

    private String generateAndStorePassword() {
        String newPassword;
        SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give a string of at most 26 characters.
        newPassword = new BigInteger(130, random).toString(32);

        // keep the new password encrypted in the shared preferences
        String storedPassword = CryptoHelper.encryptRsa(context, packageName, newPassword);
        // Saved before the database is opened with it, so a later process can decrypt and reuse
        // the same passphrase.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("shared_pref_encrypted_preference_pass", storedPassword);
        editor.apply();

        return newPassword;
    }

    /**
     * Needed whenever the password is replaced, because a file encrypted under another passphrase
     * could not be opened with the new one; a failed delete is only logged.
     */
    private void deleteOldDatabase() {
        File oldDatabase = context.getDatabasePath(DATABASE_NAME);
        if (oldDatabase.exists()) {
            if (false == oldDatabase.delete()) {
                Logger2.debug(logTag, "Cannot delete OldDatabase");
            }
        }
    }

    /**
     * Returns the value of the first row matching key, or defaultValue when none matches, closing
     * the cursor on both paths.
     */
    public String getString2(String key, String defaultValue) {

        String value = defaultValue;
        Cursor cursor = database.query("preferences", new String[] { "value" },
                "key=?", new String[] { key }, null, null, null);

        if (cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();

        return value;
    }

    public EncryptedPreferenceStore open() throws SQLException {

        // 1st check if a database is already created
        if (null != dbHelper) {
            // Fast path: the helper exists from an earlier open, so the in-memory password is
            // tried directly; on failure control falls through to the full sequence below.
            try {
                // fast open
                database = dbHelper.getWritableDatabase(password);
                return this;
            }
            catch (Exception e) {
                Logger2.error(logTag, "Cannot open database", e);
            }
        }

        // check / create a database
        dbHelper = new DatabaseHelper(context);

        // 2nd check if we still have the password
        if (TextUtils.isEmpty(password)) {
            // check if password is stored on shared preference
            String storedPassword = PreferenceManager
                    .getDefaultSharedPreferences(context).getString("shared_pref_encrypted_preference_pass", null);

            // A stored password is decrypted with the package name; a null or empty result leaves
            // password empty for the next check.
            if (!TextUtils.isEmpty(storedPassword)) {
                password = CryptoHelper.decrypt(packageName, storedPassword);
            }
        }

        // With no usable password the existing file cannot be read, so it is removed and a new
        // password is generated and saved.
        if (TextUtils.isEmpty(password)) {
            deleteOldDatabase();
            password = generateAndStorePassword();
        }

        // open database
        try {
            // open with password
            database = dbHelper.getWritableDatabase(password);
        }
        catch(Exception e) {
            // crash during open, then create a new pass
            deleteOldDatabase();
            // Any failure opening with the recovered password discards the database and retries
            // once with a fresh password; an exception from this second attempt reaches the
            // caller.
            password = generateAndStorePassword();
            database = dbHelper.getWritableDatabase(password);
        }

        return this;
    }

    /**
     * Updates the row for key when one exists; only when no row changed does it insert a new one.
     */
    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);

        if (database.update("preferences", values, "key=?", new String[] { key }) <= 0) {
            values.put("key", key);
            database.insert("preferences", null, values);
        }
    }

    public void close() {
        // the database is kept open between calls
    }
}
