/*
 * Declares the callbacks for call lifecycle, hold and resume, swapping, video, conference,
 * transfer and handover. Methods with two Call arguments pass the call before and after the
 * change.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * Call events from SipCallManager (engine side). The CallController implements it and drives
 * the call screens, notifications, tones and audio from these events.
 */
public interface CallEventListener {

    void onAcceptWaitingCallFailed();

    void onAcceptWaitingCallSuccess(Call oldCall, Call newCall);

    void onSwapFailed();

    void onSwapSuccess(Call oldCall, Call newCall);

    void onRemoteHold();

    void onRemoteResume();

    void onExecuteCurrentCallHold();

    void onExecuteCurrentCallResume();

    /**
     * rejected distinguishes a refused call from one that ended otherwise.
     */
    void onCallTerminated(boolean rejected, Call call);

    void onCallRinging();

    void onCallAdded(Call currentCall, Call addedCall);

    void onNewOutgoingCall(Call call);

    void onNewIncomingCall(Call call);

    void onCallEstablished(Call call);

    void onCallUpdated(Call call);

    void onCallInfoGathered(Call call);

    void onEarlyMediaReceived(Call call);

    void onVideoInviteAnswered(Call call, boolean accepted);

    /**
     * The answer comes later through the listener's accept or reject, not as a return value.
     */
    void askForVideoUpgrade(Call call, VideoUpgradeListener listener);

    void onCallQualityChanged(int quality);

    void onTransferFailed();

    void onCreateConferenceSuccess();

    void onCreateConferenceFailed();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();

    void onHandoverCompleted();

    void onStartHandover();

    void onMobileCallEnded();
}
