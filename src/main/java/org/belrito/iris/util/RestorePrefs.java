package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.calls.prefs.AppPreferences;
import app.logging.Logger2;

import app.crypto.CryptoHelper;
import app.xsi.XsiService;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.m;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;

/**
 * Saves and restores login session data, in default shared preferences and in per-user private
 * files.
 */
public class RestorePrefs extends AppPreferences {

    private static final String LOG_TAG = "RestorePrefs";

    /**
     * True only when URL, user and password are all non-empty. After clearRestoreInfo blanks them,
     * it returns false.
     */
    public static boolean hasRestoreInfo() {
        Logger2.debug("RESTORE", "checking restoreInfo");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (!TextUtils.isEmpty(prefs.getString("restore_url", "")) &&
                !TextUtils.isEmpty(prefs.getString("restore_user", "")) &&
                !TextUtils.isEmpty(prefs.getString("restore_pass", ""))) {
            return true;
        }
        return false;
    }

    /**
     * The user name is stored in plain text and serves as the key for decrypting the other values.
     */
    public static boolean restoreSession() {
        Logger2.debug("RESTORE", "restoring restoreInfo");
        Context context = appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("restore_user", "");
        String xsiUrl = CryptoHelper.decrypt(user, prefs.getString("restore_url", ""));
        
        // Nothing is saved when the server is unreachable.
        if (!XsiService.checkServerReachable(xsiUrl)) {
            return false;
        }
        
        saveXsiUrl(xsiUrl);
        saveLastLoggedInUser(user);
        saveXsiActionsPath(CryptoHelper.decrypt(user, prefs.getString("restore_action_path", "")));
        
        // decryptString is tried first. decrypt is the fallback when it throws or returns an empty
        // value.
        String password = null;
        try {
            password = CryptoHelper.decryptString(context, user, prefs.getString("restore_pass", ""));
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(password)) {
            password = CryptoHelper.decrypt(user, prefs.getString("restore_pass", ""));
        }
        discardConfig(password);
        // -1 is stored when no token type was saved.
        saveLastTokenType(prefs.getInt("restore_token_type", -1));
        // True only if a password was recovered. URL, user and action path are saved either way.
        return !TextUtils.isEmpty(password);
    }

    private static void saveLastTokenType(int tokenType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putInt("last_token_type", tokenType).apply();
    }

