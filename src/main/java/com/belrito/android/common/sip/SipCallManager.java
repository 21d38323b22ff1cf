/*
 * Tracks each registered VoIP call in a CallInfoHolder keyed by call id and marks one as current
 * through currentCallId, where -1 means none. Public methods send operations to voipManager and
 * update the matching Call; package-private on* methods apply the VoIP client's events to the same
 * registry and forward results to callListener. Hold, resume and the hold-first flows for
 * answering, dialing and swapping learn their outcome through IVoIPCall.HoldResumeFinish callbacks
 * that continue on new threads. CallStateListener turns mobile-network call states into holds,
 * hangups and rejects. Many methods synchronize on this instance around registry access.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;


import app.conversation.CallRecordingManager;
import client.android.common.features.conversation.CallerInfoLookup;
import app.permissions.PermissionChecker;
import app.calls.prefs.StringPair;
import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import app.util.CallUtils;
import app.util.NumberUtils;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import com.swisscom.businesstelephony.android.R;

/**
 * Call Manager contains the VoIP call operations such as:
 * - make/receive call
 * - hold/resume and swap
 * - accept/reject video upgrade, downgrade to audio
 * - call transfer
 * - create conferences and add participants
 * - call mute/unmute
 * - hang up call
 */
public class SipCallManager {
    public static final String LOG_TAG = Logger2.getTag(SipCallManager.class);
    private CallController callController;
    /**
     * Set only by markHandoverStarted. While it is true, onCallStateOffHook hangs up the current
     * call instead of holding it.
     */
    private boolean handoverStarted = false;
    /**
     * Id of the current call, or -1 when there is none. getCurrentCall looks this id up in
     * callInfoHolder, so an id that has been removed also yields null. It is package-visible
     * because SwapSuccessThread assigns it directly.
     */
    int currentCallId = -1;

    private CallerInfoLookup callerInfoLookup;

    /**
     * Registry of all known calls keyed by id. The order of getCallsList decides which call
     * becomes current in resetCurrentCallId and which call isCurrentCallVideo checks.
     */
    private CallInfoHolder callInfoHolder = new CallInfoHolder();

    private AudioManager audioManager;
    /**
     * True when Build.MODEL is in the constructor's list; only onMobileCallEnded reads it.
     */
    private boolean isListedModel;

    /**
     * Null until setVideoViewsListener is called; aspect-ratio and remote-video events are dropped
     * while it is null.
     */
    private VideoViewsAspectRatioListener videoViewsListener;

    /**
     * Receives call events and is package-visible for the listener and thread classes here. It can
     * be null until setCallEventListener is called.
     */
    CallEventListener callListener;
    private VoIPManager voipManager;

    /**
     * Used for toasts and string resources, including by OutgoingCallFailedThread.
     */
    Context context;

    /**
     * Registering CallStateListener here means mobile-network call states start driving hold,
     * hangup and reject as soon as the manager exists.
     */
    public SipCallManager(Context context, CallController callController,
                          VoIPManager voipManager, PhoneCallStateHandler phoneCallStateHandler, CallerInfoLookup callerInfoLookup) {
        super();
        this.context = context;
        this.callController = callController;
        this.callerInfoLookup = callerInfoLookup;
        this.voipManager = voipManager;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        phoneCallStateHandler.addListener(new CallStateListener());
        // Compared with Build.MODEL once; the result only changes the audio handling in
        // onMobileCallEnded.
        isListedModel = Arrays.asList("SM-G870A",
                "SM-G900A",
                "SM-G900F",
                "SM-G900FD",
                "SM-G900H",
                "SM-G900P",
                "SM-G900T",
                "SM-G900V",
                "SM-G900W8",
                "SM-G900S",
                "SM-G906S",
                "SM-G900K",
                "SM-G906K",
                "SM-G900L",
                "SM-G906L",
                "SM-G903F").contains(Build.MODEL);
    }

    /**
     * Compares the number with the first element of each configured pair using
     * NumberUtils.isSameNumber. Returns true on the first match and false for an empty list.
     */
    public boolean isNumberConfigured(String number) {
        for (StringPair stringPair : callController.getUCConfiguration().getConfiguredNumbers()) {
            if (NumberUtils.isSameNumber(stringPair.getFirst(), number))
                return true;
        }
        return false;
    }

    public void showCallUnavailable() {
        ToastUtil.show(context, context.getString(R.string.call_unavailable));
    }

    public void markHandoverStarted() {
        handoverStarted = true;
    }

