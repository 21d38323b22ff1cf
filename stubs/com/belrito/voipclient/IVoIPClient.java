/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import java.util.HashMap;

/**
 * The VoIP client: registration, calls, conferences and engine settings.
 */
public interface IVoIPClient
{
    int CONNECTION_STATE_DISCONNECTED = 0;
    int CONNECTION_STATE_CONNECTING = 1;
    int CONNECTION_STATE_CONNECTED = 2;

    boolean signIn();

    boolean signOut();

    void release();

    /**
     * @return 0 disconnected, 1 connecting, 2 connected, 4 reconnecting
     */
    int getConnectionState();

    IVoIPCall getCall(int callId);

    IUri createUri(String uri);

    /**
     * @param callType 0 audio, 1 video
     */
    IVoIPCall startCallWithUri(String uri, int callType);

    IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] participants, boolean muted);

    IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] participants, boolean muted);

    void forceUpdateNetworkState();

    String getFACNumber(String featureName);

    boolean handlePushNotification(HashMap<String, String> data);

    void setStartVideoCallMuted(boolean muted);

    void setLMAuthToken(String token);

    void setNextCallIsEcho(boolean echo);

    void setCallsOnWiFiOnly(boolean wifiOnly);

    void refreshRenderers();

    void updateConfig(BSVoIPConfig config);

    /**
     * @param mode 0 shows the caller id on regless invites, 2 hides it
     */
    void setReglessInvites(int mode);
}
