/*
 * Keeps the VoIP engine signed in to SIP with the last configuration string it was given, and
 * passes the engine's sign-in results on to the registered listeners. connect initializes or
 * reconfigures the engine only when needed and then asks it to connect. initSipFromPush reuses the
 * stored configuration. The loginRequested flag is set by connect and initSipFromPush and cleared
 * by logout, and it decides whether a sign-out also counts as losing call functionality.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import app.logging.Logger2;
import app.util.UserAgents;

import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.sip.VoIPManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SIP registration of the VoIP client: connect with the device configuration, log out,
 * reconnect for a push, and tell CallFunctionalityListeners about the outcome.
 */
public class SipConnectionManager {

    private static final String TAG = Logger2.tagFor(SipConnectionManager.class);

    private final Context context;

    private final VoIPManager voipManager;

    private final ICallCallbacks callbacks;

    /**
     * Copy-on-write, so the notify loops walk a snapshot and a listener may register or unregister
     * during a callback without a ConcurrentModificationException.
     */
    private final List<CallFunctionalityListener> listeners = new CopyOnWriteArrayList<CallFunctionalityListener>();

    /**
     * Set before the engine is initialized, so it holds the last string even when init then fails;
     * initSipFromPush reuses it.
     */
    private String configXml;

    /**
     * True once a sign-in was asked for and false after logout; onSignOut reports unavailability
     * only while it is true.
     */
    private volatile boolean loginRequested;

    public SipConnectionManager(Context context, VoIPManager voipManager, ICallCallbacks callbacks) {
        this.context = context;
        this.voipManager = voipManager;
        this.callbacks = callbacks;
    }

    public void registerCallFunctionalityListener(CallFunctionalityListener listener) {
        // A null listener is ignored, and the contains check keeps duplicates out, so each
        // listener hears each event once.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void unregisterCallFunctionalityListener(CallFunctionalityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Synchronized, so concurrent connect calls run their init or update and their connectSip one
     * after another.
     */
    public synchronized boolean connect(String configXml) {
        // A null or empty configuration returns false without notifying listeners and without
        // replacing the stored configuration.
        if (TextUtils.isEmpty(configXml)) {
            Logger2.warning(TAG, "connect without configuration");
            return false;
        }
        // The engine is reconfigured unless the text is unchanged and the engine is initialized.
        // For example, a second call with the same string skips straight to connectSip.
        boolean sameConfig = configXml.equals(this.configXml) && voipManager.isInitialized();
        this.configXml = configXml;
        // A missing callbacks object or port becomes an empty string for the engine. The same
        // applies to a null device ID.
        String linePort = callbacks != null ? callbacks.getOwnLinePort() : null;
        if (linePort == null)
            linePort = "";
        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueId == null)
            uniqueId = "";
        String userAgent = UserAgents.userAgent(context);
        // An initialized engine gets updateConfig, whose result is not checked. A failed init
        // notifies listeners and returns before loginRequested is set.
        if (!sameConfig) {
            if (voipManager.isInitialized()) {
                voipManager.updateConfig(configXml, userAgent, linePort, uniqueId);
            } else if (!voipManager.init(configXml, userAgent, linePort, uniqueId)) {
                notifyUnavailable();
                return false;
            }
        }
        // Set before connectSip, so from here on onSignOut treats a sign-out as loss of call
        // functionality.
        loginRequested = true;
        boolean result = voipManager.connectSip();
        Logger2.info(TAG, "connect " + result);
        // Only a failed request is reported here; listeners learn of success through onSignIn.
        if (!result)
            notifyUnavailable();
        return result;
    }

    /**
     * Signs in again with the last configuration, after a push arrived while not registered.
     */
    public void initSipFromPush() {
        // Takes the full connect path only when the engine is uninitialized and a configuration is
        // stored. Otherwise connectSip is tried directly, even on an uninitialized engine.
        if (!voipManager.isInitialized() && configXml != null) {
            connect(configXml);
            return;
        }
        loginRequested = true;
        if (!voipManager.connectSip())
            notifyUnavailable();
    }

    public void prepareForPushHandling() {
        voipManager.forceUpdateNetworkState();
    }

    public boolean isConnected() {
        return voipManager.isSipConnected();
    }

    public boolean isReconnecting() {
        return voipManager.isSipReconnecting();
    }

    public void logout() {
        // Cleared before disconnectSip, so the following onSignOut reports the logout but not
        // unavailability.
        loginRequested = false;
        boolean result = voipManager.disconnectSip();
        Logger2.info(TAG, "logout " + result);
    }

    /**
     * The XSI side of the calling module comes up with the SIP side: the XSI call manager is
     * (re)created for the current request manager, its event channel opened, and the call push
     * token registered.
     */
    public void startXsi() {
        com.belrito.android.common.calls.controller.CallController controller =
                com.belrito.android.common.calls.controller.CallController.getInstance();
        // With no CallController nothing is started.
        if (controller == null)
            return;
        controller.startXsiCallManager();
        if (controller.getXsiCallManager() != null)
            controller.getXsiCallManager().startEventChannel();
        // A push token that the push service handed on earlier is registered for call pushes now.
        if (!TextUtils.isEmpty(controller.getCallPushToken()))
            app.calls.PushRegistration.refreshAsync();
    }

    /**
     * Sign-in finished (from the VoIP engine's handler).
     */
    public void onSignIn() {
        // Two passes: every listener gets onSipLoginCompleted before any gets
        // onCallFunctionalityAvailable.
        for (CallFunctionalityListener listener : listeners) {
            listener.onSipLoginCompleted();
        }
        for (CallFunctionalityListener listener : listeners) {
            listener.onCallFunctionalityAvailable();
        }
    }

    /**
     * The reason is only logged; listeners just hear that call functionality is unavailable.
     */
    public void onSignInFailed(int reason) {
        Logger2.warning(TAG, "sign in failed " + reason);
        notifyUnavailable();
    }

    public void onSignOut() {
        // Logout completion always goes out; unavailability follows only if a sign-in was
        // requested.
        for (CallFunctionalityListener listener : listeners) {
            listener.onSipLogoutCompleted();
        }
        if (loginRequested)
            notifyUnavailable();
    }

    private void notifyUnavailable() {
        for (CallFunctionalityListener listener : listeners) {
            listener.onCallFunctionalityUnavailable();
        }
    }
}