    /**
     * Holds the current call and mirrors the outcome in local state: success marks it held,
     * failure marks it active again, and a remotely held call is reported as a remote hold in
     * either case. The callback's work runs on a new thread.
     */
    private void holdCurrentCall() {
        holdCurrentCallWithListener(new IVoIPCall.HoldResumeFinish() {

            @Override
            public void Complete(int nErrorCode) {
                switch (nErrorCode) {
                    // 0 and 1 mean the hold succeeded
                    case 0:
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run() {
                                Call currentCall = getCurrentCall();
                                if (currentCall != null) {
                                    // Code 1 also arrives synchronously from
                                    // holdCurrentCallWithListener for a remotely held call, and
                                    // that case ends up here.
                                    if (currentCall.isRemoteHold()) {
                                        if (callListener != null)
                                            callListener.onRemoteHold();
                                    } else {
                                        currentCall.holdCall();
                                        if (callListener != null)
                                            callListener.onExecuteCurrentCallHold();
                                    }
                                }
                            }
                        }.start();
                        break;
                    // 2 means the hold failed
                    case 2:
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run() {
                                // The hold failed, so a call that is not remotely held is marked
                                // resumed and reported as active rather than left half-held.
                                Call currentCall = getCurrentCall();
                                if (currentCall != null) {
                                    if (currentCall.isRemoteHold()) {
                                        if (callListener != null)
                                            callListener.onRemoteHold();
                                    } else {
                                        currentCall.resumeCall();
                                        if (callListener != null)
                                            callListener.onExecuteCurrentCallResume();
                                    }
                                }
                            }
                        }.start();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * With no current call nothing happens and the listener is never called. A remotely held call
     * gets code 1 at once on the caller's thread without asking voipManager; otherwise the client
     * holds currentCallId and calls Complete later.
     */
    private void holdCurrentCallWithListener(final IVoIPCall.HoldResumeFinish holdListener) {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            if (currentCall.isRemoteHold()) {
                holdListener.Complete(1);
            } else {
                voipManager.holdCallWithListener(currentCallId, holdListener);
            }
        }
    }

    /**
     * Decides from the local hold flag: a held call is resumed and any other current call is held.
     * With no current call it does nothing.
     */
    public void toggleHold() {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            if (currentCall.isOnHold()) {
                resumeCurrentCall();
            } else {
                holdCurrentCall();
            }
        }
    }

    /**
     * Aspect ratios here and in setRemoteVideoAspectRatio are forwarded only while a views
     * listener is set.
     */
    void setLocalVideoAspectRatio(float ratio) {
        if (videoViewsListener != null) {
            videoViewsListener.setLocalVideoViewAspectRatio(ratio);
        }
    }

    void setRemoteVideoAspectRatio(float ratio) {
        if (videoViewsListener != null) {
            videoViewsListener.setRemoteVideoViewAspectRatio(ratio);
        }
    }

    /**
     * currentCallId is set before accepting, so getCurrentCall returns this call during and after
     * the accept. The audio mode switches to MODE_IN_COMMUNICATION before the client is asked.
     */
    public void acceptIncomingVideoCall(int callId) {
        Logger2.info(LOG_TAG, "[videocall] acceptIncomingVideoCall");
        CallController.getInstance().notifyInCall();
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        voipManager.acceptIncomingVideoCall(callId);
    }

    /**
     * Follows the same order as acceptIncomingVideoCall. A call registered as video is marked
     * audio-only before the audio answer is sent, so isVideo matches what was accepted.
     */
    public void acceptIncomingCall(int callId) {
        Logger2.debug(LOG_TAG, "[videocall] 2call acceptIncoming " + callId);

        CallController.getInstance().notifyInCall();
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Call call = getCurrentCall();
        if(call!=null && call.isVideo() ){
            disableVideo(callId);
        }
        voipManager.acceptIncomingAudioCall(callId);
        Logger2.debug(LOG_TAG, "[videocall] 2call after acceptIncoming ");
    }

    /**
     * Hangup the call.
     */
    public void hangupCall(int callId) {
        // Unknown or already terminated calls are ignored. The call is marked terminated before
        // the request, so a second hangup for the same id sends nothing. The call stays registered
        // until removeCallAndTerminate runs.
        Call call = getCallById(callId);
        if (call != null && !call.isTerminated()) {
            call.terminateCall();
            voipManager.hangupCall(callId);
        }
    }

    /**
     * Unlike hangupCall, this removes the call from the registry at once and moves currentCallId
     * if the call was current.
     */
    public void rejectCall(int callId) {
        Logger2.info(LOG_TAG, "2call rejectCall");
        voipManager.rejectCall(callId);
        Call call = getCallById(callId);
        if (call != null)
            call.terminateCall();
        removeCallAndTerminate(callId);
    }

    /**
     * Both branches remove the call; an accepted or handed-over call is also marked terminated. If
     * it was current, resetCurrentCallId picks the next one: for example, calls [3, 8] with
     * current 3 removed leave 8 as current.
     */
    public synchronized void removeCallAndTerminate(int callId) {
        Call call = getCallById(callId);
        if (call != null && call.isAcceptedOrHandover()) {
            call.terminateCall();
            callInfoHolder.removeCall(callId);
        } else {
            callInfoHolder.removeCall(callId);
        }
        if (currentCallId == callId) {
            resetCurrentCallId();
        }
    }

    /**
     * Falls back to the first registered call, or to -1 when no calls remain.
     */
    private synchronized void resetCurrentCallId() {
        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        if (callsList.isEmpty()) {
            currentCallId = -1;
        } else {
            currentCallId = callsList.get(0).getId();
        }
    }

    /**
     * Holds the current call first; AcceptWaitingCallListener answers callId only after the hold
     * result arrives. With no current call the listener is never called, so nothing is accepted.
     */
    public void acceptWaitingCall(final boolean video, final int callId) {
        Logger2.info(LOG_TAG, "[videocall] acceptWaitingCall " + callId);

        holdCurrentCallWithListener(new AcceptWaitingCallListener(this, video, callId));
    }

    /**
     * Refuses with a toast while a native call is in progress. On success it sets the audio mode
     * and marks the call resumed; on failure it leaves the call held and reports either a hold or
     * a remote hold.
     */
    final void resumeCurrentCall() {
        if (CallController.getInstance().isNativeCallInProgress()) {
            ToastUtil.show(context, context.getString(R.string.native_call_in_progress));
            return;
        }
        IVoIPCall.HoldResumeFinish resumeFinish = new IVoIPCall.HoldResumeFinish() {

            @Override
            public void Complete(int nErrorCode) {
                switch (nErrorCode) {
                    // 0 and 1 mean the resume succeeded
                    case 0:
                    case 1:
                        new Thread("ExplicitResumeOperationSuccessThread") {
                            @Override
                            public void run() {
                                Call currentCall = getCurrentCall();
                                if (currentCall != null) {
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    currentCall.resumeCall();
                                    if (callListener != null)
                                        callListener.onExecuteCurrentCallResume();
                                }
                            }
                        }.start();
                        break;
                    // 2 means the resume failed
                    case 2:

                        new Thread("ExplicitResumeOperationFailedThread") {
                            @Override
                            public void run() {
                                Call currentCall = getCurrentCall();
                                if (currentCall != null) {
                                    if (currentCall.isRemoteHold()) {
                                        if (callListener != null)
                                            callListener.onRemoteHold();
                                    } else {
                                        if (callListener != null)
                                            callListener.onExecuteCurrentCallHold();
                                    }
                                }
                            }
                        }.start();
                        break;
                    default:
                        break;
                }

            }
        };
        // Without a current call no request is sent and no callback runs.
        if (getCurrentCall() != null) {
            voipManager.resumeCall(currentCallId, resumeFinish);
        }

    }

    /**
     * Holds the current call; SwapCallListener then makes redialCall current and resumes it.
     */
    public void swapToCall(final Call redialCall) {
        holdCurrentCallWithListener(new SwapCallListener(this, redialCall));
    }

    /**
     * Dials uri as CallHelper asks: isFAC and the DTMF sequence go to the new Call, a one-time
     * (regless) call switches to the regless client first, and a configured test number makes the
     * call a test call.
     */
    public void startCall(boolean video, String uri, boolean isFAC, ArrayList<String> dtmfSequence,
                          boolean isOneTimeVoip, String originalDialedNumber) {
        // Connection of the one-time client is requested before the call is placed.
        if (isOneTimeVoip) {
            voipManager.connectSipRegless();
        }
        // Arguments are positional: isFAC goes into makeCall's isRedial slot, the test-number flag
        // into isCallback and originalDialedNumber into bwMessage. They reach the Call constructor
        // in those positions.
        makeCall(video, uri, isFAC, dtmfSequence, isTestNumber(originalDialedNumber), originalDialedNumber);
    }

    /**
     * A number goes over the one-time client when the registered client is not connected but the
     * one-time client is.
     */
    public boolean isOneTimeVoipNumber(String number) {
        // An empty or null number returns false whatever the state of the clients.
        return !TextUtils.isEmpty(number) && !voipManager.isSipConnected() && voipManager.isOneTimeVoipReady();
    }

    /**
     * Compares the number's user part with the first element of each test-number pair. Returns
     * false for an empty number or a null list.
     */
    private boolean isTestNumber(String number) {
        ArrayList<StringPair> testNumbers = callController.getUCConfiguration().getTestNumbers();
        if (TextUtils.isEmpty(number) || testNumbers == null)
            return false;
        for (StringPair testNumber : testNumbers) {
            if (NumberUtils.isSameNumber(testNumber.getFirst(), CallUtils.getUserPart(number)))
                return true;
        }
        return false;
    }

    /**
     * No further call can be started while two calls exist or one is ringing.
     */
    public synchronized boolean hasActiveCall() {
        // State 2 is incoming and state 4 is waiting, so a single call that is ringing already
        // counts as active.
        return hasAtLeastTwoCalls() || hasIncomingCall() || hasWaitingCall();
    }

    /**
     * Call-back and call-through go through the mobile network, so they are blocked while a VoIP
     * call exists.
     */
    public synchronized boolean isCallRoutingBlocked() {
        // Any registered call counts, including one marked terminated by hangupCall but not yet
        // removed.
        return hasCalls();
    }

    /**
     * Plain calls have no parent, so parentCallId is -1.
     */
    public void makeCall(boolean video, String phoneNumber, boolean isRedial, ArrayList<String> dtmfSequence,
                         boolean isCallback, String bwMessage) {
        makeCallWithOptions(video, phoneNumber, -1, isRedial, dtmfSequence, isCallback, bwMessage);
    }

    /**
     * The warning toast does not stop the call. If a call is current, it is held first and
     * OutgoingCallListener dials after the hold; currentCall is captured now so startOutgoingCall
     * can report the new call as added to it. Without a current call, the call is dialed at once.
     */
    public void makeCallWithOptions(final boolean video, final String phoneNumber, final int parentCallId,
                                    final boolean isRedial, final ArrayList<String> dtmfSequence, final boolean isCallback, final String bwMessage) {
        if(CallController.getInstance().shouldShowVoipCallWarning()){
            ToastUtil.show(context, context.getString(R.string.toast_open_third_party_application));
        }
        final Call currentCall = getCurrentCall();
        if (currentCall != null) {

            holdCurrentCallWithListener(new OutgoingCallListener(this, video, phoneNumber, currentCall, parentCallId,
                    isRedial, dtmfSequence, isCallback, bwMessage));
        } else {
            startOutgoingCall(video, phoneNumber, null, parentCallId, isRedial, dtmfSequence, isCallback, bwMessage);
        }
    }

    /**
     * Null is ignored. The call is rejected in the client, removed from the registry and reported
     * with onCallTerminated(true, call).
     */
    private void rejectAndTerminateCall(Call call) {
        if (call == null)
            return;
        int callId = call.getId();
        voipManager.rejectCall(callId);
        removeCallAndTerminate(callId);
        if (callListener != null)
            callListener.onCallTerminated(true, call);
    }


    /**
     * True when the current call is flagged transfer-talk-first, or, when there is more than one
     * call, when any other call is flagged.
     */
    public synchronized boolean hasTransferableCall() {
        if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
            return true;
        }

        if (!hasMultipleCalls())
            return false;

        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        int callsCount = callsList.size();
        for (int i = 0; i < callsCount; i++) {
            Call call = callsList.get(i);
            if (call == null)
                continue;

            if (call.getId() != currentCallId && call.isTransferTalkFirst())
                return true;
        }
        return false;
    }