    public static void saveLastLoggedInUser(String user) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("last_logged_in_user", user).apply();
    }

    public static void saveDisplayNameOrder(String displayNameOrder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("display_name_order", displayNameOrder).apply();
    }

    public static void saveScaIncomingLinePort(String scaIncomingLinePort) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("sca_incoming_line_port", scaIncomingLinePort).apply();
    }

    public static void saveScaOutgoingLinePort(String scaOutgoingLinePort) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("sca_outgoing_line_port", scaOutgoingLinePort).apply();
    }

    public static void saveShortName(String shortName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("short_name", shortName).apply();
    }

    public static void saveXsiActionsPath(String actionsPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("xsi_actions_path", actionsPath).apply();
    }

    public static void saveXsiUrl(String xsiUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putString("xsi_url", xsiUrl).apply();
    }

    public static boolean isRememberPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("remember_password", false);
    }

    /**
     * Needs non-null settings and a non-empty "uName". The file name is that user plus
     * "callsettings.data". Errors are logged, not thrown.
     */
    public static void storeCallSettings(m callSettings) {
        String user = PreferenceUtil.getGlobalString("uName", null);
        if (callSettings == null || TextUtils.isEmpty(user)) {
            return;
        }
        try {
            Context context = appContext;
            try (FileOutputStream fos = context.openFileOutput(user + "callsettings.data", Context.MODE_PRIVATE)) {
                CryptoHelper.writeSealedObject(context, user, callSettings, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "", e);
        }
    }

    /**
     * URL, action path and PN FAC use encryptRsa, while password and config use encrypt. All are
     * keyed by the current username.
     */
    public static void storeRestoreInfo(String ucConfigXml, m callSettings) {
        Logger2.debug("RESTORE", "storing restoreInfo");
        String username = CallController.getInstance().getCurrentUsername();
        Context context = appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("restore_url", CryptoHelper.encryptRsa(context, username, getServerUrl()));
        editor.putString("restore_action_path", CryptoHelper.encryptRsa(context, username, getActionPath()));
        editor.putString("restore_user", username);
        editor.putString("restore_pass", CryptoHelper.encrypt(context, username, CallController.getInstance().getCurrentPassword()));
        editor.putInt("restore_token_type", CallController.getInstance().getTokenType());
        // This key spelling must match the one in clearRestoreInfo.
        editor.putBoolean("restore_remeber_pass", isRememberPassword());
        
        String restorePnFac = CallController.getInstance().getFacPNRetrieve();
        // When empty, any value stored earlier is left in place.
        if (!TextUtils.isEmpty(restorePnFac)) {
            editor.putString("key_restore_pn_fac", CryptoHelper.encryptRsa(context, username, restorePnFac));
        }
        editor.apply();

        // Written to "<username>config.xml". getStoredUCConfig reads it back and decrypts it with
        // decryptString.
        if (!TextUtils.isEmpty(ucConfigXml)) {
            String encrConfig = CryptoHelper.encrypt(context, username, ucConfigXml);
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(username + "config.xml", Context.MODE_PRIVATE);
                fos.write(encrConfig.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "", e);
            } finally {
                if ( fos != null ) {
                    try {
                        fos.close();
                    } catch ( Exception e ) {
                        Logger2.error(LOG_TAG, "Cannot close config file input stream", e );
                    }
                }
            }
        }
        storeCallSettings(callSettings);
    }

    public static void clearRestoreInfo() {
        Logger2.debug("RESTORE", "clearing restoreInfo");
        Context context = appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before the blanking below, because the file names are derived from it.
        final String user = prefs.getString("restore_user", "");

        SharedPreferences.Editor editor = prefs.edit();
        // Set to empty strings rather than removed, which is enough for hasRestoreInfo to return
        // false.
        editor.putString("restore_url", "");
        editor.putString("restore_action_path", "");
        editor.putString("restore_user", "");
        editor.putString("restore_pass", "");
        editor.putString("key_restore_pn_fac", "");
        editor.putInt("restore_token_type", -1);
        editor.putBoolean("restore_remeber_pass", false);
        editor.apply();

        boolean deletedConfig = context.deleteFile(user + "config.xml");
        Logger2.debug(LOG_TAG, "Config file deleted: " + deletedConfig);
        boolean deletedSettings = context.deleteFile(user + "callsettings.data");
        Logger2.debug(LOG_TAG, "Callsettings file deleted: " + deletedSettings);
    }

    // ---- Getters
    public static String getDisplayNameOrder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String displayName = prefs.getString("display_name_order", "");
        // Falls back to the UC configuration when nothing is stored.
        return TextUtils.isEmpty(displayName) ? CallController.getInstance().getUCConfiguration().getNameOrder() : displayName;
    }

    public static String getOwnLinePort() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("own_line_port", "");
    }

    public static String getScaIncomingLinePort() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("sca_incoming_line_port", "");
    }

    public static String getScaOutgoingLinePort() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("sca_outgoing_line_port", "");
    }

    /**
     * Order of preference: XSI root, then server address, then an empty string. Never returns
     * null.
     */
    public static String getServerUrl() {
        String xsiUrl = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT", null);
        String serverAddress = PreferenceUtil.getGlobalString("uServerAdd", null);
        if (!TextUtils.isEmpty(xsiUrl))
            return xsiUrl;
        else if (!TextUtils.isEmpty(serverAddress))
            return serverAddress;
        else
            return "";
    }

    public static String getShortName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String shortName = prefs.getString("short_name", "");
        // Same fallback as getDisplayNameOrder.
        return TextUtils.isEmpty(shortName) ? CallController.getInstance().getUCConfiguration().getShortName() : shortName;
    }

    /**
     * The key goes to readSealedObject. When it is non-empty, the settings are resealed through
     * storeCallSettings, which takes no key. Other failures return null.
     */
    public static m getStoredCallSettings(String key) {
        Logger2.debug("RESTORE", "getStoredCallSettings");
        String user = PreferenceUtil.getGlobalString("uName", null);
        m callSettings;
        try {
            Context context = appContext;
            try (FileInputStream fis = context.openFileInput(user + "callsettings.data")) {
                callSettings = (m) CryptoHelper.readSealedObject(context, user, fis, key);
                fis.close();
            }
            if (!TextUtils.isEmpty(key)) {
                // write the settings read with the given key back to storage
                storeCallSettings(callSettings);
            }
            return callSettings;
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "", e);
            if (e instanceof StreamCorruptedException
                    && !TextUtils.equals(key, CryptoHelper.getDeviceSerial())) {
                // retry with the device serial as key
                return getStoredCallSettings(CryptoHelper.getDeviceSerial());
            }
            return null;
        }
    }

    /**
     * Returns null when the file is missing, unreadable or cannot be decrypted.
     */
    public static String getStoredUCConfig() {
        Logger2.debug("RESTORE", "getStoredUCConfig");
        Context context = appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString("restore_user", "");

        StringBuilder inputstring = new StringBuilder();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(user + "config.xml");
            // Reads in chunks of 16 * 1024 = 16384 bytes.
            byte[] buffer = new byte[16 * 1024];
            int size;
            while ((size = fis.read(buffer)) != -1) {
                inputstring.append(new String(buffer, 0, size, StandardCharsets.UTF_8));
            }
            fis.close();
            return CryptoHelper.decryptString(appContext, user, inputstring.toString());
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "", e);
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception inner) {
                    Logger2.error(LOG_TAG, "Cannot close FileInputStream", inner );
                }
            }
            return null;
        }
    }

    /**
     * Same order of preference as getServerUrl: configured action path, then "uAction", then "".
     */
    public static String getActionPath() {
        String actionPath = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH", null);
        String xsiAction = PreferenceUtil.getGlobalString("uAction", null);
        if (!TextUtils.isEmpty(actionPath))
            return actionPath;
        else if (!TextUtils.isEmpty(xsiAction))
            return xsiAction;
        else
            return "";
    }

	public static void discardConfig(String password) {
	}
}
