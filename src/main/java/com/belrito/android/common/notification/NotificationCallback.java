package com.belrito.android.common.notification;

/**
 * Told by CallNotificationManager when missed-call or voicemail notifications change.
 */
public interface NotificationCallback {

    void onMissedCallArrived();

    void onMissedCallRead();

    void onVoiceMailArrived(int count);

    void onVoiceMailRead();
}