    /**
     * Transfers the first registered call other than the current one to the current call; for
     * example, calls [4, 9] with current 9 give transferCall(4, 9). Both calls are marked
     * transfer-completed before the request. With no other call nothing happens.
     */
    public synchronized void transferOtherCall() {
        Call currentCall = getCurrentCall();
        if (currentCall == null)
            return;

        int currentId = currentCall.getId();

        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        int callsCount = callsList.size();
        int otherCallId = -1;
        for (int i = 0; i < callsCount; i++) {
            Call call = callsList.get(i);
            if (call != null && call.getId() != currentCallId) {
                otherCallId = call.getId();
                break;
            }
        }

        if (otherCallId == -1)
            return;

        currentCall.transferCompleted();
        Call otherCall =  getCallById(otherCallId);
        if(otherCall != null){
            otherCall.transferCompleted();
        }
        voipManager.transferCall(otherCallId, currentId);
    }

    /**
     * The current call is marked transfer-completed before the client is asked to transfer it to
     * transferNumber. No current call means no transfer.
     */
    public void transferCurrentCallTo(String transferNumber) {
        Call currentCall = getCurrentCall();
        if (currentCall == null)
            return;
        currentCall.transferCompleted();
        voipManager.transferCall(currentCall.getId(), transferNumber);
    }

    /**
     * Needs an existing conference call. The contact is added with the number's user part and
     * looked up under the conference id, so the conference display updates. The number is then
     * turned into a SIP URI and sent as the only new participant.
     */
    public void addConferenceParticipant(String number) {
        Logger2.info(LOG_TAG, "conf: addConfParticipant");
        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null)
            return;

