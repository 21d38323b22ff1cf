/*
 * Declares the calling module's face to the app: setup and teardown, licence and feature flags,
 * call lists and actions, counters, listeners, and the outcomes of the number chooser.
 * CallingModule.init returns it and, when a CallController already exists, hands back that same
 * instance, so configure and deinit act on one shared controller.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import app.util.ColorProvider;
import app.xsi.XsiService;

import client.android.common.features.conversation.CallerInfoLookup;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.notification.CallNotificationManager;

import java.util.ArrayList;

/**
 * The calling module as the app sees it (CallingModule.init returns it).
 */
public interface ICallController {

    /**
     * Full setup: configuration text, the four audio and video licence flags, UI and remote-office
     * switches, and the services used for caller lookup and XSI; updateConfiguration below takes
     * only the configuration and licence flags.
     */
    void configure(String configXml, boolean videoLicensed, boolean uvsVideoLicensed,
                   boolean audioLicensed, boolean uvsAudioLicensed, boolean callUiEnabled,
                   boolean ignoreRemoteOffice, CallerInfoLookup callerInfoLookup,
                   XsiService xsiRequestManager, Class<?> callActivityClass);

    void updateConfiguration(String configXml, boolean videoLicensed, boolean uvsVideoLicensed,
                             boolean audioLicensed, boolean uvsAudioLicensed);

    void recreateXsiManagers(XsiService xsiRequestManager);

    void deinit();

    void setColorProvider(ColorProvider colorProvider);

    SipConnectionManager getSipConnectionManager();

    CallNotificationManager getAppNotificationManager();

    ArrayList<Call> getAllCalls();

    Call getCurrentCall();

    void endCall(int callId);

    void sendDTMF(char digit);

    boolean isNativeCallInProgress();

    boolean canAddParticipants();

    boolean isAudioEnabled();

    boolean isVideoEnabled();

    boolean isUvsAudioEnabled();

    boolean isUvsVideoEnabled();

    int getVMCount();

    int getNewMissedCallsCount();

    /**
     * Pair with removeEndCallListener when the listener's owner goes away.
     */
    void setEndCallListener(EndCallListener listener);

    void removeEndCallListener(EndCallListener listener);

    ICallRequestMode getChooserMode();

    void setLoggingInfo(boolean enable, boolean enablePacketLoss, String logFolderPath);

    void onNumberChosen(Activity activity, String number, String displayName);

    void onNumberChosenNewVoiceCall(Activity activity, String number);

    void onNumberChosenNewVideoCall(Activity activity, String number);
}
