package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObservable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.swisscom.businesstelephony.android.R;

import app.call.callbacks.CallingModuleManager;
import app.actions.XsiSessionManager;
import app.conversation.AppSettings;
import app.http.HttpManager;
import app.http.UCaaSManager;
import app.logging.Logger2;

import com.belrito.android.common.login.LoginCredentials;

import core.client.android.common.settings.CredentialsInfo;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The application: owns the one AppInitializer, the local database, the app mode and the
 * unread/notification counters, and knows whether any activity is in the foreground.
 */
public class IrisApp extends Application {

    private static final String TAG = "IrisApp";

    public enum AppMode {
        FULL_MODE,
        SOFT_PHONE_MODE,
        ML_MODE
    }

    private AppInitializer appInitializer;
    private DiscoveryManager discoveryManager;
    private DatabaseManager databaseManager;
    private AppMode appMode;
    private int startedActivities;
    private int unreadCount;
    private String logoutMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        IrisUtils.setAppContext(this);
        HttpManager.setAppContext(this);
        UCaaSManager.setContext(this);
        createNotificationChannels();
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        AppSettings.init(this);
        AppSettings.getInstance().setCredentialsListener(this::onSignInCredentials);
        XsiSessionManager.init(this);
        // The calling module's controller names the app in the user agent of every server request.
        CallingModuleManager.getInstance();
        appInitializer = new AppInitializer(this);
        appInitializer.initAsync();
        appInitializer.initIfNeeded();
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getNotificationManager();
            NotificationChannel sound = new NotificationChannel("CHAT_NOTIFICATIONS_SOUND",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel silent = new NotificationChannel("CHAT_NOTIFICATIONS_SILENT",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            silent.setSound(null, null);
            manager.createNotificationChannel(sound);
            manager.createNotificationChannel(silent);
        }
    }

    /**
     * The login screen finished with credentials: the app's LoginActivity signs in with them.
     */
    private void onSignInCredentials(CredentialsInfo credentials, Activity activity) {
        Logger2.info(TAG, "Credentials entered, starting sign-in");
        Intent intent = new Intent(activity, org.belrito.iris.activity.LoginActivity.class);
        intent.setAction(org.belrito.iris.activity.LoginActivity.ACTION_DO_LOGIN);
        intent.putExtra(com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO,
                (LoginCredentials) credentials);
        activity.startActivity(intent);
    }

    public AppInitializer getAppInitializer() {
        return appInitializer;
    }

    /** Other names callers use for the one AppInitializer. */
    public AppInitializer getAppComponent() {
        return appInitializer;
    }

    public AppInitializer getLoginManager() {
        return appInitializer;
    }

    public AppInitializer getConfigService() {
        return appInitializer;
    }

    public AppInitializer getSessionProvider() {
        return appInitializer;
    }

    public AppInitializer getSchedulerProvider() {
        return appInitializer;
    }

    public synchronized DiscoveryManager getDiscoveryManager() {
        if (discoveryManager == null) {
            discoveryManager = new DiscoveryManager();
        }
        return discoveryManager;
    }

    /**
     * The local database of the signed-in user; null while no user name is stored.
     */
    public synchronized DatabaseManager getDatabaseManager() {
        if (databaseManager == null && isUserSessionActive()) {
            databaseManager = new DatabaseManager(this, PreferenceUtil.getUserName());
        }
        return databaseManager;
    }

    public DatabaseManager getDatabase() {
        return getDatabaseManager();
    }

    public ContentObservable getContentObserver() {
        return getDatabaseManager();
    }

    /**
     * Closes the user's database and forgets the cached login state, after a sign-out.
     */
    public synchronized void resetSession() {
        Logger2.debug(TAG, "resetSession");
        if (databaseManager != null) {
            databaseManager.close();
            databaseManager = null;
        }
        appInitializer.clearCachedState();
        XsiSessionManager.getInstance().reset(true);
        // The chat service session ends with the user's (nothing happens when it never started).
        app.chat.listener.ScfModuleManager.destroy();
        appMode = null;
        unreadCount = 0;
    }

    public boolean isUserSessionActive() {
        return !android.text.TextUtils.isEmpty(PreferenceUtil.getUserName());
    }

    public void setAppMode(AppMode appMode) {
        this.appMode = appMode;
    }

    public AppMode getAppMode() {
        return appMode;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        PreferenceUtil.putUserInt("notification_unread_count", unreadCount);
    }

    /**
     * Stores the unread count of one conversation and returns the count its notification shows.
     * -1 means "count from the database".
     */
    public int updateNotificationCount(String owner, int notificationUnreadCount, int notificationId) {
        int count = notificationUnreadCount;
        if (count < 0) {
            DatabaseManager db = getDatabaseManager();
            count = db != null ? db.getUnreadMessageCount(owner) : 0;
        }
        PreferenceUtil.putUserInt("notification_unread_count_" + owner, count);
        Logger2.debug(TAG, "updateNotificationCount " + owner + " id " + notificationId + " count " + count);
        return count;
    }

    public void updateBadges() {
        DatabaseManager db = getDatabaseManager();
        if (db != null) {
            setUnreadCount(db.getUnreadCount());
        }
    }

    /**
     * Remembers a forced logout so the home screen can sign out when it next comes up.
     */
    public void updateLogoutState(boolean loggedIn, String message) {
        this.logoutMessage = message;
    }

    public Notification getForceLogoutNotification() {
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.setAction("action_de_register");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= android.app.PendingIntent.FLAG_IMMUTABLE;
        }
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(this, 1002, intent, flags);
        return new NotificationCompat.Builder(this, "CHAT_NOTIFICATIONS_SOUND")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(logoutMessage)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Signs the user out of the messaging server and the session; the login screen follows.
     */
    public void signOut(boolean userInitiated, Activity activity) {
        Logger2.info(TAG, "signOut userInitiated=" + userInitiated);
        PreferenceUtil.putBoolean("autoLogin", false);
        app.actions.MUCManager.onLogout();
        HttpManager.getInstance().logout(activity);
    }

    public static int countOccurrences(String text, char c) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0) {
                startedActivities--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
