/*
 * Keeps the device's push-notification registration on the XSI server in step with the
 * registration id stored in EmergencyPreferences. Public entry points either run synchronously or
 * wrap the same work in a singleton callback started on a new thread. The stored id is the shared
 * state: deleteRegistrationThen clears it before asking the server to delete, and only a
 * successful newPushNotificationRegistration reply stores it again with a timestamp, so a blank id
 * means no confirmed registration. Server replies are handled on fresh threads, and follow-up
 * steps run as callbacks after the delete reply.
 */
package app.calls;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import app.calls.prefs.AppPreferences;
import app.calls.prefs.CallPreferences;
import app.calls.prefs.EmergencyPreferences;
import app.logging.Logger2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;

import java.util.ArrayList;
import java.util.Map;

public final class PushRegistration {
    /**
     * 86,400,000 ms; a refresh re-sends an unchanged registration only once the last success is
     * older than this.
     */
    private static final int REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000; // 24 hours
    private static final String LOG_TAG = "CallPushRegistration";

    /**
     * With a stored id, deletion runs first and DeregisterAction clears the XSI manager after the
     * reply; with none, the manager is cleared at once.
     */
    private final static void deregisterPush() {
        Logger2.info(LOG_TAG, "deregisterPush");

        String id = EmergencyPreferences.getPushRegistrationId();

        if ((id != null) && !StringsKt.isBlank(id)) {
            deleteRegistrationThen(id, DeregisterAction.INSTANCE);
        } else {
            CallController.getInstance().clearXsiManager();
        }
    }

    /**
     * Unlike a refresh, this always re-registers: a stored id is deleted first and
     * ForceRefreshDeleteAction registers under the current id, while with no stored id it
     * registers directly.
     */
    private final static void forceRefreshRegistration() {
        Logger2.info(LOG_TAG, "forceRefresh");

        String prevId = EmergencyPreferences.getPushRegistrationId();

        if ((prevId != null) && !StringsKt.isBlank(prevId)) {
            deleteRegistrationThen(prevId, ForceRefreshDeleteAction.INSTANCE);
        } else {
            registerPushToken(buildRegistrationId());
        }
    }

