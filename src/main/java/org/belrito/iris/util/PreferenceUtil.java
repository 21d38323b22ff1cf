/*
 * Keeps app settings in two Android SharedPreferences files: a global "IRIS" file and a per-user
 * file named after the signed-in user name, which is held under "uName" in the global file. The
 * singleton constructor opens the global file, then opens the user file for the saved name.
 * Routing helpers such as getString and putInt pick the file through isUserKey. Keys in
 * encryptedKeys pass through CryptoHelper, which is keyed by the current user name, and fall back
 * to a local AES cipher. The password and the CI credentials live in the global file, encrypted
 * only while READ_PHONE_STATE is granted.
 */
package org.belrito.iris.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import app.logging.Logger2;
import app.crypto.CryptoHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.actions.PermissionManager;
import app.conversation.AuthParams;

import org.belrito.iris.datamodel.db.Contact2;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Access to the global and the per-user shared preferences, with encryption of sensitive values.
 */
public class PreferenceUtil {

    private static final String TAG = "PreferenceUtil";

    /**
     * Lazily built singleton. It is volatile so that the double-checked locking in getInstance
     * publishes a fully constructed object to other threads.
     */
    private static volatile PreferenceUtil instance;
    private static final Object lock = new Object();
    /**
     * Decrypted password shared by every caller. getPassword fills it, and savePassword,
     * clearCredentials, saveSession and Cache.clear reset it to null.
     */
    private static String cachedPassword;

    /**
     * AES key for the local encrypt/decrypt fallback, taken from the first 16 bytes of the package
     * name in the constructor.
     */
    private byte[] cipherKey;
    /**
     * Stays null until openUserPrefs gets a non-empty name. Every user accessor checks for null
     * and then falls back to its default or does nothing.
     */
    private SharedPreferences userPrefs;
    private SharedPreferences globalPrefs;
    /**
     * Last client id computed or read by getDeviceClientId.
     */
    private String clientId;
    private final Cache cache = new Cache();

    /**
     * Together with encryptedKeys, these names are routed to the per-user file by isUserKey. The
     * list is only queried with contains, so repeating an entry changes nothing.
     */
    private static final ArrayList<String> userOnlyKeys = new ArrayList<String>(Arrays.asList(
            "uPhoneNo",
            "KEY_PERSONA_NUMBER",
            "VCARD_LOC",
            "BroadworksPortalNumber",
            "uPhoneNo",
            "MessageReadOffline",
            "KEY_ROOM_CONFIG",
            "MUC_ACTIVE_ROOM_LIST",
            "IHS_DEVICE_URL",
            "IHS_DEVICE_USERNAME",
            "KEY_IHS_DEVICE_NAME", "KEY_IHS_DEVICE_LEVEL",
            "CID",
            // The config download time is the user's (UCaaSManager stores it as a user value).
            "config_downloaded_timestamp"
    ));

    // Values of these keys are stored encrypted in the user preferences.
    private static final ArrayList<String> encryptedKeys = new ArrayList<String>(Arrays.asList(
            "DATABASE_PASSWORD",
            "HUB_TOKEN",
            "UCAAS_TOKEN",
            "RAW_CONFIG_DATA",
            "RAW_UCAAS_CONFIG_DATA",
            "IHS_DEVICE_PASSWORD",
            "PROFILE_DATA",
            "KEY_GCM_TOKEN"
    ));

    /**
     * Set true here, and nothing in this class assigns it elsewhere. It gates ensureEncrypted and
     * the local AES encrypt/decrypt.
     */
    private static boolean encryptionEnabled = true;

