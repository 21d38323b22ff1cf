/*
 * Creates the two notification channels at construction on API 26 and later. It posts and cancels
 * call notifications built by the builder classes, and starts and stops the foreground service
 * that carries the in-call notification. Each kind of notification has its own fixed id, so
 * posting again replaces what is shown and cancel removes it. Service starts and stops are queued
 * on one static single-thread executor and also take the instance lock, so they run one after
 * another in request order. Listener callbacks run synchronously on whichever thread calls the
 * show or cancel method.
 */
package com.belrito.android.common.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.swisscom.businesstelephony.android.R;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.service.IncallStateNotificationForegroundService;

import com.belrito.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts and cancels call-related notifications under fixed ids. It also tells the registered
 * NotificationCallback listeners when missed-call or voicemail state changes.
 */
public class CallNotificationManager {

    /**
     * One id per kind of notification; NotificationManager.notify with an id already shown
     * replaces that notification.
     */
    private static final int VOICEMAIL_ID = 7;
    private static final int MISSED_CALL_ID = 8;
    private static final int ALTERNATE_CALLING_ID = 9;
    private static final int RING_SPLASH_ID = 10;
    private static final int IM_INTENT_ID = 11;

    private static final String TAG = Logger.tagFor(CallNotificationManager.class);
    /**
     * Taken by the service start and stop tasks; each instance has its own lock, while the
     * executor below is shared by all instances.
     */
    private final Object lock = new Object();
    /**
     * Runs the in-call service's starts and stops one at a time, in the order they were asked for,
     * also across the managers that each configuration of the call controller creates.
     */
    private static final ExecutorService serviceExecutor = Executors.newSingleThreadExecutor();
    private Context context;
    /**
     * Activity class handed to the missed-call, ring-splash and voicemail builders as the target
     * of their tap intents.
     */
    private Class<?> serviceClass;
    private NotificationManager notificationManager;
    /**
     * Filled by register, which skips null; a listener registered twice is called twice per event.
     */
    private List<NotificationCallback> listeners = new ArrayList<>();

