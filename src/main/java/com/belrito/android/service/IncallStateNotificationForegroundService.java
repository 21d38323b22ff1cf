package com.belrito.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.logging.Logger2;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.CallNotificationBuilder;

/**
 * Foreground service kept while a VoIP call is up, showing the ongoing-call notification for the
 * call given under "call_id_extra".
 */
public class IncallStateNotificationForegroundService extends Service {

    private static final String TAG = Logger2.tagFor(IncallStateNotificationForegroundService.class);

    public static final String EXTRA_CALL_ID = "call_id_extra";

    private static final int NOTIFICATION_ID = 12;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int callId = intent != null ? intent.getIntExtra(EXTRA_CALL_ID, -1) : -1;
        CallController controller = CallController.getInstance();
        Call call = controller != null && callId != -1 ? controller.getCall(callId) : null;
        Notification notification = call != null
                ? CallNotificationBuilder.buildOngoingCallNotification(this, call)
                : CallNotificationBuilder.buildDefaultOngoingCallNotification(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            Logger2.error(TAG, "foreground not started", e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
