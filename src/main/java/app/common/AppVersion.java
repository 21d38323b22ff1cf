package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.logging.Logger2;

/**
 * The installed app's version as the package manager reports it.
 */
public final class AppVersion {

    private static final String TAG = "AppVersion";

    private AppVersion() {
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error(TAG, "package info not available", e);
            return null;
        }
    }

    /**
     * The version name, e.g. "3.2.1"; empty when unknown.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version name (what user agents and login menus show).
     */
    public static String getVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * Same as getVersion, for screens that display it.
     */
    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * Label for headers: "<app name> <version name>".
     */
    public static String getVersionLabel(Context context) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return appName + " " + getVersionName(context);
    }
}