    public CallNotificationManager(Context context, Class<?> classForActivityBroadcast) {
        Logger.info(TAG, "CallNotificationManager()#");
        this.context = context;
        serviceClass = classForActivityBroadcast;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These channel ids must equal the ids the builders pass to
            // NotificationCompat.Builder. Creating a channel whose id already exists only updates
            // a few fields such as its name, so the sound and vibration set here take effect only
            // the first time.
            createMissedCallChannel(notificationManager, "Call (Missed, VM, RingSplash)", context.getString(R.string.call_notification_channel_name), "android.resource://" + context.getPackageName()  + "/" + R.raw.notification_sound);
            createOngoingCallChannel(notificationManager, "Ongoing call", context.getString(R.string.ongoing_call_text));
        }
    }

    /**
     * High importance with lights, vibration, badge, public lock-screen visibility and the app's
     * raw notification sound, played with notification usage.
     */
    @TargetApi(26)
    private static void createMissedCallChannel(NotificationManager notificationManager, String id, String name, String ringSplash) {
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        AudioAttributes audioAttributes = (new AudioAttributes.Builder())
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        notificationChannel.setSound(Uri.parse(ringSplash), audioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);

    }

    /**
     * Low importance; the null sound and null vibration pattern make this channel silent.
     */
    @TargetApi(26)
    private static void createOngoingCallChannel(NotificationManager notificationManager, String id, String name) {
        NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound((Uri) null, (AudioAttributes) null);
        notificationChannel.setVibrationPattern((long[]) null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Scans running services for one whose class name matches serviceClass and that is in the
     * foreground. Returns false when there is no ActivityManager, the list is null, or no entry
     * matches. On API 26 and later getRunningServices lists only the caller's own services, which
     * covers this check.
     */
    private static boolean isServiceForeground(Context ctx, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            if(services == null) {
                return false;
            } else {
                for(ActivityManager.RunningServiceInfo service : services) {
                    if(serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void notifyMissedCallListeners() {
        Logger.debug(TAG, "notifyMissedCall# ");
        // Called synchronously, in registration order; a listener that throws stops the remaining
        // ones from being called.
        for (NotificationCallback listener : listeners) {
            if (listener != null) {
                listener.onMissedCallArrived();
            }
        }
    }

    private void notifyMissedCallReadListeners() {
        Logger.debug(TAG, "notifyMissedCallRead#started");
        for (NotificationCallback listener : listeners) {
            if (listener != null) {
                listener.onMissedCallRead();
            }
        }
        Logger.debug(TAG, "notifyMissedCallRead#finished");
    }

    private void notifyVoicemailArrivedListeners(int count) {
        Logger.debug(TAG, "notifyVoicemailArrived# ");
        for (NotificationCallback listener : listeners) {
            if (listener != null) {
                // Passes on the same count the voicemail notification shows.
                listener.onVoiceMailArrived(count);
            }
        }
    }

    private void notifyVoicemailReadListeners() {
        Logger.debug(TAG, "notifyVoicemailRead#started");
        for (NotificationCallback listener : listeners) {
            if (listener != null) {
                listener.onVoiceMailRead();
            }
        }
        Logger.debug(TAG, "notifyVoicemailRead#finished");
    }

    public void register(NotificationCallback listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Runs on serviceExecutor so the caller is not blocked. It checks up to 5 times, one second apart
     * (about 5 s in all), for the in-call service to reach the foreground, and stops it only then.
     * If that never happens within the window, the service is left running. Interrupts are
     * swallowed and polling goes on.
     */
    public void stopCallingNotificationService() {
        Logger.debug(TAG, "cancelCallingNotification");

        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    int LOOP_COUNT = 5;
                    for (int i = 0; i < LOOP_COUNT; i++) {
                        if (isServiceForeground(context, IncallStateNotificationForegroundService.class)) {
                            Intent stopServiceIntent =
                                new Intent(context, IncallStateNotificationForegroundService.class);
                            context.stopService(stopServiceIntent);
                            // Stops once and ends the polling.
                            break;
                        }

                        // The sleep also follows the fifth failed check. A run that never sees the
                        // service in the foreground therefore holds the executor for about 5 s,
                        // and any start queued behind it waits that long.
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                    }
                }

            }
        });
    }

    public void cancelIncomingCallNotification() {
        notificationManager.cancel(IM_INTENT_ID);
    }

    public void cancelMissedCallsNotification() {
        // CallController is told first, then the notification is removed and listeners learn the
        // missed calls were read.
        CallController.getInstance().notifyNewMissedCallsResolved();
        notificationManager.cancel(MISSED_CALL_ID);
        notifyMissedCallReadListeners();
    }

    public void cancelVoicemailNotification() {
        notificationManager.cancel(VOICEMAIL_ID);
        notifyVoicemailReadListeners();
    }

    /**
     * Synchronized on this object rather than on lock, so it never waits for a service start or
     * stop task.
     */
    public synchronized void cancelXsiCallNotification() {
        Logger.debug(TAG, "cancelXsiCallingNotification");
        notificationManager.cancel(ALTERNATE_CALLING_ID);
    }

    public void unregister(NotificationCallback listener) {
        // Removes one occurrence only; for a listener registered twice, one registration remains.
        listeners.remove(listener);
    }

    public void showIncomingCallNotification(Call call) {
        Notification notification = CallNotificationBuilder.buildIncomingCallNotification(context, call);
        // Replaces any incoming-call notification already shown, which
        // refreshIncomingCallNotification relies on.
        notificationManager.notify(IM_INTENT_ID, notification);
    }

    public void showMissedCallsNotification(int numCalls) {
        Logger.debug(TAG, "showMissedCallsNotification");
        Notification notification = MissedCallNotifications.buildMissedCallsNotification(context, numCalls, serviceClass);
        notificationManager.notify(MISSED_CALL_ID, notification);
        // Listeners hear of the missed calls after the notification is posted.
        notifyMissedCallListeners();
    }

    public void showMissedCallsNotificationForName(String name) {
        Logger.debug(TAG, "showMissedCallsNotification");
        Notification notification = MissedCallNotifications.buildMissedCallsNotificationForName(context, name, serviceClass);
        notificationManager.notify(MISSED_CALL_ID, notification);
        // Posts under the same id as the count version, so the two replace each other.
        notifyMissedCallListeners();
    }

    public void showRingSplashNotification() {
        Notification notification = RingSplashNotification.buildRingSplashNotification(context,
            serviceClass);
        notificationManager.notify(RING_SPLASH_ID, notification);
    }

    public void showVoicemailNotification(int voicemailsWaitingCount) {
        Notification notification = VoicemailNotification.buildVoicemailNotification(context, voicemailsWaitingCount, serviceClass);
        // Unlike the missed-call path, listeners are told before the notification is posted.
        notifyVoicemailArrivedListeners(voicemailsWaitingCount);
        notificationManager.notify(VOICEMAIL_ID, notification);
    }

    public synchronized void showXsiCallNotification() {
        Logger.debug(TAG, "showXsiCallingNotification");
        Notification notification = XsiCallNotification.buildXsiCallNotification(context);
        notificationManager.notify(ALTERNATE_CALLING_ID, notification);
    }

    /**
     * Starts the foreground service that shows the in-call notification.
     *
     * @param call - The call whose id is passed to the service.
     */
    public void startCallingNotificationService(Call call) {
        // serviceExecutor orders this start after any stop asked for before it. On API 26 and
        // later, startForegroundService requires the service to call startForeground soon after it
        // starts.
        // Off the caller's thread, as the stop is, so that its caller (the VoIP engine's thread, which
        // also brings the answered call's signal) never waits out a stop's polling.
        serviceExecutor.execute(() -> {
        synchronized (lock) {
            Logger.debug(TAG, "startCallingNotificationService");

            Intent notificationState = new Intent(context, IncallStateNotificationForegroundService.class);

            // getId is read when the task runs on the executor, not when this method is called.
            notificationState.putExtra("call_id_extra", call.getId());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(notificationState);
            } else {
                context.startService(notificationState);
            }
        }
        });
    }

    public void refreshIncomingCallNotification(Call call) {
        // getActiveNotifications needs API 23, so on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                // Reposts with the new call data only while the incoming notification is still
                // shown, so a dismissed or cancelled one is not brought back.
                if (notification.getId() == IM_INTENT_ID) {
                    showIncomingCallNotification(call);
                    break;
                }
            }
        }
    }

}
