/*
 * Static accessors over the default SharedPreferences, each bound to one fixed key: an emergency
 * redirect URL, an outgoing call option, a push registration id with its reregistration timestamp,
 * and a one-time location dialog flag. The context comes from CallController when the class loads,
 * and setters write with apply.
 */
package app.calls.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

public class EmergencyPreferences {

    protected static final Context appContext = CallController.getInstance().getContext();

    public static String getEmergencyRedirectUrl() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("emergency_redirect_url", "");
    }

    /**
     * Returns -1 when no option was ever saved.
     */
    public static int getOutgoingCallOption() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("outgoing_call_option", -1);
    }

    /**
     * Returns 0 until a timestamp is stored.
     */
    public static long getPushReregistrationTimestamp() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("push_reregistration_timestamp", 0);
    }

    /**
     * Unlike the other string getter here the default is null, not empty, so callers must handle
     * null.
     */
    public static String getPushRegistrationId() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("push_registration_id", null);
    }

    public static void setEmergencyRedirectUrl(String redirectUrl) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("emergency_redirect_url", redirectUrl).apply();
    }

    public static void setOutgoingCallOption(int option) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("outgoing_call_option", option).apply();
    }

    public static void setPushReregistrationTimestamp(long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("push_reregistration_timestamp", timestamp).apply();
    }

    public static void setPushRegistrationId(String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("push_registration_id", registrationId).apply();
    }

    public static void setOneTimeEmergencyLocationDialog(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("one_time_emergency_location_dialog", value).apply();
    }

    /**
     * Starts out true and stays true until the setter stores false.
     */
    public static boolean isOneTimeEmergencyLocationDialog() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("one_time_emergency_location_dialog", true);
    }
}
