/*
 * Buffers incoming push messages in a list and handles them one at a time from the head once the
 * app and the SIP connection allow. enqueueNotification filters on registration id, parses the
 * payload into a typed notification and, if init is complete, calls processNotifications, which
 * handles the head entry and recurses after each consumed one. When SIP is active but
 * disconnected, the queue registers itself as a connection listener; its callbacks resume
 * processing on a new thread or, if still disconnected past a two-minute deadline renewed by each
 * accepted message, drop the backlog.
 */
package app.calls;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.CallFunctionalityListener;
import com.belrito.android.common.connection.SipConnectionManager;

import app.calls.prefs.EmergencyPreferences;
import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PushNotificationQueue implements CallFunctionalityListener {
    private static final String LOG_TAG = Logger2.tagFor(PushNotificationQueue.class);
    /**
     * Filled by enqueueNotification and drained by processNotifications; additions, removals and
     * clears take its monitor.
     */
    private final ArrayList<PushNotification> pendingNotifications = new ArrayList<>();

    /**
     * Epoch milliseconds after which a still-disconnected SIP callback drops the backlog; -1 until
     * the first accepted message.
     */
    private long reconnectDeadline = -1;

    /**
     * This method's lock and the list lock are both reentrant, so the recursive calls on the same
     * thread do not block.
     */
    private synchronized void processNotifications() {
        Logger2.info(LOG_TAG, "[TESTING] processNextNotification size: " + pendingNotifications.size());
        // Runs before the empty check, so it happens on every call.
        CallController.getInstance().getSipConnectionManager().prepareForPushHandling();

        synchronized (pendingNotifications) {
            if (pendingNotifications.isEmpty()) {
                return;
            }

            final PushNotification notification = pendingNotifications.get(0);
            if (notification == null) {
                return;
            }

            CallController controller = CallController.getInstance();
            SipConnectionManager sipConnectionManager = controller.getSipConnectionManager();

            Context context = controller.getContext();

            Logger2.info(LOG_TAG, "[TESTING] processNextNotification type: " + notification.getType());

            // Deregister entries are handled whatever the SIP state and, unlike MWI and
            // ring-splash entries, without recursing; later entries wait for the next processing
            // call unless cleared.
            if (PushNotification.TYPE_DEREGISTER.equalsIgnoreCase(notification.getType())) {
                pendingNotifications.remove(notification);

                String reason = ((DeregisterNotification) notification).getReason();
                // Token limit reached: the user is told and the backlog is dropped. Then, with a
                // cached UC configuration, a forced logout follows; without one, restore info is
                // cleared and the server registration is deleted in the background.
                if ("DeviceTokenLimitExceeded".equals(reason)) {
                    ToastUtil.show(context, context.getString(R.string.deviceTokenLimitExceededMessage));

                    pendingNotifications.clear();

                    if (controller.hasUCConfiguration()) {
                        controller.onPNForceLogout();
                    } else {
                        controller.clearRestoreInfo();
                        PushRegistration.deregisterAsync();
                    }
                } else if ("RegistrationFailed".equals(reason)) {
                    if (controller.hasUCConfiguration()) {
                        PushRegistration.forceRefreshAsync();
                    } else {
                        controller.clearRestoreInfo();
                    }
                }
            } else if (PushNotification.TYPE_MWI.equals(notification.getType())) {
                pendingNotifications.remove(notification);
                controller.notifyVoiceMailMessageCountChanged(((VoiceMailNotification) notification).getNewVoiceMailCount());
                processNotifications();
            } else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType())) {
                pendingNotifications.remove(notification);
                controller.notifyRingSplash((RingSplashNotification) notification);
                processNotifications();
            } else if (controller.isSipActive()) {
                if (sipConnectionManager.isConnected()) {
                    Logger2.debug(LOG_TAG, "[reconnectSip] handle notification");
                    pendingNotifications.remove(notification);
                    if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
                        controller.getSipCallManager().handlePushNotification(((NewCallNotification) notification).getData());
                        controller.onNewCallPushNotification();
                    } else if (PushNotification.TYPE_UCC.equals(notification.getType())) {
                        controller.getSipCallManager().handlePushNotification(((UccNotification) notification).getData());
                    }
                    processNotifications();
                } else {
                    // The head stays queued, and the listener callbacks resume processing.
                    if (sipConnectionManager.isReconnecting()) {
                        Logger2.debug(LOG_TAG, "[reconnectSip] Reconnecting the SIP");
                        sipConnectionManager.registerCallFunctionalityListener(this);

                    } else {
                        // With no reconnect under way, SIP is started from push only if a UC
                        // configuration is cached; without one nothing can connect, so all entries
                        // are dropped.
                        if (controller.hasUCConfiguration()) {
                            Logger2.debug(LOG_TAG, "[reconnectSip] initSIPFromPush ");
                            sipConnectionManager.registerCallFunctionalityListener(this);
                            sipConnectionManager.initSipFromPush();
                        } else {
                            Logger2.warn(LOG_TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
                            pendingNotifications.clear();
                        }
                    }
                }
            } else {
                // SIP is off, so a new call is shown as missed and the whole backlog is discarded.
                Logger2.warn(LOG_TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
                if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
                    String sender = ((NewCallNotification) notification).getSender();
                    controller.showMissedCallsNotification(((NewCallNotification) notification).getCallingNumber(), null, sender);
                }
                pendingNotifications.clear();
            }
        }
    }

    /**
     * Processing can wait on both locks and recurse through the queue, so it runs on a new thread
     * instead of the caller's.
     */
    public void startProcessing() {
        new Thread() {
            @Override
            public void run() {
                processNotifications();
            }
        }.start();
    }

    /**
     * Returns true only when the payload's registrationId matches the stored push registration id
     * and its type is one of five known codes; e.g. a message for an older registration id returns
     * false and queues nothing.
     */
    public boolean enqueueNotification(HashMap<String, String> data) {
        Logger2.info(LOG_TAG, "[TESTING] onNewPushNotification");

        String id = EmergencyPreferences.getPushRegistrationId();
        String registrationId = data.get("registrationId");

        boolean handled = false;

        if (!TextUtils.isEmpty(id) && id.equals(registrationId)) {
            String type = data.get("type");

            if (PushNotification.TYPE_NEW_CALL.equals(type)) {
                NewCallNotification notification = new NewCallNotification();
                notification.parse(data);

                synchronized (pendingNotifications) { pendingNotifications.add(notification); }
                handled = true;
            } else if (PushNotification.TYPE_DEREGISTER.equals(type)) {
                DeregisterNotification notification = new DeregisterNotification();
                notification.parse(data);

                synchronized (pendingNotifications) { pendingNotifications.add(notification); }
                handled = true;
            } else if (PushNotification.TYPE_CALL_UPDATE.equals(type)) {
                UccNotification notification = new UccNotification();
                notification.parse(data);

                synchronized (pendingNotifications) { pendingNotifications.add(notification); }
                handled = true;
            } else if (PushNotification.TYPE_MWI.equals(type)) {
                VoiceMailNotification notification = new VoiceMailNotification();
                notification.parse(data);

                synchronized (pendingNotifications) { pendingNotifications.add(notification); }
                handled = true;
            } else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
                RingSplashNotification notification = new RingSplashNotification();
                notification.parse(data);

                synchronized (pendingNotifications) { pendingNotifications.add(notification); }
                handled = true;
            }

            if (handled) {
                // Each accepted message sets the deadline to now plus 120000 ms, e.g. arriving at
                // t=1000 gives 121000.
                reconnectDeadline = System.currentTimeMillis() + 2 * 60 * 1000;
                // Before init completes, entries only pile up until processing is started later.
                if (CallController.getInstance().isInitCompleted()) {
                    processNotifications();
                }
            }
        }

        return handled;
    }

    @Override
    public void onCallFunctionalityAvailable() {
        Logger2.debug(LOG_TAG, "[reconnectSip] onCallFunctionalityAvailable");
        SipConnectionManager sipConnectionManager = CallController.getInstance().getSipConnectionManager();
        sipConnectionManager.unregisterCallFunctionalityListener(this);

        // Gives up only when still disconnected and past the deadline; otherwise processing
        // resumes on a new thread, keeping the locks and recursion off the callback thread.
        if (!sipConnectionManager.isConnected() && System.currentTimeMillis() >= reconnectDeadline) {
            Logger2.warn(LOG_TAG, "[reconnectSip] reconnect - failed after two minutes - can't connect to server, do nothing");
            synchronized (pendingNotifications) { pendingNotifications.clear(); }
        } else {
            new Thread() {
                @Override
                public void run() {
                    processNotifications();
                }
            }.start();
        }
    }

    @Override
    public void onCallFunctionalityUnavailable() {
        Logger2.debug(LOG_TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    }

    @Override
    public void onSipLoginCompleted() {
        Logger2.debug(LOG_TAG, "[reconnectSip] onSipLoginCompleted");
        onSipQuickLoginCompleted();
    }

    @Override
    public void onSipLogoutCompleted() {
        Logger2.debug(LOG_TAG, "[reconnectSip] onSipLogoutCompleted");
        CallController.getInstance().getSipConnectionManager().unregisterCallFunctionalityListener(this);
        CallController.getInstance().clearRestoreInfo();

    }

    @Override
    public void onSipQuickLoginCompleted() {
        Logger2.debug(LOG_TAG, "[reconnectSip] onSipQuickLoginCompleted");

        SipConnectionManager sipConnectionManager = CallController.getInstance().getSipConnectionManager();
        sipConnectionManager.unregisterCallFunctionalityListener(this);

        if (!sipConnectionManager.isConnected() && System.currentTimeMillis() >= reconnectDeadline) {
            Logger2.warn(LOG_TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
            synchronized (pendingNotifications) { pendingNotifications.clear(); }
        } else {
            new Thread() {
                @Override
                public void run() {
                    processNotifications();
                }
            }.start();
        }

    }
}
