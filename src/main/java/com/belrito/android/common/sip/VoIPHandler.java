/*
 * Turns VoIP engine delegate callbacks into app calls. Each callback looks up the CallController
 * singleton when the event arrives: call events go to its SipCallManager, while registration,
 * missed calls, voicemail, ring splash and tones go to the controller. When the controller or
 * manager is missing the event is dropped, and the handler keeps no state of its own. Most manager
 * calls take the engine's integer call ID rather than the call object. OneTimeVoIPHandler extends
 * this class and overrides only the four sign-in and sign-out callbacks.
 */
package com.belrito.android.common.sip;

import app.logging.Logger2;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;
import com.belrito.voipclient.RingSplashInfo;

/**
 * Handler of the registered VoIP client: call events go to SipCallManager's event sinks;
 * registration, voicemail, missed calls, ring splash and tones go to the CallController.
 */
class VoIPHandler implements IVoIPDelegate.AllSignInOutHandler,
        IVoIPDelegate.CallReceivedHandler,
        IVoIPDelegate.CallStartedHandler,
        IVoIPDelegate.CallClosedHandler,
        IVoIPDelegate.EarlyMediaHandler,
        IVoIPDelegate.CallInfoUpdatedHandler,
        IVoIPDelegate.BWKSRemotePartyInfoHandler,
        IVoIPDelegate.MissedCallHandler,
        IVoIPDelegate.VideoRatioChangedHandler,
        IVoIPDelegate.UpgradeToVideoRequestedHandler,
        IVoIPDelegate.UpgradedToVideoHandler,
        IVoIPDelegate.DowngradedToAudioHandler,
        IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
        IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler,
        IVoIPDelegate.ConferenceHandler,
        IVoIPDelegate.TransferHandler,
        IVoIPDelegate.DebugHandler,
        IVoIPDelegate.IncomingVideoStreamHandler,
        IVoIPDelegate.CallHandoverHandler,
        IVoIPDelegate.MessageWaitingIndicationHandler,
        IVoIPDelegate.RingSplashHandler,
        IVoIPDelegate.RingHandler,
        IVoIPDelegate.RingBackHandler {

    /**
     * Protected so a subclass logs under the same tag.
     */
    protected static final String TAG = Logger2.tagFor(VoIPHandler.class);

    /**
     * Looked up on each event rather than cached, so a replaced controller or manager is picked
     * up. It returns null when either one is missing.
     */
    private SipCallManager callManager() {
        CallController controller = CallController.getInstance();
        return controller != null ? controller.getSipCallManager() : null;
    }

    @Override
    public void onSignIn(IVoIPClient client) {
        Logger2.info(TAG, "onSignIn");
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onSipSignIn();
    }

    @Override
    public void onSignInFailed(IVoIPClient client, int reason) {
        Logger2.warning(TAG, "onSignInFailed " + reason);
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onSipSignInFailed(reason);
    }

    @Override
    public void onSignOut(IVoIPClient client) {
        Logger2.info(TAG, "onSignOut");
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onSipSignOut();
    }

    /**
     * Forced sign-out goes to its own controller method with the reason, apart from a normal
     * onSignOut.
     */
    @Override
    public void onForcedSignOut(IVoIPClient client, int reason) {
        Logger2.warning(TAG, "onForcedSignOut " + reason);
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onSipForcedSignOut(reason);
    }

    /**
     * The flag saying whether a video upgrade was offered is passed through unchanged.
     */
    @Override
    public void onCallReceived(IVoIPCall call, boolean videoUpgradeOffered) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onIncomingCall2(call, videoUpgradeOffered);
    }

    @Override
    public void onOutgoingCallAccepted(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onOutgoingCallAccepted(call);
    }

    /**
     * Accepting an incoming call and the engine reporting a started call both map to
     * onCallEstablished.
     */
    @Override
    public void onIncomingCallAccepted(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onCallEstablished(call);
    }

    @Override
    public void onCallStarted(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onCallEstablished(call);
    }

    @Override
    public void onCallClosed(IVoIPCall call, int reason) {
        SipCallManager manager = callManager();
        if (manager == null)
            return;
        int callId = call.getCallID();
        // Rejected and busy both become an outgoing rejection. Completed-elsewhere and ring-splash
        // endings have their own paths, and any other reason code becomes a plain termination.
        switch (reason) {
            case REASON_OUTGOING_CALL_REJECTED:
            case REASON_OUTGOING_CALL_BUSY_HERE:
                manager.onOutgoingCallRejected(callId);
                break;
            case REASON_COMPLETED_ELSEWHERE:
                manager.onCallCompletedElsewhere(callId);
                break;
            case REASON_RING_SPLASH:
                manager.onCallRingSplashEnded(callId);
                break;
            default:
                manager.onCallTerminated(callId);
                break;
        }
    }

    @Override
    public void onEarlyMediaReceived(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onEarlyMediaReceived(call.getCallID());
    }

    /**
     * The string callId parameter is unused; the engine's integer ID and its alternative URIs are
     * passed with the caller data.
     */
    @Override
    public void onCallInfoUpdated(IVoIPCall call, String callId, String fromUser, String fromName) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.updateCallerInfo(call.getCallID(), fromUser, call.callAlternativeUris(), fromName);
    }

    /**
     * The engine gives name then user, while updateCallerInfo takes user first; the arguments are
     * swapped to match.
     */
    @Override
    public void onBWKSRemotePartyInfo(IVoIPCall call, String remoteName, String remoteUser) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.updateCallerInfo(call.getCallID(), remoteUser, call.callAlternativeUris(), remoteName);
    }

    @Override
    public void onMissedCall(IUri caller) {
        CallController controller = CallController.getInstance();
        // The missed call goes straight to the notification, with null as the second argument.
        if (controller != null)
            controller.showMissedCallsNotification(caller, null);
    }

    @Override
    public void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float videoAspectRatio) {
        SipCallManager manager = callManager();
        if (manager == null)
            return;
        // isLocal selects which of the two aspect ratios is updated.
        if (isLocal)
            manager.setLocalVideoAspectRatio(videoAspectRatio);
        else
            manager.setRemoteVideoAspectRatio(videoAspectRatio);
    }

    @Override
    public void onUpgradeToVideoRequested(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.requestVideoUpgrade(call.getCallID());
    }

    /**
     * Completion of a video upgrade is reported to the manager as onCallAnswered.
     */
    @Override
    public void onUpgradedToVideo(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onCallAnswered(call.getCallID());
    }

    /**
     * A downgrade to audio only refreshes the call screen; the manager is not told.
     */
    @Override
    public void onDowngradedToAudio(IVoIPCall call) {
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.refreshCallScreen();
    }

    @Override
    public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onRemoteHoldUpdated(call.getCallID());
    }

    @Override
    public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onRemoteResumed(call.getCallID());
    }

    @Override
    public void onConferenceCallHasBeenCreated(IVoIPConferenceCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onConferenceCreateSuccess(call.getCallID());
    }

    /**
     * Failure is reported without a call ID; success passes one.
     */
    @Override
    public void onConferenceCallHasFailed(IVoIPConferenceCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onCreateConferenceFailed();
    }

    @Override
    public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri uri) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onAddConferenceParticipantSuccess();
    }

    @Override
    public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri uri) {
        SipCallManager manager = callManager();
        // Passes the participant's user name, or null when the engine gives no URI.
        if (manager != null)
            manager.onAddConferenceParticipantFailed(uri != null ? uri.getUserName() : null);
    }

    @Override
    public void onVoipCallHasBeenTransferred(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onTransferSucceeded();
    }

    @Override
    public void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onTransferFailed();
    }

    /**
     * Engine debug text is only logged.
     */
    @Override
    public void onVideoCallDebugTextChanged(String debugText) {
        Logger2.debug(TAG, "engine: " + debugText);
    }

    /**
     * Unlike most events, the whole call object is passed here, not just its ID.
     */
    @Override
    public void onSignalLevelChanged(IVoIPCall call, int signalLevel) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onCallQualityChanged(call, signalLevel);
    }

    @Override
    public void onIncomingVideoStreamStarted(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onRemoteVideoStarted(call);
    }

    @Override
    public void onIncomingVideoStreamStopped(IVoIPCall call) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onRemoteVideoStopped(call);
    }

    @Override
    public void onCallHandoverCompleted(IVoIPClient client, boolean success) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onHandoverCompleted(success);
    }

    @Override
    public void onCallHandoverStarted(IVoIPClient client) {
        SipCallManager manager = callManager();
        // markHandoverStarted runs before startHandover, in this order.
        if (manager != null) {
            manager.markHandoverStarted();
            manager.startHandover();
        }
    }

    /**
     * A terminated handover is reported the same way as onCallHandoverCompleted with false.
     */
    @Override
    public void onCallHandoverTerminated(IVoIPClient client) {
        SipCallManager manager = callManager();
        if (manager != null)
            manager.onHandoverCompleted(false);
    }

    @Override
    public void onMessageWaitingIndication(IVoIPClient client, int messageType, MWIMessagesInfo messagesInfo) {
        CallController controller = CallController.getInstance();
        // Only voice-message indications with info reach the controller, carrying the count of new
        // messages; other message types are ignored.
        if (controller != null && messagesInfo != null && messageType == MWI_VOICE_MESSAGE)
            controller.notifyVoiceMailMessageCountChanged(messagesInfo.getNewMessages());
    }

    @Override
    public void onRingSplashReceived(IVoIPClient client, RingSplashInfo info) {
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.showRingSplash(info);
    }

    /**
     * Ring and ring-back start and stop events are forwarded to the controller without their
     * client.
     */
    @Override
    public void onStartRing(IVoIPClient client) {
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onRingStarted();
    }

    @Override
    public void onStopRing(IVoIPClient client) {
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onRingStopped();
    }

    @Override
    public void onStartRingBack(IVoIPClient client) {
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onRingBackStarted();
    }

    @Override
    public void onStopRingBack(IVoIPClient client) {
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onRingBackStopped();
    }
}