    private PreferenceUtil() {
        // Builds a 16-byte (AES-128) key from the package name bytes. If the name is shorter than
        // 16 bytes, arraycopy throws; the exception is caught and logged, and cipherKey keeps the
        // freshly allocated array.
        byte[] keybytes = IrisUtils.getAppContext().getPackageName().getBytes();
        try {
            cipherKey = new byte[16];
            System.arraycopy(keybytes, 0, cipherKey, 0, cipherKey.length);
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage(), e);
        }
        globalPrefs = IrisUtils.getAppContext().getSharedPreferences("IRIS", Context.MODE_PRIVATE);
        // Runs before any value is read, so a file created before the IS_ENCRYPTED flag existed is
        // wiped once and never read as plaintext.
        ensureEncrypted(globalPrefs);
        // Reopens the last signed-in user's file at startup. If no uName is stored, userPrefs
        // stays null.
        openUserPrefs(globalPrefs.getString("uName", null));
    }

    /**
     * A null or empty name leaves userPrefs unchanged, which may be null or still the previous
     * user's file. For example, the name "user1" opens the file "user1_IRIS".
     */
    public void openUserPrefs(String username) {
        if (!TextUtils.isEmpty(username)) {
            String fileName = username + "_IRIS";
            userPrefs = IrisUtils.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
            ensureEncrypted(userPrefs);
        }
    }

    /**
     * Double-checked locking: the unlocked check avoids synchronizing once the instance exists,
     * and the second check inside the lock stops two threads from both constructing one.
     */
    public static PreferenceUtil getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new PreferenceUtil();
            }
        }
        return instance;
    }

    /**
     * Clears preferences that are not yet marked as encrypted.
     */
    public static void ensureEncrypted(SharedPreferences sp) {
        // Clears a file only the first time it lacks the flag. The flag is written in the same
        // commit as the clear, so later calls are no-ops until the file is cleared again
        // (deleteUserPreferences also removes the flag).
        if (encryptionEnabled && !sp.getBoolean("IS_ENCRYPTED", false)) {
            sp.edit().clear().putBoolean("IS_ENCRYPTED", true).commit();
        }
    }

    public static String getUserName() {
        return getInstance().globalPrefs.getString("uName", "");
    }

    /**
     * Encrypts with the current getUserName(), so callers must store the new uName first, as
     * saveSession does.
     */
    public void savePassword(String password) {
        if (PermissionManager.hasPermission(IrisUtils.getAppContext(),
                Manifest.permission.READ_PHONE_STATE)) {
            // With the permission, CryptoHelper.encrypt is tried first, encryptRsa is used only if
            // that returns empty, and the result goes to "uPwd". Without the permission, the
            // password is stored as given under "TuPwd" until getPassword can move it.
            String encryptPwd = CryptoHelper.encrypt(IrisUtils.getAppContext(), getUserName(), password);
            String newPwd = TextUtils.isEmpty(encryptPwd)
                    ? CryptoHelper.encryptRsa(IrisUtils.getAppContext(), getUserName(), password)
                    : encryptPwd;
            getInstance().globalPrefs.edit().putString("uPwd", newPwd).commit();
        } else {
            getInstance().globalPrefs.edit().putString("TuPwd", password).commit();
        }
        // Drops the cached copy so the next getPassword re-reads what was just written.
        clearCachedPassword();
    }

    /**
     * Synchronized, so concurrent callers cannot both migrate "TuPwd" or race on cachedPassword.
     */
    public static synchronized String getPassword() {
        if (cachedPassword != null) return cachedPassword;
        String password = getInstance().globalPrefs.getString("TuPwd", null);
        boolean isPermission =
                PermissionManager
                        .hasPermission(IrisUtils.getAppContext(), Manifest.permission.READ_PHONE_STATE);

        // Once the permission is granted, move a temporarily stored password to encrypted storage.
        if (isPermission && !TextUtils.isEmpty(password)) {
            getInstance().savePassword(password);
            getInstance().globalPrefs.edit().remove("TuPwd").commit();
            return password;
        } else if (!isPermission) {
            // Without the permission, only the temporary plain value is available, and it may be
            // null.
            return getInstance().globalPrefs.getString("TuPwd", null);
        }

        password = getInstance().globalPrefs.getString("uPwd", null);
        if (password != null) {
            try {
                // decryptString is tried first. If it throws, the older CryptoHelper.decrypt is
                // tried on the same stored text.
                password =
                        CryptoHelper.decryptString(IrisUtils.getAppContext(), getUserName(), password);
            } catch (Exception e) {
                password = CryptoHelper.decrypt(getUserName(), password);
            }
            // An empty result means neither scheme could recover the password.
            // ActivityManager.clearApplicationUserData then wipes all of this app's data,
            // including both preference files.
            if (TextUtils.isEmpty(password)) {
                Logger2.debug(TAG,
                        "Unable to decrypt the password, no way to recover the password!");
                ((ActivityManager) IrisUtils.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))
                        .clearApplicationUserData();
            }
            // Cached even when empty, so a failed decrypt is not retried until something clears
            // the cache. A missing "uPwd" returns null and is not cached.
            cachedPassword = password;
        }
        return password;
    }

    public void clearCachedPassword() {
        cachedPassword = null;
    }

    /**
     * Order matters. uName is committed before savePassword so that the password is encrypted
     * under the new user name. The user file is opened only afterwards, so removeUserKey acts on
     * the new user's file.
     */
    public void saveSession(String userName, String password, int tokenType, long tokenExpiration, String ssoIdpName) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putString("uName", userName);
        editor.putInt("uTokenType", tokenType);
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.putString("uSsoIdpName", ssoIdpName);
        editor.commit();

        getInstance().savePassword(password);
        clearCachedPassword();
        openUserPrefs(userName);
        removeUserKey("KEY_GCM_TOKEN");
    }

    /**
     * Blanks the user name and the CI fields but keeps "uPwd" and the currently open userPrefs.
     * Use clearCredentials or deleteUserPreferences for those.
     */
    public void clearSession() {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putString("uName", "");
        editor.putString("ci_client_id", "");
        editor.putString("ci_client_secret", "");
        editor.putString("ci_refresh_token", "");
        editor.putString("ci_url", "");
        editor.putBoolean("scf_configured", false);
        editor.commit();
    }

    /**
     * Each removal is committed separately, so an interruption can leave only some of the three
     * keys removed.
     */
    public void clearCredentials() {
        globalPrefs.edit().remove("uPwd").commit();
        globalPrefs.edit().remove("KEY_CONFIG_XSI_ROOT").commit();
        globalPrefs.edit().remove("KEY_CONFIG_XSI_ACTION_PATH").commit();
        clearCachedPassword();
    }

    public void saveTokenExpiration(String password, long tokenExpiration) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putLong("uTokenExpiration", tokenExpiration);
        editor.commit();
        getInstance().savePassword(password);
    }

    /**
     * Returns -1 when no expiration has been saved.
     */
    public static Long getTokenExpiration() {
        return getInstance().globalPrefs.getLong("uTokenExpiration", -1L);
    }

    /**
     * The subject becomes the user name only if none is saved. It is written before
     * encryptForStorage runs, because that method keys CryptoHelper on getUserName().
     */
    public void saveCiCredentials(AuthParams authParams) {
        // Store the user name only when none is saved yet.
        if(TextUtils.isEmpty(getUserName())) {
            SharedPreferences.Editor editor = globalPrefs.edit();
            editor.putString("uName", authParams.getSubject());
            editor.commit();
        }

        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putString("ci_client_id", encryptForStorage(authParams.getClientId()));
        editor.putString("ci_client_secret", encryptForStorage(authParams.getClientSecret()));
        editor.putString("ci_refresh_token", encryptForStorage(authParams.getCiRefreshToken()));
        // The CI URL is stored unencrypted and read back directly by getCiUrl.
        editor.putString("ci_url", authParams.getCiUrl());
        editor.commit();

        openUserPrefs(getUserName());
        removeUserKey("KEY_GCM_TOKEN");
    }

    /**
     * Fallback chain: CryptoHelper.encrypt, then encryptRsa, then the local AES encrypt, each
     * tried only when the previous one returned empty. Without READ_PHONE_STATE the value is
     * returned unchanged, and readStoredCredential must cope with that.
     */
    private String encryptForStorage(String value) {
        if (!PermissionManager.hasPermission(IrisUtils.getAppContext(), Manifest.permission.READ_PHONE_STATE)) {
            return value;
        }
        String encrypted = CryptoHelper.encrypt(IrisUtils.getAppContext(), getUserName(), value);
        if(TextUtils.isEmpty(encrypted)) {
            encrypted = CryptoHelper.encryptRsa(IrisUtils.getAppContext(), getUserName(), value);
            if(TextUtils.isEmpty(encrypted)) {
                encrypted = encrypt(value);
            }
        }
        return encrypted;
    }

    public String getCiClientId() {
        return readStoredCredential(globalPrefs.getString("ci_client_id", null));
    }

    public String getCiClientSecret() {
        return readStoredCredential(globalPrefs.getString("ci_client_secret", null));
    }

    public String getCiRefreshToken() {
        return readStoredCredential(globalPrefs.getString("ci_refresh_token", null));
    }

    public String getCiUrl() {
        return globalPrefs.getString("ci_url", null);
    }

    public String getScfEmail() {
        return globalPrefs.getString("key_scf_email", null);
    }

    public void setScfEmail(String scfEmail) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putString("key_scf_email", scfEmail);
        editor.commit();
    }

    public boolean isScfPresenceEnabled() {
        return globalPrefs.getBoolean("key_scf_presence_enabled", false);
    }

    public void setScfPresenceEnabled(boolean scfPresenceEnabled) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putBoolean("key_scf_presence_enabled", scfPresenceEnabled);
        editor.commit();
    }

    public boolean isScfConfigured() {
        return globalPrefs.getBoolean("scf_configured", false);
    }

    public void setScfConfigured(boolean scfConfigured) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        editor.putBoolean("scf_configured", scfConfigured);
        editor.commit();
    }

    /**
     * Mirrors encryptForStorage in reverse. decryptString is tried first; only if it throws are
     * CryptoHelper.decrypt and then the local AES decrypt tried. The local decrypt returns its
     * input when it fails, so on that path an undecryptable value comes back as stored.
     */
    private String readStoredCredential(String encrypted) {
        if (encrypted == null) return null;
        String credential = null;
        try {
            credential = CryptoHelper.decryptString(
                    IrisUtils.getAppContext(),
                    getUserName(), encrypted);
        } catch (Exception e) {
            credential = CryptoHelper.decrypt(
                    getUserName(), encrypted);
            if (TextUtils.isEmpty(credential)) {
                credential = getInstance().decrypt(encrypted);
            }
        }
        return credential;
    }

    /**
     * Returns the "CID" user value when present. Otherwise it derives one: the seed repeats the
     * Android id, so for id "abc", package "p" and suffix "s" it is "abcabc|p|s". That seed is
     * SHA-1 hashed, converted by IrisUtils.bytesToHex, prefixed with "Iris-android-" and saved. A
     * random UUID replaces the hash only if SHA-1 is unavailable.
     */
    public String getDeviceClientId(String suffix) {
        if ((clientId = getUserString("CID", null)) == null) {
            String androidId = Settings.Secure.getString(IrisUtils.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String seed = new StringBuilder(androidId).append(androidId + "|")
                    .append(IrisUtils.getAppContext().getPackageName() + "|").append(suffix).toString();
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(seed.getBytes(), 0, seed.length());
                clientId = IrisUtils.bytesToHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                Logger2.e(TAG, e.getMessage(), e);
            }
            if (clientId == null) {
                clientId = UUID.randomUUID().toString();
            }
            clientId = "Iris-android-" + clientId;
            // If no user file is open, putUserString drops the value, so the id is recomputed on
            // each call. It stays the same unless the UUID fallback was used.
            putUserString("CID", clientId);
        }
        return clientId;
    }

    /**
     * Uses the provider's default "AES" transformation with cipherKey. The output is Base64
     * DEFAULT, which can contain line breaks. Any failure is logged, and the original input is
     * returned.
     */
    private String encrypt(String input) {
        if(!encryptionEnabled) return input;

        String encodedValue = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(cipherKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(input.getBytes());
            encodedValue = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage(), e);
        }

        return !TextUtils.isEmpty(encodedValue) ? encodedValue : input;
    }

    /**
     * The inverse of encrypt. It returns the input unchanged when Base64 decoding or decryption
     * fails, so callers cannot tell a failure from a plain stored value.
     */
    private String decrypt(String encoded) {
        if(!encryptionEnabled) return encoded;

        String decodedValue = null;
        try {
            byte[] decodedbytes = Base64.decode(encoded, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(cipherKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(decodedbytes);
            decodedValue = new String(original, 0, original.length);
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage(), e);
        }
        return decodedValue != null ? decodedValue : encoded;
    }

    public static boolean hasUserKey(String key) {
        return (getInstance().userPrefs != null && getInstance().userPrefs.contains(key));
    }
    /**
     * Does nothing when no user file is open.
     */
    public static void removeUserKey(String key) {
        if(getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().remove(key).commit();
        }
    }
    /**
     * Removes all the keys in a single commit. A null list is ignored.
     */
    public static void removeUserKeys(List<String> keys) {
        if (keys != null) {
            SharedPreferences.Editor editor = getInstance().userPrefs.edit();
            for(String key : keys) {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    /**
     * Returns null when no user file is open. Otherwise it returns every user key starting with
     * "notification_unread_count", such as "notification_unread_count_7", in a list that may be
     * empty.
     */
    public static ArrayList<String> getNotificationUnreadKeys() {
        if(getInstance().userPrefs == null) return null;

        Set<String> keys = getInstance().userPrefs.getAll().keySet();
        if (keys != null) {
            ArrayList<String> notKeys = new ArrayList<String>();
            for (String key : keys) {
                if (key.startsWith("notification_unread_count")) {
                    notKeys.add(key);
                }
            }
            return notKeys;
        }
        return null;
    }

    public static int getUserInt(String key, int defValue) {
        return (getInstance().userPrefs == null) ?
                defValue : getInstance().userPrefs.getInt(key, defValue);
    }

    public static void putUserInt(String key, int value) {
        if(getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().putInt(key, value).commit();
        }
    }

    public static long getUserLong(String key, long defValue) {
        return (getInstance().userPrefs == null) ?
                defValue : getInstance().userPrefs.getLong(key, defValue);
    }

    public static void putUserLong(String key, long value) {
        if(getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().putLong(key, value).commit();
        }
    }

    /**
     * Only non-blank values of encryptedKeys entries are decrypted, using the same three-step
     * fallback as readStoredCredential. Any empty result, stored or decrypted, yields defValue.
     */
    public static String getUserString(String key, String defValue) {
        if (getInstance().userPrefs == null) return defValue;
        String value = getInstance().userPrefs.getString(key, null);
        if (value != null
                && encryptedKeys.contains(key) && value.trim().length() > 0) {
            try {
                value = CryptoHelper.decryptString(IrisUtils.getAppContext(),
                        getUserName(), value);
            } catch (Exception e) {
                String decrypted = CryptoHelper.decrypt(getUserName(), value);
                value = TextUtils.isEmpty(decrypted) ? getInstance().decrypt(value) : decrypted;
            }

        }
        return !TextUtils.isEmpty(value) ? value : defValue;
    }

    /**
     * A null value removes the key instead of storing it. For encryptedKeys entries, a non-blank
     * value is encrypted with CryptoHelper.encrypt or else encryptRsa. If both return empty, the
     * value is stored as given, which getUserString will then fail to decrypt and hand back
     * unchanged.
     */
    public static void putUserString(String key, String value) {
        if (getInstance().userPrefs == null)  {
            return;
        } else if (value == null) {
            removeUserKey(key);
            return;
        }
        String encryptPwd = null;

        if (encryptedKeys.contains(key) && value.trim().length() > 0) {
            encryptPwd = CryptoHelper.encrypt(IrisUtils.getAppContext(),
                    getUserName(), value);
            if (TextUtils.isEmpty(encryptPwd)) {
                encryptPwd = CryptoHelper.encryptRsa(IrisUtils.getAppContext(),
                        getUserName(), value);
            }

        }
        String newPwd = !TextUtils.isEmpty(encryptPwd) ? encryptPwd : value;
        getInstance().userPrefs.edit().putString(key, newPwd).commit();
    }

    /**
     * Returns null when no user file is open or the key is absent. Otherwise the stored JSON is
     * parsed back into Contact2 objects with Gson.
     */
    public static ArrayList<Contact2> getContactList(String key) {
        ArrayList<Contact2> contactList = null;
        Gson gson = new Gson();

        if (getInstance().userPrefs != null) {

            String json = getInstance().userPrefs.getString(key, null);
            if (json != null) {
                Type type = new TypeToken<ArrayList<Contact2>>() {
                }.getType();
                contactList = gson.fromJson(json, type);
            }
        }

        return contactList;
    }

    public static void putContactList(String key, ArrayList<Contact2> contacts) {
        if (getInstance().userPrefs != null) {

            Gson gson = new Gson();
            String json = gson.toJson(contacts);
            // Uses apply, so the write finishes asynchronously, unlike the commit calls elsewhere
            // in this class.
            getInstance().userPrefs.edit().putString(key, json).apply();
        }
    }

    public static boolean getUserBoolean(String key, boolean defValue) {
        return (getInstance().userPrefs == null) ?
                defValue : getInstance().userPrefs.getBoolean(key, defValue);
    }

    public static void putUserBoolean(String key, boolean value) {
        if(getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Kept in the global file under a key built from the name, such as
     * "user1_lastPasswdDailogDisplay". getPasswordDialogTime returns 0 when no time is saved.
     */
    public void setPasswordDialogTime(String username, long lastDisplayTime) {
        getInstance().globalPrefs.edit().putLong(username + "_lastPasswdDailogDisplay", lastDisplayTime).commit();
    }

    public long getPasswordDialogTime(String username) {
        return getInstance().globalPrefs.getLong(username + "_lastPasswdDailogDisplay", 0L);
    }

    /**
     * Clearing the user file also drops its IS_ENCRYPTED flag. clearCredentials then removes the
     * stored password and the two XSI config keys from the global file.
     */
    public static void deleteUserPreferences() {
        Logger2.debug(TAG, "Delete User Preferences");
        if(getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().clear().commit();
        }
        getInstance().clearCredentials();
    }


    public static void removeUserValue(String key) {
        if (getInstance().userPrefs != null) {
            getInstance().userPrefs.edit().remove(key).commit();
        }
    }

    public static void putGlobalInt(String key, int value) {
        getInstance().globalPrefs.edit().putInt(key, value).commit();
    }

    public static int getGlobalInt(String key, int defValue) {
        return getInstance().globalPrefs.getInt(key, defValue);
    }

    public static void putGlobalLong(String key, long value) {
        getInstance().globalPrefs.edit().putLong(key, value).commit();
    }

    public static long getGlobalLong(String key, long defValue) {
        return getInstance().globalPrefs.getLong(key, defValue);
    }

    public static void putGlobalString(String key, String value) {
        getInstance().globalPrefs.edit().putString(key, value).commit();
    }

    public static String getGlobalString(String key, String defValue) {
        return getInstance().globalPrefs.getString(key, defValue);
    }

    public static void setGlobalBoolean(String key, boolean value) {
        getInstance().globalPrefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getGlobalBoolean(String key, boolean defValue) {
        return getInstance().globalPrefs.getBoolean(key, defValue);
    }

    public static void removeGlobalKey(String key) {
        getInstance().globalPrefs.edit().remove(key).commit();
    }

    public static boolean getGlobalFlag(String key, boolean defaultValue) {
        return getInstance().globalPrefs.getBoolean(key, defaultValue);
    }

    public static void setGlobalFlag(String key, boolean value) {
        getInstance().globalPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns 0 when no user file is open or no sync has been recorded. The two methods below
     * follow the same rule.
     */
    public static long getLastContactSyncTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("KEY_LAST_CONTACT_SYNC", 0l);
        } else {
            return 0;
        }
    }

    public static long getLastMhSyncTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("KEY_LAST_MH_SYNC", 0l);
        } else {
            return 0;
        }
    }

    public static long getEnterpriseContactSyncTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("savedEnterpriseConatctSyncTime", 0l);
        } else {
            return 0;
        }
    }

    /**
     * Removes separator characters from the stored "uPhoneNo", e.g. "+1 (555) 010-9999" becomes
     * "+15550109999". Empty values are returned without being stripped.
     */
    public static String getPhoneNumber(String defaultValue) {
        String phoneNo = getUserString("uPhoneNo", defaultValue);
        if (!TextUtils.isEmpty(phoneNo)) {
            phoneNo = PhoneNumberUtils.stripSeparators(phoneNo);
        }
        return phoneNo;
    }

    public static long getVisualVmLastRefreshedTime() {
        if (getInstance().userPrefs != null) {
            return getInstance().userPrefs.getLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", 0l);
        } else {
            return 0;
        }
    }

    /**
     * Only applies when "key_appearance_mode" is 0 or unset; any other mode leaves "key_dark_mode"
     * alone.
     */
    public static void syncDarkMode(){
        // Appearance mode 0 follows the device system setting; night mode value 2 means dark mode is on.
        if(PreferenceUtil.getGlobalInt("key_appearance_mode",0)==0) {
            boolean sysDarkMode = IrisUtils.getNightMode(IrisUtils.getAppContext()) == 2 ? true : false;
            // The contains check matters because getGlobalBoolean defaults to false. Without it, a
            // device in light mode would never get the key written.
            if(sysDarkMode != getGlobalBoolean("key_dark_mode", false) || !getInstance().globalPrefs.contains("key_dark_mode")){
                Logger2.debug(TAG, "[DarkMode] Set device system pref value");
                setGlobalBoolean("key_dark_mode", sysDarkMode);
            }
        }
    }

    /**
     * The store a key lives in: user-only and encrypted keys in the user's preferences, every
     * other key in the global ones.
     */
    private static boolean isUserKey(String key) {
        // Used by the generic get/put methods to choose a file. For a user key with no user file
        // open, reads return the default and writes are dropped; they never go to the global file.
        return userOnlyKeys.contains(key) || encryptedKeys.contains(key);
    }

    public static String getString(String key, String defValue) {
        if (isUserKey(key)) {
            return getUserString(key, defValue);
        }
        return getInstance().globalPrefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        if (isUserKey(key)) {
            putUserString(key, value);
        } else if (value == null) {
            removeGlobalKey(key);
        } else {
            putGlobalString(key, value);
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return isUserKey(key) ? getUserBoolean(key, defValue) : getGlobalBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        if (isUserKey(key)) {
            putUserBoolean(key, value);
        } else {
            setGlobalBoolean(key, value);
        }
    }

    public static int getInt(String key, int defValue) {
        return isUserKey(key) ? getUserInt(key, defValue) : getGlobalInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        if (isUserKey(key)) {
            putUserInt(key, value);
        } else {
            putGlobalInt(key, value);
        }
    }

    public static long getLong(String key, long defValue) {
        return isUserKey(key) ? getUserLong(key, defValue) : getGlobalLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        if (isUserKey(key)) {
            putUserLong(key, value);
        } else {
            putGlobalLong(key, value);
        }
    }

    /**
     * Removes the key from both stores.
     */
    public static void remove(String key) {
        removeUserKey(key);
        removeGlobalKey(key);
    }

    /**
     * True if either the open user file or the global file contains the key.
     */
    public static boolean hasKey(String key) {
        return hasUserKey(key) || getInstance().globalPrefs.contains(key);
    }

    /**
     * Values of the signed-in user, encrypted when the key is one of the encrypted keys.
     */
    public static String getSecureString(String key, String defValue) {
        // Encryption is decided only by encryptedKeys, so a key outside that list is stored and
        // returned as plain text here.
        return getUserString(key, defValue);
    }

    public static void putSecureString(String key, String value) {
        putUserString(key, value);
    }

    /**
     * Same result as getDeviceClientId, including its caching in the user file.
     */
    public String getCid(String suffix) {
        return getDeviceClientId(suffix);
    }

    /**
     * The number of this device, as the user gave it (XsiSessionManager.getDeviceId: compared
     * with the numbers calls are put through to), or defaultValue.
     */
    public static String getDeviceId(String defaultValue) {
        // Delegates to getPhoneNumber: the stored "uPhoneNo" with separators removed, or
        // defaultValue when none is stored.
        return getPhoneNumber(defaultValue);
    }

    public static long getLastMessageSyncTime() {
        // Reads the same "KEY_LAST_MH_SYNC" value as getLastMhSyncTime.
        return getLastMhSyncTime();
    }

    /**
     * Opens the preferences (warming them up) and returns the cache of values read from them.
     */
    public static Cache getCache() {
        // Calling it constructs the singleton if needed, which opens both preference files.
        return getInstance().cache;
    }

    /**
     * Values kept in memory after they were read; clear() forgets the cached password.
     */
    public static class Cache {
        /**
         * Its only effect is to reset the cached password, so the next getPassword reads and
         * decrypts "uPwd" again.
         */
        public void clear() {
            getInstance().clearCachedPassword();
        }
    }

}
