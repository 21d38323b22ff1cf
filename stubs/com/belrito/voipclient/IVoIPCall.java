/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * One call of the engine.
 */
public interface IVoIPCall
{
    /**
     * Result of a hold or resume request: 0 and 1 mean done, 2 means failed.
     */
    interface HoldResumeFinish
    {
        void Complete(int nErrorCode);
    }

    int getCallID();

    IUri callUri();

    IUri[] callAlternativeUris();

    String getRedirectingNumber();

    boolean isStartedVideo();

    /**
     * @param callType 0 audio, 1 video
     */
    void acceptCall(int callType);

    void rejectCall();

    void endCall();

    void holdCall(HoldResumeFinish listener);

    void resumeCall(HoldResumeFinish listener);

    void muteAudio();

    void unmuteAudio();

    void muteVideo();

    void unmuteVideo();

    void upgradeCallToVideo();

    void downgradeCallToAudio();

    void sendDtmfSymbol(char symbol);

    void setLocalViewHolder(RelativeLayout holder);

    void setRemoteViewHolder(RelativeLayout holder);

    void setRemoteViewClickListener(View.OnClickListener listener);

    void setRemoteViewZoomEnabled(boolean enabled);

    void swapCamera();

    void startCallRecording();

    void stopCallRecording();

    void pauseCallRecording();

    void resumeCallRecording();

    void transferCallToUri(IUri target);

    void transferCallToCall(IVoIPCall target);
}