    /**
     * Compares the stored id with the id built now. With none stored, it registers. Equal ids
     * re-register only if the last success is over 24 hours old. Different ids, e.g. after the
     * username suffix changed, delete the old registration and then register the new one.
     */
    private final static void refreshRegistrationNow() {
        Logger2.info(LOG_TAG, "refresh");

        String prevId = EmergencyPreferences.getPushRegistrationId();
        String regid = buildRegistrationId();

        if ((prevId != null) && !StringsKt.isBlank(prevId)) {
            if (Intrinsics.areEqual(regid, prevId)) {
                long lastReg = EmergencyPreferences.getPushReregistrationTimestamp();
                // E.g. last success at t=0 and now at 90,000,000 ms: the gap exceeds 86,400,000,
                // so it re-registers; the 0 written by deleteRegistrationThen therefore counts as
                // stale.
                if (System.currentTimeMillis() - lastReg > REFRESH_INTERVAL_MS) {
                    Logger2.info(LOG_TAG, "Already have an active registration for this Id - doing reregistration");

                    registerPushToken(regid); // We have an active registration for this Id, but it's very old so do re-registration.
                } else {
                    Logger2.info(LOG_TAG, "Already have an active registration for this Id");
                }
            } else {
                // The new id is captured here and registered only after the delete reply, on the
                // thread the delete callback starts.
                deleteRegistrationThen(prevId, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        Logger2.info(LOG_TAG, "Request: deletePushNotificationRegistration from refresh");

                        reregister(regid);
                        return Unit.INSTANCE;
                    }
                });
            }
        } else {
            registerPushToken(regid);
        }
    }

    /**
     * Needs a non-blank push token from the controller; a missing token, or any exception while
     * building or sending the request, is reported as a failure, which clears the stored id.
     */
    private final static void registerPushToken(String regid) {
        Logger2.info(LOG_TAG, "register");

        CallController controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        String pushToken = controller.getCallPushToken();

        if ((pushToken == null) || StringsKt.isBlank(pushToken)) {
            reportRegistrationFailure();
        } else {
            try {
                sendRegistrationToServer(regid, pushToken);
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "Failed to complete token refresh", e);

                reportRegistrationFailure();
            }
        }
    }

    /**
     * Concatenates Android ID, package name, the fixed "-Android-" marker and the current
     * username, e.g. "abc123" + "com.x" + "-Android-" + "bob" gives "abc123com.x-Android-bob".
     */
    private final static String buildRegistrationId() {
        CallController controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        Context appContext = controller.getContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "CallController.getInstance().context");

        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        appContext = controller.getContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "CallController.getInstance().context");

        String appPackage = appContext.getPackageName();

        controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        String currentUser = controller.getCurrentUsername();

        return androidId + appPackage + "-Android-" + currentUser;
    }

    public final static String getRegistrationId() {
        return buildRegistrationId();
    }

    /**
     * Same parts as buildRegistrationId with "-MWI" appended, so the voicemail-only id never
     * equals the call id for the same user.
     */
    private final static String buildMwiRegistrationId() {
        CallController controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        Context appContext = controller.getContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "CallController.getInstance().context");

        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        appContext = controller.getContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "CallController.getInstance().context");

        String appPackage = appContext.getPackageName();

        controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        String currentUser = controller.getCurrentUsername();

        return androidId + appPackage + "-Android-" + currentUser + "-MWI";
    }

    public final static String getMwiRegistrationId() {
        return buildMwiRegistrationId();
    }

    /**
     * True only after a successful registration reply has stored an id that no delete or failure
     * has cleared since.
     */
    public final static boolean isPushRegistered() {
        String regid = EmergencyPreferences.getPushRegistrationId();

        return (regid != null) && !StringsKt.isBlank(regid);
    }

    /**
     * Clearing the stored id makes the next refresh register from scratch; the controller is then
     * notified.
     */
    private final static void reportRegistrationFailure() {
        Logger2.info(LOG_TAG, "pushRegistrationFailed");

        EmergencyPreferences.setPushRegistrationId(null);

        CallController.getInstance().onPNRegisterFailed();
    }

    /**
     * ThreadsKt.thread with start true, not daemon, no class loader, no name and priority -1 (left
     * unset) runs the callback at once on a new thread; the other Async methods use the same
     * pattern.
     */
    public final static void deregisterAsync() {
        ThreadsKt.thread(true, false, null, null, -1, LogoutDeregisterAction.INSTANCE);
    }

    public final static void deregister() {
        deregisterPush();
    }

    public final static void refreshAsync() {
        ThreadsKt.thread(true, false, null, null, -1, RefreshAction.INSTANCE);
    }

    public final static void refreshRegistration() {
        refreshRegistrationNow();
    }

    public final static void forceRefreshAsync() {
        ThreadsKt.thread(true, false, null, null, -1, ForceRefreshRequestAction.INSTANCE);
    }

    public final static void forceRefresh() {
        forceRefreshRegistration();
    }

    public final static void onRegistrationFailed() {
        reportRegistrationFailure();
    }

    public final static void refreshPushVoIPOffAsync() {
        ThreadsKt.thread(true, false, null, null, -1, RefreshVoIPOffAction.INSTANCE);
    }

    /**
     * The argument becomes the id sent to the server and stored on success.
     */
    public final static void reregister(String previousRegistrationId) {
        registerPushToken(previousRegistrationId);
    }

    /**
     * Local state is cleared before the request, so the id counts as unregistered even if the
     * server call fails. onComplete runs on a new thread after any reply, whatever its code. If
     * building the request throws, the error is logged and onComplete never runs.
     */
    private final static void deleteRegistrationThen(String id, final Function0<Unit> onComplete) {
        EmergencyPreferences.setPushRegistrationId(null);
        EmergencyPreferences.setPushReregistrationTimestamp(0);

        try {
            CallController controller = CallController.getInstance();
            Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

            controller.getXsiManager().deletePushNotificationRegistration(id, null, new IResultCallback() {
                @Override
                public final void onRequestFinished(int code, Variant response, int httpStatusCode, Map<String, String> errors) {
                    new Thread() {
                        @Override
                        public void run() {
                            onComplete.invoke();
                        }
                    }.start();
                }
            });
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "", e);
        }
    }

    public final static void deleteRegistration(String registrationId, Function0<Unit> onComplete) {
        deleteRegistrationThen(registrationId, onComplete);
    }

    /**
     * Builds one token entry whose event list depends on settings. Call events need audio enabled
     * and either anonymous calls not blocked or VoIP mode active. MWI needs send-ringing plus MWI
     * enabled in the last call settings. If neither condition holds, the list is empty but the
     * registration is still sent.
     */
    private final static void sendRegistrationToServer(final String regid, final String token) throws Exception {
        Logger2.info(LOG_TAG, "sendRegistrationToServer");

        CallController controller = CallController.getInstance();
        ArrayList<String> typesList = new ArrayList<String>();

        Intrinsics.checkNotNullExpressionValue(controller, "controller");

        if (controller.isAudioEnabled()) {
            CallPreferences config = controller.getUCConfiguration();
            Intrinsics.checkNotNullExpressionValue(config, "controller.ucConfiguration");


            if (!config.isAnonymousBlocked() || AppPreferences.isVoipModeActive()) {
                typesList.addAll(CollectionsKt.listOf(new String[]{
                        "NEW_CALL",
                        "CALL_UPD",
                        "RNG_SPLSH"
                }));
            }
        }

        if (controller.getUCConfiguration().isSendRinging()
                && (controller.getLastCallSettingsData() != null)
                && controller.getLastCallSettingsData().isMwiEnabled()) {
            typesList.add("MWI");
        }


        XsiManager.PushNotificationToken notificationToken = new XsiManager.PushNotificationToken();
        notificationToken.m_name = token;
        notificationToken.m_notificationEvents = typesList;

        XsiManager.PushNotificationToken[] tokens = new XsiManager.PushNotificationToken[] {
                notificationToken
        };

        Context context = controller.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "controller.context");

        PackageManager packageManager = context.getPackageManager();

        Context controllerContext = controller.getContext();
        Intrinsics.checkNotNullExpressionValue(controllerContext, "controller.context");

        // getPackageInfo throws NameNotFoundException for an unknown package; registerPushToken
        // turns that into a registration failure.
        PackageInfo packageInfo = packageManager.getPackageInfo(controllerContext.getPackageName(), 0);

        final String versionName = packageInfo.versionName;
        final String packageName = packageInfo.packageName;

        controller.getXsiManager().newPushNotificationRegistration(
                packageName, versionName, regid,
                "Android", Build.VERSION.SDK_INT + "", tokens,
                new IResultCallback() {
                    @Override
                    public final void onRequestFinished(final int code, final Variant response, int httpStatusCode,
                                                        Map<String, String> errors) {
                        new Thread() {
                            @Override
                            public void run() {
                                // A non-zero code means failure and clears the stored id. On zero,
                                // the id and time are stored before the controller is told and
                                // call settings are synced, so isPushRegistered is already true
                                // for those follow-ups.
                                if (code != 0) {
                                    onRegistrationFailed();
                                } else {
                                    EmergencyPreferences.setPushRegistrationId(regid);
                                    EmergencyPreferences.setPushReregistrationTimestamp(System.currentTimeMillis());

                                    CallController.getInstance().onPNRegisterSuccesfull();

                                    CallSettingsSync.syncCallSettings();
                                }

                                Logger2.info(LOG_TAG, "Request: newPushNotificationRegistration Code: "
                                        + code + "--->" + response);
                            }
                        }.start();
                    }
                });
    }
}
