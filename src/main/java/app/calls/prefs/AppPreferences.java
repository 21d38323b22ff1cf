/*
 * Static getters and setters over the default SharedPreferences of a context taken once from
 * CallController when the class loads, each reading or writing one fixed key with its own default.
 * Setters use apply, so a later read in this process sees the new value at once while the disk
 * write finishes in the background.
 */
package app.calls.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

import java.util.UUID;

import app.logging.Logger2;

public class AppPreferences {

    protected static final String logTag = Logger2.getTag(AppPreferences.class);

    /**
     * Read once during class initialisation; every method below uses this context, so it stays
     * whatever CallController returned at that moment.
     */
    protected static final Context appContext = CallController.getInstance().getContext();

    /**
     * Returns 3 when persona_management was never stored.
     */
    public static int getPersonaManagement() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("persona_management", 3);
    }

    /**
     * Created lazily: a call that finds an empty value makes a random UUID, strips its dashes to
     * leave 32 hex characters, and saves it, so later calls return the same id.
     */
    public static String getOrCreateDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        String id = prefs.getString("generated_device_id", "");

        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("generated_device_id", id).apply();
        }

        return id;
    }

    public static String getOwnPhoneNumber() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("own_phone_number", "");
    }

    /**
     * Logging to file and logging in general both default to off when unset.
     */
    public static boolean isLogWritingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("is_log_writing_enabled", false);
    }

    public static boolean isLoggingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("is_logging_enabled", false);
    }

    /**
     * Unset counts as active here; callers needing another fallback use isVoipModeActiveOrDefault.
     */
    public static boolean isVoipModeActive() {
        return isVoipModeActiveOrDefault(true);
    }

    public static boolean isVoipModeActiveOrDefault(boolean fallback) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_voip_mode_active", fallback);
    }

    /**
     * Unset means enabled.
     */
    public static boolean isVoipOverCellularEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("key_voip_over_celluar_enabled", true);
    }

    public static void setCrashReportingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("is_crash_reporting_enabled", enable).apply();
    }

    public static void setPersonaManagement(int personaManagement) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("persona_management", personaManagement).apply();
    }

    public static void setLogWritingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("is_log_writing_enabled", enable).apply();
    }

    public static void setLoggingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("is_logging_enabled", enable).apply();
    }

    public static void setOwnPhoneNumber(String number) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("own_phone_number", number).apply();
    }

    public static void setPacketLoggingEnabled(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("is_packet_logging_enabled", enable).apply();
    }

    public static void setVoipModeActive(boolean voipModeActive) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("key_voip_mode_active", voipModeActive).apply();
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("key_voip_over_celluar_enabled", enabled).apply();
    }
}