        ContactInfo contact = new ContactInfo();
        contact.setNumber(CallUtils.getUserPart(number));
        conferenceCall.addRemoteContactInfo(contact);
        lookupCallInfo(contact.getNumber(), null, null, contact, conferenceCall.getId());
        IUri uri = voipManager.createUri(CallUtils.toSipUri(number));
        Logger2.info(LOG_TAG, "Trying to conference: " + uri);
        voipManager.addParticipantToConferenceWithURI(conferenceCall.getId(), new IUri[]{uri});
    }

    /**
     * The current call gets one contact for the number and is marked as starting a conference. The
     * outcome comes back through onConferenceCreateSuccess or onCreateConferenceFailed.
     */
    public void startConferenceWithUri(String number, boolean video) {
        Logger2.info(LOG_TAG, "conf: addConfParticipant");
        Call currentCall = getCurrentCall();
        if (currentCall == null)
            return;
        IUri uri = voipManager.createUri(CallUtils.toSipUri(number));
        ContactInfo contact = new ContactInfo();
        contact.setNumber(CallUtils.getUserPart(number));
        currentCall.addRemoteContactInfo(contact);
        currentCall.initConference();
        voipManager.startConferenceCallWithUris(currentCallId, new IUri[]{uri}, video);
    }

    /**
     * Needs a current call and at least two calls. Every other call is marked a pending
     * participant and its contact is copied into the current call; for example, current 2 with
     * others 5 and 7 sends ids {5, 7}.
     */
    public void startConferenceWithCalls(boolean video) {
        Logger2.info(LOG_TAG, "conf: addConfParticipant");

        Call currentCall = getCurrentCall();
        if (!hasMultipleCalls() || currentCall == null)
            return;

        ArrayList<Call> otherCalls = getOtherCalls();
        int size = otherCalls.size();
        int[] callIds = new int[size];

        for (int i = 0; i < size; i++) {
            Call call = otherCalls.get(i);
            call.setPendingParticipant();
            callIds[i] = call.getId();
            currentCall.addRemoteContactInfo(call.getCallContactInfo());
        }
        currentCall.initConference();
        voipManager.startConferenceCallWithCalls(currentCallId, callIds, video);
    }


    /**
     * Local mute state is set before the client request, and unmuteCurrentCall mirrors this.
     * Without a current call nothing happens.
     */
    public void muteCurrentCall() {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.muteCall();
            voipManager.muteCall(currentCallId);
        }
    }

    public void unmuteCurrentCall() {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.unmuteCall();
            voipManager.unmuteCall(currentCallId);
        }
    }


    /**
     * Starts an outgoing call and makes it the current call.
     */
    final synchronized void startOutgoingCall(boolean video, String number, Call currentCall,
                                              int parentCallId, boolean isRedial, ArrayList<String> dtmfSequence, boolean isCallback, String bwMessage) {
        String sipUri = CallUtils.toSipUri(number);
        IVoIPCall call = voipManager.startOutgoingCall(sipUri, video);

        // A null call means the client could not start one. A toast is shown, and the app is told
        // there is no call only if no current call remains.
        if (call == null) {
            ToastUtil.show(context, context.getString(R.string.incall_toast_no_uc_service));
            if (!hasCurrentCall())
                CallController.getInstance().notifyNoCall();
            return;
        }
        CallController.getInstance().notifyInCall();

        if (callListener != null) {
            callListener.onCallRinging();
        }

        ContactInfo contact = new ContactInfo();
        int callID = call.getCallID();
        // The new call becomes current at once, even while an earlier call is still registered and
        // held.
        currentCallId = callID;
        // 1: outgoing state
        Call callData = new Call(callID, contact, 1, video, parentCallId, isRedial, dtmfSequence, isCallback, bwMessage);
        callInfoHolder.addCall(callData);
        // A non-null currentCall means the hold-first path through OutgoingCallListener. For a
        // first call, the code instead sets the audio mode, resets recording and reports a new
        // outgoing call.
        if (currentCall != null) {
            if (!callData.isFAC()) {
                // do not add FAC call to conference
                if (callListener != null)
                    callListener.onCallAdded(currentCall, callData);
            }
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            CallRecordingManager.getInstance().resetRecording();
            if (callListener != null)
                callListener.onNewOutgoingCall(callData);
        }
        // The contact starts empty; lookupCallInfo fills it from the URI's user part and notifies
        // the listener.
        lookupCallInfo(sipUri, null, null, contact, callID);
    }

    private synchronized boolean isOutgoingCall(int callId) {
        Call call = callInfoHolder.getCall(callId);
        return call != null && call.isOutgoing();
    }

    private synchronized boolean isVideoCall(int callId) {
        Call call = callInfoHolder.getCall(callId);
        return call != null && call.isVideo();
    }

    private boolean isOutgoingVideoCall(int callId) {
        return isOutgoingCall(callId) && isVideoCall(callId);
    }

    /**
     * Events for ids that are no longer registered are ignored, so a second terminate event for
     * the same call reports nothing.
     */
    synchronized void onCallTerminated(int callId) {
        Logger2.warning(LOG_TAG, "[videocall] onCallTerminated " + callId);
        final Call call = callInfoHolder.getCall(callId);
        if (call == null)
            return;

        removeCallAndTerminate(callId);

        if (callListener != null)
            callListener.onCallTerminated(false, call);
    }

    /**
     * Handled like onCallCompletedElsewhere, but reported with true and without a toast.
     */
    void onCallRingSplashEnded(int callId) {
        Logger2.warning(LOG_TAG, "onCallRingSplash#");
        final Call call = getCallById(callId);
        if (call == null)
            return;

        removeCallAndTerminate(callId);

        call.completeElsewhere();

        if (callListener != null)
            callListener.onCallTerminated(true, call);
    }

    /**
     * The toast is shown even when the id is no longer registered; removeRejectedCall then ignores
     * that id.
     */
    void onOutgoingCallRejected(int callId) {
        Logger2.warning(LOG_TAG, "onOutgoingCallRejected#");
        ToastUtil.show(context, context.getString(R.string.incall_toast_unable_to_complete_call));
        removeRejectedCall(callId);
    }

    void onCallCompletedElsewhere(int callId) {
        Logger2.warning(LOG_TAG, "onCallCompletedElsewhere#");
        final Call call = getCallById(callId);
        if (call == null)
            return;

        removeCallAndTerminate(callId);
        call.completeElsewhere();

        if (callListener != null)
            callListener.onCallTerminated(false, call);

        ToastUtil.show(context, context.getString(R.string.call_completeElsewhere_msg));
    }

    /**
     * Removes the call and reports it with true; unknown ids are ignored.
     */
    void removeRejectedCall(int callId) {
        Logger2.warning(LOG_TAG, "onOutgoingCallRejected#");
        final Call call = getCallById(callId);
        if (call == null)
            return;
        removeCallAndTerminate(callId);
        if (callListener != null)
            callListener.onCallTerminated(true, call);
    }

    /**
     * The failure is reported only while a current call exists.
     */
    void onTransferFailed() {
        if (!hasCurrentCall())
            return;

        if (callListener != null)
            callListener.onTransferFailed();
    }

    /**
     * Only shows a toast, because both calls were already marked transfer-completed when the
     * transfer was requested.
     */
    void onTransferSucceeded() {
        Logger2.info(LOG_TAG, "transfer is successful");
        ToastUtil.show(context, context.getString(R.string.t_transfer_completed));
    }

    /**
     * Clears the pending-participant flags set by startConferenceWithCalls and marks the current
     * call's conference setup as failed. It then requests a resume through resumeCurrentCall,
     * which only shows a toast while a native call is in progress.
     */
    synchronized void onCreateConferenceFailed() {
        ArrayList<Call> otherCalls = getOtherCalls();
        for (Call call : otherCalls)
            call.resetPendingParticipant();

        Call callData = getCurrentCall();

        if (callData == null)
            return;
        callData.initConferenceFailed();

        resumeCurrentCall();
        if (callListener != null)
            callListener.onCreateConferenceFailed();
    }

    /**
     * Clears the pending flags, drops the failed number's contact from the conference call and
     * refreshes its display. Only then is the listener told of the failure and given the new info.
     */
    void onAddConferenceParticipantFailed(String number) {
        ArrayList<Call> otherCalls = getOtherCalls();

        for (Call call : otherCalls)
            call.resetPendingParticipant();

        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null)
            return;
        conferenceCall.removeRemoteContactInfo(number);
        conferenceCall.updateDisplayInformation();

        if (callListener != null) {
            callListener.onAddConferenceParticipantFailed();
            callListener.onCallInfoGathered(conferenceCall);
        }
    }

    /**
     * Not reported when no conference call is registered.
     */
    void onAddConferenceParticipantSuccess() {
        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null || callListener == null)
            return;
        callListener.onAddConferenceParticipantSuccess();
    }

    /**
     * Screens an incoming call, registers it as incoming or waiting, fills its PAI data and starts
     * the caller lookup before telling the listener.
     */
    void onIncomingCall2(IVoIPCall iCall, boolean video) {
        String domain, number, displayName;
        IUri uri = iCall.callUri();
        IUri[] alternativeUris = iCall.callAlternativeUris();

        // Without a URI the call is neither registered nor rejected.
        if (uri == null) {
            Logger2.info(LOG_TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
            return;
        }
        int callID = iCall.getCallID();
        Logger2.info(LOG_TAG, "[videocall] onIncomingCall " + callID);
        displayName = uri.getDisplayName();
        number = uri.getUserName();
        domain = uri.getDomain();
        final String redirectingNumber = iCall.getRedirectingNumber();


        // With SIP inactive, only the missed-call notification is shown; the call is not rejected
        // here.
        if (!CallController.getInstance().isSipActive()) {
            callController.showMissedCallsNotification(uri, alternativeUris);
            return;
        }

        // The call is rejected and shown as missed if any of these hold: a second incoming or
        // waiting call exists, a native or Xsi call is active, two calls already exist, or
        // microphone permission is missing. Only the permission case adds a toast.
        if (hasIncomingCall() || hasWaitingCall()
                || CallController.getInstance().isNativeCallInProgress()
                || CallController.getInstance().hasXsiCall()
                || hasAtLeastTwoCalls()
                || !PermissionChecker.hasRecordAudioPermission()) {
            if (!PermissionChecker.hasRecordAudioPermission())
                ToastUtil.show(context,
                                String.format(
                                        context.getString(
                                                R.string.missing_capability_toast_message
                                        ),
                                        context.getString(R.string.api_number_feature_microphone_capability)
                                )
                );
            rejectCall(callID);

            callController.showMissedCallsNotification(uri, alternativeUris);
            return;
        }

        if(CallController.getInstance().shouldShowVoipCallWarning()){
            ToastUtil.show(context, context.getString(R.string.toast_open_third_party_application));
        }

        
        Call callData;
        ContactInfo contact = new ContactInfo();
        // The new call does not become current. If a call is current, the new one waits in state
        // 4; otherwise it rings in state 2 and call recording is reset.
        if (hasCurrentCall()) {
            // 4: waiting state
            callData = new Call(callID, contact, 4, video, redirectingNumber);
        } else {
            // 2: incoming state
            callData = new Call(callID, contact, 2, video, redirectingNumber);
            CallRecordingManager.getInstance().resetRecording();
        }
        synchronized (this) {
            callInfoHolder.addCall(callData);
        }


        callData.setPaiName(displayName);
        callData.setPaiNumber(number);
        callData.updateDisplayInformation();
        callData.setAlternativeNumbers(CallUtils.toAddressStrings(alternativeUris));
        // The lookup key joins number and domain with @ when a domain exists, and lookupCallInfo
        // passes it through CallUtils.getUserPart. An empty number skips the lookup and leaves the
        // contact empty.
        if (!(TextUtils.isEmpty(number))) {
            String numberToLookup;
            if (!TextUtils.isEmpty(domain)) {
                numberToLookup = number + "@" + domain;
            } else {
                numberToLookup = number;
            }
            lookupCallInfo(numberToLookup, displayName, callData.getAlternativeNumbers(), contact, callID);
        }
        if (callListener != null)
            callListener.onNewIncomingCall(callData);
        Logger2.verbose(LOG_TAG, "onIncomingCall()#finished");
    }


    /**
     * Handles the remote answer to an outgoing call; unknown ids are ignored.
     */
    synchronized void onOutgoingCallAccepted(final IVoIPCall iCall) {
        int callId = iCall.getCallID();
        IUri[] uris = iCall.callAlternativeUris();
        Logger2.warning(LOG_TAG, "CallEventDispatcher#onOutgoingCallAccepted#");
        final Call call = callInfoHolder.getCall(callId);
        if (call == null)
            return;

        boolean hasVideo = iCall.isStartedVideo();
        IUri callUri = iCall.callUri();
        // The answered URI can name a different party, so caller info is refreshed from it before
        // the call is marked started.
        if (callUri != null) {
            updateCallerInfo(callId, callUri.getUserName(), uris, callUri.getDisplayName());
        }
        call.startCall();
        if (callListener != null)
            callListener.onCallEstablished(call);
        // An outgoing video call answered without video is marked audio-only, and the listener
        // learns whether video was accepted.
        if (isOutgoingVideoCall(callId)) {
            if (!hasVideo) {
                disableVideo(callId);
            }
            if (callListener != null) {
                callListener.onVideoInviteAnswered(call, hasVideo);
            }
        }

        // DTMF entries are sent on a separate thread, since sendDtmfSequence sleeps three seconds
        // before each entry and would otherwise block this synchronized callback.
        if (call.hasWaitingDTMFs()) {
            final ArrayList<String> dtmfSequence = call.getWaitingDTMFs();
            new Thread("DialPinsThread") {
                @Override
                public void run() {
                    sendDtmfSequence(call, dtmfSequence);
                }
            }.start();

        }
    }

    /**
     * Each entry waits 3000 ms, then its characters are sent one by one through sendDtmf. For
     * example, ["123", "#"] sends 1, 2 and 3 after three seconds and # after six. An interrupt
     * only shortens the wait.
     */
    private void sendDtmfSequence(Call call, ArrayList<String> dtmfSenquence) {

        for (String pin : dtmfSenquence) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {

            }
            // Stop when the call has ended or is no longer the current call.
            if (getCurrentCall() == null || call.getId() != currentCallId)
                break;
            int pinLength = pin.length();
            for (int i = 0; i < pinLength; i++) {
                sendDtmf(pin.charAt(i));
            }
        }
    }


    /**
     * Sets the contact's number from the user part. An empty user part becomes the hidden-call
     * label for both number and name, and FAC numbers skip the lookup. Other numbers go to
     * callerInfoLookup, whose callback sets name, company and title and then gathers the info
     * again.
     */
    private void lookupCallInfo(final String phoneNumber, String displayName,
                                final String[] alternativeNumbers, final ContactInfo contact, final int callId) {
        String number = CallUtils.getUserPart(phoneNumber);
        Logger2.warning(LOG_TAG, "[lookup] extract info for number: " + number);
        boolean isEmpty = TextUtils.isEmpty(number);

        contact.setNumber(number);
        if (isEmpty) {
            String hidden = context.getString(R.string.hidden_call);
            contact.setNumber(hidden);
            contact.setName(hidden);
        } else {

            if (!CallHelper.isFACNumber(number)) {
                // Ignore lookup for facility number call
                callerInfoLookup.lookup(number, displayName, alternativeNumbers,
                        new CallInfoUpdateListener() {

                            @Override
                            public void onCallInfoUpdated(String nameToDisplay, String companyToDisplay,
                                                          String title) {
                                contact.setName(nameToDisplay);
                                contact.setCompany(companyToDisplay);
                                contact.setTitle(title);
                                gatherCallInfo(callId);
                            }
                        });
            }
        }
        // Runs before any lookup result, so the listener first gets the call with what is known
        // now, then a second update when the lookup reports.
        gatherCallInfo(callId);
    }

    /**
     * The display is refreshed under the lock, but the listener is called outside it. An unknown
     * id ends the method silently.
     */
    private void gatherCallInfo(int callId) {
        final Call call;
        synchronized (this) {
            call = callInfoHolder.getCall(callId);
            if (call == null)
                return;
            call.updateDisplayInformation();
        }
        if (callListener != null) {
            callListener.onCallInfoGathered(call);
        }
    }

    /**
     * Quality changes of background calls are dropped.
     */
    void onCallQualityChanged(IVoIPCall iCall, int quality) {
        int callId = iCall.getCallID();
        if (currentCallId != callId) // Filter background call
            return;
        if (callListener != null) {
            callListener.onCallQualityChanged(quality);
        }
    }

    /**
     * Calls with a redirecting number are left unchanged. A non-empty number resets the PAI data
     * and may swap the single contact for an empty one that the lookup refills. A display name
     * alone only updates the PAI name and repeats the lookup for the single contact's number.
     */
    void updateCallerInfo(int callId, String number, IUri[] alternativeUris, String displayName) {
        final Call call;
        synchronized (this) {
            call = callInfoHolder.getCall(callId);
        }
        if (call == null) {
            return;
        }

        if (!TextUtils.isEmpty(call.getRedirectingNumber())) {
            // do not update info if this is a forwarding call
            return;
        }
        boolean shouldLookup = !TextUtils.isEmpty(number);

        boolean hasDisplayName = !TextUtils.isEmpty(displayName);

        if (shouldLookup) {

            call.setPaiName(displayName);
            call.setPaiNumber(number);

            call.setAlternativeNumbers(CallUtils.toAddressStrings(alternativeUris));

            ContactInfo contact = null;
            // With a contact count other than one, contact stays null and no lookup runs. A single
            // contact without a number is kept and looked up in place.
            if (call.getRemoteContactInfosList().size() == 1) {
                contact = call.getCallContactInfo();
                if (contact != null && !TextUtils.isEmpty(contact.getNumber())) {
                    call.removeRemoteContactInfo(contact.getNumber());
                    contact = new ContactInfo();
                    call.addRemoteContactInfo(contact);
                }
            }

            call.updateDisplayInformation();

            if (callListener != null) {
                callListener.onCallUpdated(call);
                callListener.onCallEstablished(call);
            }

            if (contact != null) {
                lookupCallInfo(number, displayName, call.getAlternativeNumbers(), contact, callId);
            }
        } else if (hasDisplayName) {
            call.setPaiName(displayName);
            call.updateDisplayInformation();

            if (callListener != null) {
                callListener.onCallInfoGathered(call);
            }

            if (call.getRemoteContactInfosList().size() == 1) {
                ContactInfo contact = (ContactInfo) call.getRemoteContactInfosList().get(0);
                lookupCallInfo(contact.getNumber(), displayName, call.getAlternativeNumbers(), contact, callId);
            }
        }

    }

    /**
     * Early media is recorded only for outgoing calls that are not yet accepted.
     */
    synchronized void onEarlyMediaReceived(int callId) {
        Call call = callInfoHolder.getCall(callId);
        if (call == null) {
            return;
        }
        if (call.isOutgoing() && !call.isAccepted()) {
            call.startEarlyMedia();
            if (callListener != null) {
                callListener.onEarlyMediaReceived(call);
            }
        }
    }

    /**
     * Moves the current call to the conference: it is removed under its old id, switched with
     * startConference, and currentCallId is set to anotherCallId before the call is re-added.
     * Afterwards it is marked unmuted in local state only, with no client request.
     */
    synchronized void onConferenceCreateSuccess(final int anotherCallId) {
        Logger2.info(LOG_TAG, "[videocall] onConferenceCreateSuccess()");
        Call call = getCurrentCall();
        if (call == null)
            return;

        // re-register the call under the conference id
        callInfoHolder.removeCall(call.getId());
        call.startConference(anotherCallId);

        this.currentCallId = anotherCallId;

        callInfoHolder.addCall(call);

        call.unmuteCall();

        if (callListener != null)
            callListener.onCreateConferenceSuccess();
    }


    /**
     * With no current id, the first registered call decides; for example, a lone ringing video
     * call returns true. With no calls it returns false.
     */
    public boolean isCurrentCallVideo() {
        synchronized (this) {
            if (this.currentCallId == -1) {
                ArrayList<Call> callsList = callInfoHolder.getCallsList();
                if (callsList.isEmpty()) {
                    return false;
                } else {
                    Call call = callsList.get(0);
                    return call.isVideo();
                }
            } else {
                return isVideoCall(currentCallId);
            }
        }
    }

    /**
     * Views are attached only to the current call; without one nothing happens.
     */
    public void setVideoViews(RelativeLayout local, RelativeLayout remote, View.OnClickListener listener) {
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        voipManager.setVideoViews(call.getId(), local, remote, listener);
    }

    public void clearVideoViewsListener() {
        videoViewsListener = null;
    }

    /**
     * The listener is stored even without a current call. When a current call exists, the client's
     * views for it are cleared.
     */
    public void setVideoViewsListener(final VideoViewsAspectRatioListener listener) {
        videoViewsListener = listener;
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        voipManager.clearVideoViews(call.getId());
    }

    /**
     * The call is marked video before the client is asked to add video; removeVideo mirrors this
     * with audio-only.
     */
    public void addVideo() {
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        enableVideo(call.getId());
        voipManager.addVideo(call.getId());
    }

    public void removeVideo() {
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        disableVideo(call.getId());
        voipManager.removeVideo(call.getId());
    }

    /**
     * Asks the listener whether to accept a video upgrade, or rejects it when video is unavailable.
     */
    void requestVideoUpgrade(final int callId) {
        Call call = getCallById(callId);
        if (call == null)
            return;

        // When video is unavailable, the invite is rejected without asking the listener.
        if (!CallController.getInstance().isVideoAvailable()) {
            Logger2.warning(LOG_TAG, "reject upgrade to video");
            voipManager.rejectVideoInvite(callId);
            return;
        }

        // Without a listener the invite is neither accepted nor rejected here. Either answer sets
        // the local video flag before replying to the client.
        if (callListener != null) {
            callListener.askForVideoUpgrade(call, new VideoUpgradeListener() {

                @Override
                public void onRejected() {
                    disableVideo(callId);
                    voipManager.rejectVideoInvite(callId);
                }

                @Override
                public void onAccepted() {
                    enableVideo(callId);
                    voipManager.acceptVideoInvite(callId);
                }
            });
        }
    }

    /**
     * Remote video start events, like the stop events in onRemoteVideoStopped, reach the views
     * listener only for the current call.
     */
    void onRemoteVideoStarted(IVoIPCall iCall) {
        int callId = iCall.getCallID();
        if (currentCallId != callId) {
            return;
        }
        if (videoViewsListener != null)
            videoViewsListener.onRemoteVideoStarted();
    }

    void onRemoteVideoStopped(IVoIPCall iCall) {
        int callId = iCall.getCallID();
        if (currentCallId != callId) {
            return;
        }
        if (videoViewsListener != null)
            videoViewsListener.onRemoteVideoStopped();
    }

    /**
     * Unknown ids are ignored; otherwise the call is marked started and reported.
     */
    synchronized void onCallEstablished(IVoIPCall iCall) {

        Call call = getCallById(iCall.getCallID());
        if (call == null)
            return;

        call.startCall();

        if (callListener != null)
            callListener.onCallEstablished(call);
    }

    /**
     * Marks the call resumed. The listener hears of it only for the current call and only when no
     * native call is in progress; onCallHoldUpdated may then put the call back on hold.
     */
    synchronized void onRemoteResumed(int callId) {
        Call call = callInfoHolder.getCall(callId);
        if (call == null) {
            return;
        }

        call.resumeCall();
        if (callListener != null && callId == currentCallId && !CallController.getInstance().isNativeCallInProgress())
            callListener.onRemoteResume();

        onCallHoldUpdated(callId);
    }

    /**
     * Only the current call is handled: a video call reports its invite as answered, while an
     * audio call is treated as a video upgrade request.
     */
    void onCallAnswered(int callId) {
        Call call = getCallById(callId);
        if (call == null)
            return;

        if (currentCallId != callId) {
            return;
        }

        if (call.isVideo()) {
            if (callListener != null)
                callListener.onVideoInviteAnswered(call, true);
        } else {
            requestVideoUpgrade(callId);
        }
    }

    /**
     * Marks the remote hold, reports it, and then lets onCallHoldUpdated apply the local hold
     * rules.
     */
    synchronized void onRemoteHoldUpdated(final int callId) {
        Call call = callInfoHolder.getCall(callId);
        if (call == null) {
            return;
        }
        call.remoteHoldCall();

        if (callListener != null)
            callListener.onRemoteHold();
        onCallHoldUpdated(callId);
    }

    /**
     * A background call only has its local state set with holdCall, while the current call goes
     * through holdCurrentCall to the client. For example, if background call 6 is resumed remotely
     * while call 3 is current, call 6 is marked held locally.
     */
    private void onCallHoldUpdated(int callId) {
        Logger2.info(LOG_TAG, "onCallHoldUpdated#" + callId);
        Call call = getCallById(callId);
        if (call == null)
            return;

        boolean isGSMCallActive = CallController.getInstance().isNativeCallInProgress();

        if (!call.isOnHold() && (isGSMCallActive || callId != currentCallId)) { //puts background call on hold if remote resumed or puts current call on hold if gsm call is active
            Logger2.info(LOG_TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");

            Logger2.info(LOG_TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);
            if (callId != currentCallId)
                call.holdCall();
            else
                holdCurrentCall();

            if (isGSMCallActive) {
                ToastUtil.show(context, context.getString(R.string.native_call_in_progress));
            }
        }
    }

    /**
     * Sets only the local video flag and ignores unknown ids; enableVideo does the opposite.
     */
    private void disableVideo(int callId) {
        synchronized (this) {
            Call call = callInfoHolder.getCall(callId);
            if (call != null) {
                call.setVideo(false);
            }
        }
    }

    private void enableVideo(int callId) {
        synchronized (this) {
            Call call = callInfoHolder.getCall(callId);
            if (call != null) {
                call.setVideo(true);
            }
        }
    }

    public synchronized boolean hasCalls() {
        return !callInfoHolder.getCallsList().isEmpty();
    }

    public synchronized boolean hasAtLeastTwoCalls() {
        return callInfoHolder.getCallsList().size() >= 2;
    }

    /**
     * Null when currentCallId is -1 or the id is no longer registered.
     */
    public synchronized Call getCurrentCall() {
        return callInfoHolder.getCall(currentCallId);
    }

    /**
     * Returns a new list; with no current call it contains every registered call.
     */
    public synchronized ArrayList<Call> getOtherCalls() {
        ArrayList<Call> otherCalls = new ArrayList<Call>();
        ArrayList<Call> allCalls = callInfoHolder.getCallsList();
        Call currentCall = getCurrentCall();
        for (Call call : allCalls) {
            if (currentCall != null && currentCall.getId() == call.getId()) {
                continue;
            }
            otherCalls.add(call);
        }
        return otherCalls;
    }

    /**
     * Finds the transferee: the current call's talk-first id, or else the first other flagged call
     * whose talk-first id is the current call. For example, current 5 with id -1 and call 8
     * pointing at 5 gives transferCall(8, 5). With no match nothing happens.
     */
    public synchronized void completeTransfer() {
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        int transfereeId = call.getTransferTalkFirstId();
        int transferId = currentCallId;
        if (transfereeId == -1) {
            // look for another call that has the current call as its transfer target
            ArrayList<Call> callsList = callInfoHolder.getCallsList();
            int callsCount = callsList.size();
            for (int i = 0; i < callsCount; i++) {
                Call otherCall = callsList.get(i);
                if (otherCall == null) {
                    continue;
                }
                if (otherCall.getId() == currentCallId) {
                    continue;
                }
                if (!otherCall.isTransferTalkFirst()) {
                    continue;
                }
                if (otherCall.getTransferTalkFirstId() != currentCallId) {
                    continue;
                }
                transfereeId = otherCall.getId();
                break;
            }
        }

        if (transfereeId != -1) {
            call.transferCompleted();
            Call otherCall = getCallById(transfereeId);
            if (otherCall != null) {
                otherCall.transferCompleted();
            }
            voipManager.transferCall(transfereeId, transferId);
        }
    }

    /**
     * Same test as hasAtLeastTwoCalls.
     */
    public synchronized boolean hasMultipleCalls() {
        return callInfoHolder.getCallsList().size() > 1;
    }

    public synchronized Call getCallById(final int callId) {
        return callInfoHolder.getCall(callId);
    }

    public synchronized ArrayList<Call> getCallsList() {
        return callInfoHolder.getCallsList();
    }

    /**
     * Returns null, not an empty array, when there are no calls. With excludeConference the array
     * can still be empty if every call is a conference.
     */
    public int[] getCallIds(boolean excludeConference) {
        ArrayList<Call> callsList = getCallsList();
        if (callsList == null || callsList.size() <= 0)
            return null;

        ArrayList<Integer> list = new ArrayList<Integer>();
        int listSize = callsList.size();
        for (int i = 0; i < listSize; i++) {
            Call call = callsList.get(i);
            if (excludeConference) {
                if (!call.isConference()) {
                    list.add(call.getId());
                }
            } else {
                list.add(call.getId());
            }
        }
        int[] ids = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    /**
     * Returns the first registered call flagged as a conference, or null.
     */
    public synchronized Call getConferenceCall() {
        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        int callsCount = callsList.size();
        for (int i = 0; i < callsCount; i++) {
            Call call = callsList.get(i);
            if (call == null)
                continue;
            if (call.isConference())
                return call;
        }
        return null;
    }

    /**
     * Every id must be registered. Each call is marked a pending participant and its contact is
     * looked up under the conference id, then one request adds all the ids.
     */
    public void addConferenceParticipantsById(int[] ids) {
        Logger2.info(LOG_TAG, "conf: addConfParticipantWithID");

        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null)
            return;

        int toId = conferenceCall.getId();

        for (int i = 0; i < ids.length; i++) {
            Call call = getCallById(ids[i]);
            call.setPendingParticipant();
            ContactInfo contact = call.getCallContactInfo();
            lookupCallInfo(contact.getNumber(), null, null, contact, toId);
        }

        voipManager.addParticipantToConferenceWithID(toId, ids);

    }

    private boolean hasCurrentCall() {
        return getCurrentCall() != null;
    }

    public synchronized boolean hasIncomingCall() {
        // 2: incoming state
        return hasCallInState(2);
    }

    public synchronized boolean hasWaitingCall() {
        // 4: waiting state
        return hasCallInState(4);
    }

    /**
     * Null entries are skipped, and the method returns true on the first call in the state;
     * getCallInState runs the same scan but returns that call, or null.
     */
    private synchronized boolean hasCallInState(int callState) {
        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        int callsCount = callsList.size();
        for (int i = 0; i < callsCount; i++) {
            Call call = callsList.get(i);
            if (call == null)
                continue;
            if (call.getState() == callState)
                return true;
        }

        return false;
    }

    private synchronized Call getCallInState(int callState) {
        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        int callsCount = callsList.size();
        for (int i = 0; i < callsCount; i++) {
            Call call = callsList.get(i);
            if (call == null)
                continue;
            if (call.getState() == callState)
                return call;
        }

        return null;
    }

    private Call getWaitingCall() {
        return getCallInState(4);
    }

    private Call getIncomingCall() {
        return getCallInState(2);
    }

    /**
     * Null is accepted; SipCallManager's own methods check for null before notifying.
     */
    public void setCallEventListener(CallEventListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Parameters are passed unchanged to voipManager.
     */
    public void handlePushNotification(HashMap<String, String> params) {
        voipManager.onPushNotification(params);
    }

    /**
     * The failure toast appears only when success is false; the listener is told in both cases.
     */
    public void onHandoverCompleted(boolean success) {
        if (!success) {
            ToastUtil.show(context, context.getString(R.string.video_handover_failed));
        }
        if (callListener != null) {
            callListener.onHandoverCompleted();
        }
    }

    /**
     * Runs when the mobile line goes off-hook, and any waiting VoIP call is rejected. An accepted
     * or handed-over current call gets normal audio mode and is held unless already held. A
     * current call that is not yet accepted, or any current call after markHandoverStarted, is
     * hung up instead. A ringing incoming call is rejected last.
     */
    private void onCallStateOffHook() {
        if (hasCurrentCall()) {
            if (hasWaitingCall())
                rejectAndTerminateCall(getWaitingCall());
            Call currentCall = getCurrentCall();
            if (currentCall != null && currentCall.isAcceptedOrHandover()
                    && !handoverStarted) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (!currentCall.isOnHold()) {
                    holdCurrentCall();
                }
            } else {
                hangupCurrentCall();
            }
        }
        // release the incoming call
        if (hasIncomingCall()) {
            rejectAndTerminateCall(getIncomingCall());
        }
    }

    /**
     * Runs when a mobile call rings. The waiting call is rejected and a current call not yet
     * accepted is hung up, while an accepted one is left alone; a ringing incoming VoIP call is
     * also rejected.
     */
    private void onCallStateRinging() {
        if (hasCurrentCall()) {
            if (hasWaitingCall())
                rejectAndTerminateCall(getWaitingCall());

            // Checked again because the reject above has just changed the registry.
            if (hasCurrentCall() && !getCurrentCall().isAcceptedOrHandover())
                hangupCurrentCall();
        }

        // release the incoming call
        if (hasIncomingCall()) {
            rejectAndTerminateCall(getIncomingCall());
        }
    }

    /**
     * Hangup current call if exists.
     */
    public void hangupCurrentCall() {
        // Already terminated calls are skipped, and the call stays registered until
        // removeCallAndTerminate runs.
        Call currentCall = getCurrentCall();
        if (currentCall != null && !currentCall.isTerminated()) {
            currentCall.terminateCall();
            voipManager.hangupCall(currentCall.getId());
        }
    }

    /**
     * For the listed models with a current call, the audio mode is set to normal and then back to
     * in-communication; the listener is told either way.
     */
    private void onMobileCallEnded() {
        if (isListedModel && getCurrentCall() != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (callListener != null)
            callListener.onMobileCallEnded();
    }


    /**
     * Sent to the current call and dropped when there is none.
     */
    public synchronized void sendDtmf(char digit) {
        Call currentCall = getCurrentCall();
        if (currentCall == null) {
            return;
        }
        voipManager.sendDTMF(currentCall.getId(), digit);
    }

    /**
     * A held call blocks the handover with a toast. With several calls a toast is shown, but the
     * handover still starts.
     */
    public void startHandover() {
        Call call = getCurrentCall();
        if (call == null)
            return;
        if (call.isOnHold()) {
            ToastUtil.show(context, context.getString(R.string.video_handover_unavailable_call_on_hold));
            return;
        }
        if (hasMultipleCalls()) {
            ToastUtil.show(context, context.getString(R.string.video_handover_only_one_call_allowed));
        }
        call.startHandover();
        if (callListener != null) {
            callListener.onStartHandover();
        }
    }

    /**
     * Call state listener which dispatches phone events for active iCall processing.
     */
    private class CallStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only RINGING, OFFHOOK and IDLE are acted on; any other state value is ignored.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                onCallStateRinging();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                onCallStateOffHook();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                onMobileCallEnded();
            }
        }
    }

}
