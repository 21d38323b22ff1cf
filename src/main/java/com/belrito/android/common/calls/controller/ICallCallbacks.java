/*
 * Declares what the calling module needs from the host app: settings and preferences, line ports,
 * avatar and room images, conference data, and hooks for call state and logout events.
 * CallingModule.init reads isFipsEnabled from it before setting up the VoIP environment, and
 * passes it to a new CallController only when none exists yet.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.calls.RingSplashNotification;
import app.xsi.conference.ConferenceData;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.m;

import java.util.List;

/**
 * What the calling module asks of the app: preferences, avatars, room data, and the app's
 * reactions to call state (in call, no call, forced logout, ring splash...).
 */
public interface ICallCallbacks {

    String getFormFactor();

    /**
     * Read first by CallingModule.init and passed to VoIPFactory.enableFIPS before
     * initEnvironment, so its value must be ready before the calling module is set up.
     */
    boolean isFipsEnabled();

    int getMessageCount();

    String getNameDisplayOrder();

    String getShortNameOrder();

    void storeCallSettings(m callSettings);

    void clearRestoreInfo();

    void storeRestoreInfo(String key, m callSettings);

    boolean hasFunctionChat();

    boolean areLogsDisabled();

    boolean areAllHTTPCertificatesAllowed();

    boolean isOldLoginProcedure();

    String getOwnLinePort();

    List<String> getScaIncomingLinePort();

    List<String> getScaOutgoingLinePort();

    void displayDefaultImage(ImageView avatarImageView);

    void displayImage(String name, String phoneNumber, String[] contactIds, ImageView avatarImageView);

    void displayRoomImage(Call call, ImageView avatarImageView);

    boolean hasJoinedRoom(Call call);

    void onForceLogout();

    void onNewCallPushNotification();

    void onPNForceLogout();

    void requestNumber(int reason);

    /**
     * Paired with notifyNoCall: the app's reactions to a call existing or not.
     */
    void notifyInCall();

    void notifyNoCall();

    void onCurrentCallDurationChanged(Call call, String time);

    void notifyRingSplash(RingSplashNotification notification);

    void notifyEmergencyNumberDial(String onNetNumber);

    Bitmap getCallNotificationDisplayImage(Call call);

    ConferenceData getConferenceData(String bridgeId, String conferenceId, String myInfoConferenceId);

    ConferenceData getMyRoomInfoData();

    String getRoomCallName(Call call);

    void refreshChatInfoForCall(Call call);

    String getApplicationName();

    String getCallPushToken();

    String getBusinessPhoneNumber();

    boolean toShowNumberOnLogin();
}
