package com.belrito.voipclient;

import android.os.Looper;

/**
 * VoIP delegate interface
 * 
 */
public interface IVoIPDelegate
{
    /**
     * Empty marker type shared by every handler here. registerHandler and unregisterHandler accept
     * only this type, so a new handler interface has to extend it to be registrable.
     */
    interface IBaseHandler
    {
        
    }
    
    /**
     * Network change handler interface
     * 
     */
    interface NetworkChangeHandler extends IBaseHandler
    {
        /**
         * Network type codes 0, 1 and 2. NETWORK_OTHER covers any network that is neither Wi-Fi
         * nor mobile.
         */
        int NETWORK_WIFI = 0;
        
        int NETWORK_MOBILE = 1;
        
        int NETWORK_OTHER = 2;
        
        /**
         * On network availability changed
         * 
         * This method will be called when network availability changes.
         * 
         * @param availNetworks All available networks with the same type in same order
         * @param currNetworks All current networks with the same type in same order
         */
        void onNetworkAvailabilityChanged(int[] availNetworks, String[] currNetworks);
    }

    /**
     * Signed in handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface SignInHandler extends IBaseHandler
    {
        /**
         * On signed in
         * 
         * This method will be called after successful sign-in and when it is ready for making calls.
         * 
         * @param client VoIP client
         */
        void onSignIn(IVoIPClient client);
    }

    /**
     * Sign in failed handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface SignInFailedHandler extends IBaseHandler
    {
        /**
         * Reasons passed to onSignInFailed, 0 to 5. UNKNOWN is 0, the same as Java's default int
         * value.
         */
        public static final int UNKNOWN = 0;
        public static final int OUT_OF_MEMORY = 1;
        public static final int NO_SIP_HOST = 2;
        public static final int NULL_CREDENTIALS = 3;
        public static final int USER_NOT_FOUND = 4;
        /**
         * SIGN_IN_ABORTED is the highest code. A new reason needs a value from 6 upward so
         * existing codes keep their meaning.
         */
        public static final int SIGN_IN_ABORTED = 5;

        /**
         * On signed in failed
         * 
         * This method will be called in the case of {@link IVoIPClient#signIn()} failed for any reason.
         * 
         * @param client VoIP client
         * @param reason Sign in failed reason
         */
        void onSignInFailed(IVoIPClient client, int reason);
    }

    /**
     * Connectivity changed handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface ConnectivityChangedHandler extends IBaseHandler
    {
        /**
         * On connectivity changed
         * 
         * This method will be called when connectivity changes.
         * 
         * @param client VoIP client
         * @param isConnected <code>true</code> if the connectivity is established, <code>false</code> otherwise
         */
        void onConnectivityChanged(IVoIPClient client, boolean isConnected);
    }

    /**
     * Signed out handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface SignOutHandler extends IBaseHandler
    {
        /**
         * On signed out
         * 
         * This method will be called after {@link IVoIPClient#signOut()}.
         * 
         * @param client VoIP client
         */
        void onSignOut(IVoIPClient client);
    }
    
    /**
     * Forced signed out handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface ForcedSignOutHandler extends IBaseHandler
    {
        /**
         * Reason codes passed to onForcedSignOut: 0 and 1.
         */
        public static final int REASON_FORCED_LOGOUT = 0;
        
        public static final int RESON_FORCED_PN_DEREGISTRATION = 1;
        
        /**
         * On forced signed out
         * 
         * This method will be called if the user was registered / logged in not from this device.
         * 
         * @param client VoIP client
         * @param reason Forced sign out reason
         */
        void onForcedSignOut(IVoIPClient client, int reason);
    }
    
    /**
     * Aggregated handler interface for all sign in/sign out related {@link IVoIPClient} callbacks 
     * 
     */
    interface AllSignInOutHandler extends SignInHandler, SignInFailedHandler, SignOutHandler, ForcedSignOutHandler
    {
        
    }
    
    /**
     * Message waiting Indication handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface MessageWaitingIndicationHandler extends IBaseHandler
    {
        /**
         * Message types passed as messageType to onMessageWaitingIndication. Here the unknown
         * value is the last code, 6, not 0, so a zero messageType means a voice message. Interface
         * fields are implicitly static final, so these ints are inlined into callers at compile
         * time. Renumbering any of them means recompiling every handler that uses them.
         */
        public static final int MWI_VOICE_MESSAGE = 0;
        public static final int MWI_VIDEO_MESSAGE = 1;
        public static final int MWI_FAX_MESSAGE = 2;
        public static final int MWI_PAGER_MESSAGE = 3;
        public static final int MWI_MULTIMEDIA_MESSAGE = 4;
        public static final int MWI_TEXT_MESSAGE = 5;
        /**
         * Adding a type before MWI_UNKNOWN would shift its value and change what existing handlers
         * read as unknown.
         */
        public static final int MWI_UNKNOWN = 6;
        
        /**
         * On message waiting indication
         * 
         * This method will be called when the message waiting indication arrives.
         * 
         * @param client VoIP client
         * @param messageType Message type
         * @param messagesInfo Messages information 
         */
        void onMessageWaitingIndication(IVoIPClient client, int messageType, MWIMessagesInfo messagesInfo);
    }
    
    /**
     * Call handover handler interface
     * 
     * Callback interface for {@link IVoIPClient} or
     * {@link IVoIPCall}
     * 
     */
    interface CallHandoverHandler extends IBaseHandler
    {
        /**
         * On call handover completed
         * 
         * This method will be called when call handover has been completed.
         * 
         * @param client VoIP client
         * @param success Whether the handover has succeeded
         */
        void onCallHandoverCompleted(IVoIPClient client, boolean success);
        
        /**
         * On call handover started
         * 
         * This method will be called when call handover has been successfully triggered.
         * 
         * @param client VoIP client
         */
        void onCallHandoverStarted(IVoIPClient client);
        
        /**
         * On call handover terminated
         * 
         * This method will be called when the call handover terminating event is received. 
         * 
         * @param client VoIP client
         */
        void onCallHandoverTerminated(IVoIPClient client);
    }
    
    /**
     * Ring handler interface
     * 
     * Callback interface for {@link IVoIPClient} or {@link IVoIPCall}
     * 
     */
    interface RingHandler extends IBaseHandler
    {
        /**
         * On start ring
         * 
         * This method will be called when VoIP client starts ringing, i.e. moves from Disabled to Proceeding state.
         * 
         * @param client VoIP client
         */
        void onStartRing(IVoIPClient client);
        
        /**
         * On stop ring
         * 
         * This method will be called when VoIP client stops ringing, i.e. moves from Proceeding to Disabled state.
         * 
         * @param client VoIP client
         */
        void onStopRing(IVoIPClient client);
    }
    
    /**
     * Ring-back handler interface
     * 
     * Callback interface for {@link IVoIPClient} or {@link IVoIPCall}
     * 
     */
    interface RingBackHandler extends IBaseHandler
    {
        /**
         * On start ring-back
         * 
         * This method will be called when VoIP client starts ringing back, i.e. moves from Disabled to Early Media or Proceeding state.
         * 
         * @param client VoIP client
         */
        void onStartRingBack(IVoIPClient client);
        
        /**
         * On stop ring-back
         * 
         * This method will be called when VoIP client stops ringing back, i.e. moves from Early Media or Proceeding to Disabled state.
         * 
         * @param client VoIP client
         */
        void onStopRingBack(IVoIPClient client);
    }
    
    /**
     * Call received handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallReceivedHandler extends IBaseHandler
    {
        /**
         * On call received
         * 
         * This method will be called when the incoming call arrives.
         * 
         * @param call VoIP call
         * @param videoUpgradeOffered Whether video was offered
         */
        void onCallReceived(IVoIPCall call, boolean videoUpgradeOffered);
    }
    
    /**
     * Call started handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallStartedHandler extends IBaseHandler
    {
        /**
         * On outgoing call accepted
         * 
         * This method will be called when the outgoing call has been accepted. 
         * The call might not be fully established yet.
         * 
         * @param call VoIP call
         */
        void onOutgoingCallAccepted(IVoIPCall call);
        
        /**
         * On incoming call accepted
         * 
         * This method will be called when a user answers an incoming call.
         * 
         * @param call VoIP call
         */
        void onIncomingCallAccepted(IVoIPCall call);
        
        /**
         * On call started
         * 
         * This method will be called after the call has been fully established.
         * 
         * @param call VoIP call
         */
        void onCallStarted(IVoIPCall call);
    }

    /**
     * Call closed handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallClosedHandler extends IBaseHandler
    {
        /**
         * Reasons passed to onCallClosed, 0 to 6, with 0 meaning unknown. REASON_HANDOVER is the
         * highest value.
         */
        public static final int REASON_UNKNOWN = 0;
        public static final int REASON_TERMINATED = 1;
        public static final int REASON_OUTGOING_CALL_REJECTED = 2;
        public static final int REASON_OUTGOING_CALL_BUSY_HERE = 3;
        public static final int REASON_COMPLETED_ELSEWHERE = 4;
        public static final int REASON_RING_SPLASH = 5;
        public static final int REASON_HANDOVER = 6;
        
        /**
         * On call closed
         * 
         * This method will be called when VoIP call is closed.
         * 
         * @param call VoIP call
         * @param reason Call closed reason
         */
        void onCallClosed(IVoIPCall call, int reason);
    }

    /**
     * Early media handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface EarlyMediaHandler extends IBaseHandler
    {
        /**
         * On early media received
         * 
         * This method will be called when early media has been received.
         * 
         * @param call VoIP call
         */
        void onEarlyMediaReceived(IVoIPCall call);
    }

    /**
     * Call info updated handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallInfoUpdatedHandler extends IBaseHandler
    {
        /**
         * On call info updated
         * 
         * This method will be called when the incoming/outgoing call has the updated information.
         * 
         * @param call VoIP call
         * @param callId The call ID
         * @param fromUser The calling number
         * @param fromName The calling name
         */
        void onCallInfoUpdated(IVoIPCall call, String callId, String fromUser, String fromName);
    }
    
    /**
     * Parameter order is name then user, the reverse of onCallInfoUpdated (fromUser, fromName).
     * Both are String, so swapping them in an implementation still compiles.
     */
    interface BWKSRemotePartyInfoHandler extends IBaseHandler
    {
        /**
         * Callback for BroadWorks Keyset System (BWKS) remote party information
         * 
         * @param call VoIP call
         * @param remoteName Remote party name
         * @param remoteUser User name for the remote party
         */
        void onBWKSRemotePartyInfo(IVoIPCall call, String remoteName, String remoteUser);
    }
        
    /**
     * Missed call handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface MissedCallHandler extends IBaseHandler
    {
        /**
         * On missed call
         * 
         * This method will be called when a new missed call notification is received.
         * 
         * @param caller The missed call caller URI
         */
        void onMissedCall(IUri caller);
    }

    /**
     * Video aspect ratio changed handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface VideoRatioChangedHandler extends IBaseHandler
    {
        /**
         * On video aspect ratio changed
         * 
         * This method will be called when video aspect ratio has been changed.
         * 
         * @param call VoIP call
         * @param isLocal <code>true</code> if local video aspect ratio has been changed, <code>false</code> if remote video aspect ratio has been changed
         * @param videoAspectRatio New video aspect ratio
         */
        void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float videoAspectRatio);
    }

    /**
     * Upgrade to video requested handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface UpgradeToVideoRequestedHandler extends IBaseHandler
    {
        /**
         * On upgrade to video requested
         * 
         * This method will be called when there is an upgrade to video request.
         * 
         * @param call VoIP call
         */
        void onUpgradeToVideoRequested(IVoIPCall call);
    }
    
    /**
     * Upgraded to video handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface UpgradedToVideoHandler extends IBaseHandler
    {
        /**
         * On call upgraded to video
         * 
         * This method will be called when the existing audio call has been upgraded to video call.
         * 
         * @param call VoIP call
         */
        void onUpgradedToVideo(IVoIPCall call);
    }
    
    /**
     * Downgraded to audio handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface DowngradedToAudioHandler extends IBaseHandler
    {
        /**
         * On call downgraded to audio
         * 
         *  This method will be called when the existing video call has been downgraded to audio call.
         * 
         * @param call VoIP call
         */
        void onDowngradedToAudio(IVoIPCall call);
    }
    
    /**
     * Call hold status handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallHoldStatusHandler extends IBaseHandler
    {
        /**
         * On call held status
         * 
         * This method will be called when hold is complete.
         * 
         * @param call VoIP call
         * @param success Whether the call has been held successfully.
         */
        void onCallHoldStatus(IVoIPCall call, boolean success);
    }

    /**
     * Call resume status handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallResumeStatusHandler extends IBaseHandler
    {
        /**
         * On call resumed status
         * 
         * This method will be called when resume is complete.
         * 
         * @param call VoIP call
         * @param success Whether the call has been resumed successfully.
         */
        void onCallResumeStatus(IVoIPCall call, boolean success);
    }

    /**
     * Call held by the other side handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler
    {
        /**
         * On call held by the other side
         * 
         * This method will be called when the other side initiated hold for the existing call.
         * 
         * @param call VoIP call
         */
        void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
    }

    /**
     * Call resumed by the other side handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler
    {
        /**
         * On call resumed by the other side
         * 
         * This method will be called when the other side resumed the hold of the existing call.
         * 
         * @param call VoIP call
         */
        void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
    }

    /**
     * Incall security classification changed handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface InCallSecurityClassificationChangedHandler extends IBaseHandler
    {
        /**
         * Incall security classification changed handler
         * 
         * This method will be called when the security classification has been changed within the call.
         * 
         * @param call VoIP call
         */
        void onInCallSecurityClassificationChanged(IVoIPCall call);
    }

    /**
     * Security classification indication failed handler interface
     * 
     * Callback interface for {@link IVoIPCall}
     * 
     */
    interface SecurityClassificationIndicationFailedHandler extends IBaseHandler
    {
        /**
         * Security classification indication failed handler
         * 
         * This method will be called when the security classification indication has failed.
         * 
         */
        void onSecurityClassificationIndicationFailed();
    }

    /**
     * The callback takes no arguments, so an implementation is not told which call or client the
     * update belongs to.
     */
    interface SecurityClassificationUpdatedHandler extends IBaseHandler
    {
        /**
         * Security classification updated handler
         * 
         * this method will be called when the security classification has been updated.
         * 
         */
        void onSecurityClassificationUpdated();
    }
    
    /**
     * Security classification disabled handler
     * 
     * This method is called when security classification is disabled.
     */
    interface SecurityClassificationDisabledHandler extends IBaseHandler
    {
        /**
         * Takes no arguments, like the other security-classification callbacks that lack a call
         * parameter.
         */
        void onSecurityClassificationDisabled();
    }

    /**
     * Call recording mode changed handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface CallRecordingModeChangedHandler extends IBaseHandler
    {
        /**
         * Recording modes 0 to 4, passed as recordingMode to onCallRecordingModeChanged. That
         * callback has no client or call argument.
         */
        public static final int BS_CALL_RECORDING_MODE_NEVER = 0;
        public static final int BS_CALL_RECORDING_MODE_ALWAYS = 1;
        public static final int BS_CALL_RECORDING_MODE_ALWAYS_CONTROLS = 2;
        public static final int BS_CALL_RECORDING_MODE_ON_DEMAND = 3;
        public static final int BS_CALL_RECORDING_MODE_ON_DEMAND_USER_START = 4;

        /**
         * Call recording mode changed handler
         * 
         * This method is called when the call recording mode is changed.
         */
        void onCallRecordingModeChanged(int recordingMode);
    }
    
    /**
     * In-Call call recording state changed handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface InCallRecordingStateChangedHandler extends IBaseHandler
    {
        /**
         * Call recording state changed handler
         * 
         * This method is called when the call recording state has changed.
         */
        void onInCallRecordingStateChanged(IVoIPCall c);
    }
    
    /**
     * Ring Splash handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface RingSplashHandler extends IBaseHandler
    {
        /**
         * Ring Splash handler
         * 
         * This method is called when a Ring Splash info is received.
         */
        void onRingSplashReceived(IVoIPClient client, RingSplashInfo info);
    }
    
    /**
     * Update push registration handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface UpdatePushRegistrationHandler extends IBaseHandler
    {
        /**
         * Callback is received, when conditions are changed for push notifications.
         */
        void onUpdatePushRegistration(IVoIPClient client);
    }
    
    /**
     * Conference call handler interface
     * 
     * Callback interface for {@link IVoIPConferenceCall}
     * 
     */
    interface ConferenceHandler extends IBaseHandler
    {
        /**
         * Handler for conference creation. 
         * 
         * @param call Newly generated conference call
         */
        void onConferenceCallHasBeenCreated(IVoIPConferenceCall call);
        
        /**
         * Called when a conference call hasn't been created.
         * @param call Conference call
         */
        void onConferenceCallHasFailed(IVoIPConferenceCall call);
        
        /**
         * Called when a conference participant has been added.
         * @param call Conference call
         */
        void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri uri);
       
        /**
         * Called when a conference participant hasn't been added to the conference.
         * @param call Conference call
         */
        void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri uri);
        
    }
    
    /**
     * Transfer handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface TransferHandler extends IBaseHandler
    {
        /**
         * Handler for transfer. 
         * 
         * @param call Call that has been transferred
         */
        void onVoipCallHasBeenTransferred(IVoIPCall call);
        
        /**
         * Handler for failed transfer. 
         * 
         * @param call Call that has not been transferred
         */
        void onVoipCallHasNotBeenTransferred(IVoIPCall call);
    }
    
    /**
     * Debug handler interface
     * 
     * Callback interface for {@link IVoIPClient}
     * 
     */
    interface DebugHandler extends IBaseHandler
    {
        /**
         * Signal levels for onSignalLevelChanged, ordered worst to best (0, 1, 2). Levels can be
         * compared numerically: signalLevel >= SIGNAL_MIDLE means the middle level or better.
         */
        int SIGNAL_BAD = 0;
        int SIGNAL_MIDLE = 1;
        int SIGNAL_GOOD = 2;

        /**
         * This callback will be called when video call debug text will change
         * @param debugText
         */
        void onVideoCallDebugTextChanged(String debugText);

        /**
         * 
         * This callback will be called when video call signal level will change
         * @param call
         * @param signalLevel May be {@link #SIGNAL_BAD},{@link #SIGNAL_MIDLE} or {@link #SIGNAL_GOOD} 
         */
        void onSignalLevelChanged(IVoIPCall call, int signalLevel);
    }

    /**
     * Incoming video stream handler interface.
     */
    interface IncomingVideoStreamHandler extends IBaseHandler
    {
        /**
         * On incoming video stream started callback.
         * 
         * @param call
         */
        void onIncomingVideoStreamStarted(IVoIPCall call);

        /**
         * On incoming video stream stopped callback.
         * 
         * @param call
         */
        void onIncomingVideoStreamStopped(IVoIPCall call);
    }

    /**
     * Factory for {@link IVoIPDelegate} instances; handlers are called on the given
     * looper, or on the main looper if none is given.
     * 
     */
    final class Factory
    {
        /**
         * Each call builds a new delegate instance; nothing is cached or shared between calls.
         */
        public static final IVoIPDelegate createDelegate(Looper handlerCallerLooper)
        {
            // A null looper is replaced by Looper.getMainLooper(), so VoIPDelegateImpl never
            // receives a null looper.
            return new VoIPDelegateImpl(handlerCallerLooper != null ? handlerCallerLooper : Looper.getMainLooper());
        }
    }

    /**
     * Register handler.
     * 
     * @param handler Handler instance
     */
    boolean registerHandler(IBaseHandler handler);
    
    /**
     * Unregister handler.
     * 
     * @param handler Handler instance
     */
    boolean unregisterHandler(IBaseHandler handler);
}
