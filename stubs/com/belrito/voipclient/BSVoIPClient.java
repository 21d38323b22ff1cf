/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sign-in registers at once; a dialled call is answered after {@link #ANSWER_DELAY_MS}; other requests
 * succeed through the delegate's handlers on its looper. Incoming calls come by "NewCall" push or
 * {@link #receiveCall}.
 */
public class BSVoIPClient implements IVoIPClient
{
    static final long SIGNAL_DELAY_MS = 100;

    static final long ANSWER_DELAY_MS = 1500;

    private static final AtomicInteger nextCallId = new AtomicInteger(1);

    private static Context environment;

    /** Oldest first. */
    private static final List<BSVoIPClient> signedIn = new java.util.concurrent.CopyOnWriteArrayList<BSVoIPClient>();

    private static boolean fipsEnabled;

    private BSVoIPConfig config;

    private final VoIPDelegateImpl delegate;

    private final IExternalStorage storage;

    private final Map<Integer, VoIPCall> calls = new ConcurrentHashMap<Integer, VoIPCall>();

    private volatile int connectionState = CONNECTION_STATE_DISCONNECTED;

    private volatile boolean released;

    private boolean startVideoCallMuted;

    private String lmAuthToken;

    public BSVoIPClient(BSVoIPConfig config, boolean enableEnhancedDebug, IVoIPDelegate delegate, IExternalStorage storage) throws Exception
    {
        if (config == null)
            throw new IllegalArgumentException("no configuration");
        this.config = config;
        this.delegate = delegate instanceof VoIPDelegateImpl ? (VoIPDelegateImpl) delegate : null;
        this.storage = storage;
    }

    public static boolean enableFIPS(boolean enable)
    {
        fipsEnabled = enable;
        return fipsEnabled;
    }

    public static String getVersion()
    {
        return "stand-in";
    }

    public static void initEnvironment(Context androidContext) throws Exception
    {
        environment = androidContext != null ? androidContext.getApplicationContext() : null;
    }

    public static void uninitEnvironment()
    {
        environment = null;
    }

    private <H extends IVoIPDelegate.IBaseHandler> void dispatch(Class<H> type, long delay, VoIPDelegateImpl.Dispatch<H> d)
    {
        if (delegate != null)
            delegate.dispatch(type, delay, d);
    }

    private void post(Runnable task, long delay)
    {
        if (delegate != null)
            delegate.post(task, delay);
        else
            task.run();
    }

    @Override
    public boolean signIn()
    {
        if (released)
            return false;
        connectionState = CONNECTION_STATE_CONNECTING;
        if (storage != null && config.getUniqueId() != null)
            storage.storeData("registration", config.getUniqueId().getBytes());
        connectionState = CONNECTION_STATE_CONNECTED;
        if (!signedIn.contains(this))
            signedIn.add(this);
        dispatch(IVoIPDelegate.SignInHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.SignInHandler>()
        {
            @Override
            public void call(IVoIPDelegate.SignInHandler handler)
            {
                handler.onSignIn(BSVoIPClient.this);
            }
        });
        return true;
    }

    @Override
    public boolean signOut()
    {
        if (connectionState == CONNECTION_STATE_DISCONNECTED)
            return false;
        for (VoIPCall call : new ArrayList<VoIPCall>(calls.values()))
            close(call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        connectionState = CONNECTION_STATE_DISCONNECTED;
        signedIn.remove(this);
        dispatch(IVoIPDelegate.SignOutHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.SignOutHandler>()
        {
            @Override
            public void call(IVoIPDelegate.SignOutHandler handler)
            {
                handler.onSignOut(BSVoIPClient.this);
            }
        });
        return true;
    }

    @Override
    public void release()
    {
        released = true;
        signedIn.remove(this);
        connectionState = CONNECTION_STATE_DISCONNECTED;
        calls.clear();
    }

    @Override
    public int getConnectionState()
    {
        return connectionState;
    }

    @Override
    public IVoIPCall getCall(int callId)
    {
        return calls.get(callId);
    }

    @Override
    public IUri createUri(String uri)
    {
        return VoIPUri.parse(uri, config.getSipDomain());
    }

    @Override
    public IVoIPCall startCallWithUri(String uri, int callType)
    {
        if (connectionState != CONNECTION_STATE_CONNECTED || released)
            return null;
        IUri remote = createUri(uri);
        if (remote == null || remote.getUserName() == null || remote.getUserName().isEmpty())
            return null;
        final VoIPCall call = new VoIPCall(this, nextCallId.getAndIncrement(), remote, true,
                callType == 1 && !startVideoCallMuted, null);
        calls.put(call.getCallID(), call);
        dispatch(IVoIPDelegate.RingBackHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.RingBackHandler>()
        {
            @Override
            public void call(IVoIPDelegate.RingBackHandler handler)
            {
                handler.onStartRingBack(BSVoIPClient.this);
            }
        });
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (call.state != VoIPCall.STATE_RINGING)
                    return;
                call.state = VoIPCall.STATE_ACTIVE;
                dispatch(IVoIPDelegate.RingBackHandler.class, 0, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.RingBackHandler>()
                {
                    @Override
                    public void call(IVoIPDelegate.RingBackHandler handler)
                    {
                        handler.onStopRingBack(BSVoIPClient.this);
                    }
                });
                dispatch(IVoIPDelegate.CallStartedHandler.class, 0, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.CallStartedHandler>()
                {
                    @Override
                    public void call(IVoIPDelegate.CallStartedHandler handler)
                    {
                        handler.onOutgoingCallAccepted(call);
                    }
                });
                if (call.video)
                    startRemoteVideo(call);
            }
        }, ANSWER_DELAY_MS);
        return call;
    }

    /** To the client that signed in last; null when none is. */
    public static IVoIPCall callSignedInClient(String from, String displayName, boolean video)
    {
        BSVoIPClient client = signedIn.isEmpty() ? null : signedIn.get(signedIn.size() - 1);
        return client != null ? client.receiveCall(from, displayName, video) : null;
    }

    /**
     * To the user's client that signed in last, as the server moves a call to it; taken hears whether the client
     * answers it (true) or it closes unanswered (false). Null when no client is.
     */
    public static IVoIPCall callSignedInClient(String userName, String from, String displayName, java.util.function.Consumer<Boolean> taken)
    {
        for (int i = signedIn.size() - 1; i >= 0; i--)
        {
            if (userName.equalsIgnoreCase(signedIn.get(i).config.getUserName()))
            {
                VoIPCall call = (VoIPCall) signedIn.get(i).receiveCall(from, displayName, false);
                if (call != null)
                    call.taken = taken;
                return call;
            }
        }
        return null;
    }

    /** The server's message-waiting notice (new voice messages) to the clients signed in as the user. */
    public static void notifyMessageWaiting(String userName, final int newMessages)
    {
        for (final BSVoIPClient client : signedIn)
        {
            if (!userName.equalsIgnoreCase(client.config.getUserName()))
                continue;
            client.dispatch(IVoIPDelegate.MessageWaitingIndicationHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.MessageWaitingIndicationHandler>()
            {
                @Override
                public void call(IVoIPDelegate.MessageWaitingIndicationHandler handler)
                {
                    handler.onMessageWaitingIndication(client, IVoIPDelegate.MessageWaitingIndicationHandler.MWI_VOICE_MESSAGE,
                            new MWIMessagesInfo(newMessages));
                }
            });
        }
    }

    /** The invite waits for the last client's acceptCall (1 takes video, 0 stays on audio). */
    public static void farEndRequestsVideo(int callId)
    {
        final BSVoIPClient client = signedIn.isEmpty() ? null : signedIn.get(signedIn.size() - 1);
        final VoIPCall call = client != null ? client.calls.get(callId) : null;
        if (call == null || call.state != VoIPCall.STATE_ACTIVE || call.video)
            return;
        call.videoInvitePending = true;
        client.dispatch(IVoIPDelegate.UpgradeToVideoRequestedHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.UpgradeToVideoRequestedHandler>()
        {
            @Override
            public void call(IVoIPDelegate.UpgradeToVideoRequestedHandler handler)
            {
                handler.onUpgradeToVideoRequested(call);
            }
        });
    }

    /** The call closes and the client reports it missed, as the network's cancel makes it do. */
    public static void hangUpBeforeAnswer(IVoIPCall incoming)
    {
        final VoIPCall call = (VoIPCall) incoming;
        if (call.state != VoIPCall.STATE_RINGING || call.outgoing)
            return;
        call.client.close(call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        call.client.dispatch(IVoIPDelegate.MissedCallHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.MissedCallHandler>()
        {
            @Override
            public void call(IVoIPDelegate.MissedCallHandler handler)
            {
                handler.onMissedCall(call.callUri());
            }
        });
    }

    public IVoIPCall receiveCall(String from, String displayName, boolean video)
    {
        if (connectionState != CONNECTION_STATE_CONNECTED || released)
            return null;
        IUri parsed = createUri(from);
        if (parsed == null)
            return null;
        IUri remote = new VoIPUri(displayName != null && !displayName.isEmpty() ? displayName : parsed.getDisplayName(),
                parsed.getUserName(), parsed.getDomain());
        final VoIPCall call = new VoIPCall(this, nextCallId.getAndIncrement(), remote, false, video, null);
        final boolean offered = video;
        calls.put(call.getCallID(), call);
        dispatch(IVoIPDelegate.RingHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.RingHandler>()
        {
            @Override
            public void call(IVoIPDelegate.RingHandler handler)
            {
                handler.onStartRing(BSVoIPClient.this);
            }
        });
        dispatch(IVoIPDelegate.CallReceivedHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.CallReceivedHandler>()
        {
            @Override
            public void call(IVoIPDelegate.CallReceivedHandler handler)
            {
                handler.onCallReceived(call, offered);
            }
        });
        return call;
    }

    void onIncomingAccepted(final VoIPCall call)
    {
        dispatch(IVoIPDelegate.RingHandler.class, 0, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.RingHandler>()
        {
            @Override
            public void call(IVoIPDelegate.RingHandler handler)
            {
                handler.onStopRing(BSVoIPClient.this);
            }
        });
        dispatch(IVoIPDelegate.CallStartedHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.CallStartedHandler>()
        {
            @Override
            public void call(IVoIPDelegate.CallStartedHandler handler)
            {
                handler.onIncomingCallAccepted(call);
                handler.onCallStarted(call);
            }
        });
        if (call.video)
            startRemoteVideo(call);
    }

    void close(final VoIPCall call, final int reason)
    {
        if (call.state == VoIPCall.STATE_CLOSED)
            return;
        final boolean wasRinging = call.state == VoIPCall.STATE_RINGING;
        call.state = VoIPCall.STATE_CLOSED;
        calls.remove(call.getCallID());
        if (wasRinging && !call.outgoing)
        {
            dispatch(IVoIPDelegate.RingHandler.class, 0, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.RingHandler>()
            {
                @Override
                public void call(IVoIPDelegate.RingHandler handler)
                {
                    handler.onStopRing(BSVoIPClient.this);
                }
            });
            if (call.taken != null)
                call.taken.accept(false);
        }
        if (wasRinging && call.outgoing)
        {
            dispatch(IVoIPDelegate.RingBackHandler.class, 0, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.RingBackHandler>()
            {
                @Override
                public void call(IVoIPDelegate.RingBackHandler handler)
                {
                    handler.onStopRingBack(BSVoIPClient.this);
                }
            });
        }
        dispatch(IVoIPDelegate.CallClosedHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.CallClosedHandler>()
        {
            @Override
            public void call(IVoIPDelegate.CallClosedHandler handler)
            {
                handler.onCallClosed(call, reason);
            }
        });
    }

    void changeHold(final VoIPCall call, final boolean hold, final IVoIPCall.HoldResumeFinish listener)
    {
        final boolean ok = call.state == VoIPCall.STATE_ACTIVE;
        if (ok)
            call.held = hold;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.Complete(ok ? 0 : 2);
            }
        }, SIGNAL_DELAY_MS);
        if (hold)
        {
            dispatch(IVoIPDelegate.CallHoldStatusHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.CallHoldStatusHandler>()
            {
                @Override
                public void call(IVoIPDelegate.CallHoldStatusHandler handler)
                {
                    handler.onCallHoldStatus(call, ok);
                }
            });
        }
        else
        {
            dispatch(IVoIPDelegate.CallResumeStatusHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.CallResumeStatusHandler>()
            {
                @Override
                public void call(IVoIPDelegate.CallResumeStatusHandler handler)
                {
                    handler.onCallResumeStatus(call, ok);
                }
            });
        }
    }

    void onUpgraded(final VoIPCall call)
    {
        dispatch(IVoIPDelegate.UpgradedToVideoHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.UpgradedToVideoHandler>()
        {
            @Override
            public void call(IVoIPDelegate.UpgradedToVideoHandler handler)
            {
                handler.onUpgradedToVideo(call);
            }
        });
        startRemoteVideo(call);
    }

    void onDowngraded(final VoIPCall call)
    {
        dispatch(IVoIPDelegate.DowngradedToAudioHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.DowngradedToAudioHandler>()
        {
            @Override
            public void call(IVoIPDelegate.DowngradedToAudioHandler handler)
            {
                handler.onDowngradedToAudio(call);
            }
        });
        dispatch(IVoIPDelegate.IncomingVideoStreamHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.IncomingVideoStreamHandler>()
        {
            @Override
            public void call(IVoIPDelegate.IncomingVideoStreamHandler handler)
            {
                handler.onIncomingVideoStreamStopped(call);
            }
        });
    }

    private void startRemoteVideo(final VoIPCall call)
    {
        dispatch(IVoIPDelegate.IncomingVideoStreamHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.IncomingVideoStreamHandler>()
        {
            @Override
            public void call(IVoIPDelegate.IncomingVideoStreamHandler handler)
            {
                handler.onIncomingVideoStreamStarted(call);
            }
        });
    }

    /** The engine has no DTMF callback; a sent digit goes to the debug channel as "DTMF <digit>". */
    void onDtmfSent(final VoIPCall call, final char symbol)
    {
        dispatch(IVoIPDelegate.DebugHandler.class, 0, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.DebugHandler>()
        {
            @Override
            public void call(IVoIPDelegate.DebugHandler handler)
            {
                handler.onVideoCallDebugTextChanged("DTMF " + symbol);
            }
        });
    }

    void onRecordingChanged(final VoIPCall call)
    {
        dispatch(IVoIPDelegate.InCallRecordingStateChangedHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.InCallRecordingStateChangedHandler>()
        {
            @Override
            public void call(IVoIPDelegate.InCallRecordingStateChangedHandler handler)
            {
                handler.onInCallRecordingStateChanged(call);
            }
        });
    }

    /** To an address always succeeds; to another call needs it active. Transferred calls close. */
    void transfer(final VoIPCall call, final boolean ok, VoIPCall target)
    {
        if (call.state != VoIPCall.STATE_ACTIVE || !ok)
        {
            dispatch(IVoIPDelegate.TransferHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.TransferHandler>()
            {
                @Override
                public void call(IVoIPDelegate.TransferHandler handler)
                {
                    handler.onVoipCallHasNotBeenTransferred(call);
                }
            });
            return;
        }
        dispatch(IVoIPDelegate.TransferHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.TransferHandler>()
        {
            @Override
            public void call(IVoIPDelegate.TransferHandler handler)
            {
                handler.onVoipCallHasBeenTransferred(call);
            }
        });
        close(call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        if (target != null)
            close(target, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] participants, boolean muted)
    {
        return startConference(call, participants, null, muted);
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] participants, boolean muted)
    {
        return startConference(call, null, participants, muted);
    }

    /** The host call becomes the conference (new id); joined calls are merged and closed. */
    private IVoIPConferenceCall startConference(IVoIPCall host, IVoIPCall[] joinCalls, IUri[] joinUris, boolean video)
    {
        final VoIPConferenceCall conference = new VoIPConferenceCall(this, nextCallId.getAndIncrement(), video);
        if (!(host instanceof VoIPCall) || ((VoIPCall) host).state != VoIPCall.STATE_ACTIVE)
        {
            dispatch(IVoIPDelegate.ConferenceHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.ConferenceHandler>()
            {
                @Override
                public void call(IVoIPDelegate.ConferenceHandler handler)
                {
                    handler.onConferenceCallHasFailed(conference);
                }
            });
            return conference;
        }
        VoIPCall hostCall = (VoIPCall) host;
        for (IUri uri : hostCall.participants())
            conference.addParticipant(uri);
        // The host call lives on as the conference, so it goes without a close event.
        hostCall.state = VoIPCall.STATE_CLOSED;
        calls.remove(hostCall.getCallID());
        calls.put(conference.getCallID(), conference);
        dispatch(IVoIPDelegate.ConferenceHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.ConferenceHandler>()
        {
            @Override
            public void call(IVoIPDelegate.ConferenceHandler handler)
            {
                handler.onConferenceCallHasBeenCreated(conference);
            }
        });
        addToConference(conference, joinCalls, joinUris);
        return conference;
    }

    void addToConference(final VoIPConferenceCall conference, IVoIPCall[] joinCalls, IUri[] joinUris)
    {
        List<IUri> added = new ArrayList<IUri>();
        List<IUri> failed = new ArrayList<IUri>();
        if (joinCalls != null)
        {
            for (IVoIPCall c : joinCalls)
            {
                if (c instanceof VoIPCall && ((VoIPCall) c).state == VoIPCall.STATE_ACTIVE)
                {
                    added.addAll(((VoIPCall) c).participants());
                    close((VoIPCall) c, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
                }
                else if (c != null)
                {
                    failed.add(c.callUri());
                }
            }
        }
        if (joinUris != null)
        {
            for (IUri uri : joinUris)
            {
                if (uri != null && uri.getUserName() != null && !uri.getUserName().isEmpty())
                    added.add(uri);
                else
                    failed.add(uri);
            }
        }
        for (final IUri uri : added)
        {
            conference.addParticipant(uri);
            dispatch(IVoIPDelegate.ConferenceHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.ConferenceHandler>()
            {
                @Override
                public void call(IVoIPDelegate.ConferenceHandler handler)
                {
                    handler.onConferenceCallParticipantHasBeenAdded(conference, uri);
                }
            });
        }
        for (final IUri uri : failed)
        {
            dispatch(IVoIPDelegate.ConferenceHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.ConferenceHandler>()
            {
                @Override
                public void call(IVoIPDelegate.ConferenceHandler handler)
                {
                    handler.onConferenceCallParticipantHasFailedToBeAdded(conference, uri);
                }
            });
        }
    }

    @Override
    public void forceUpdateNetworkState()
    {
        final boolean connected = connectionState == CONNECTION_STATE_CONNECTED;
        dispatch(IVoIPDelegate.ConnectivityChangedHandler.class, SIGNAL_DELAY_MS, new VoIPDelegateImpl.Dispatch<IVoIPDelegate.ConnectivityChangedHandler>()
        {
            @Override
            public void call(IVoIPDelegate.ConnectivityChangedHandler handler)
            {
                handler.onConnectivityChanged(BSVoIPClient.this, connected);
            }
        });
    }

    @Override
    public String getFACNumber(String featureName)
    {
        return config.getFacCode(featureName);
    }

    /** "NewCall" delivers an incoming call; "CallUpd" ends a ringing one as answered elsewhere. */
    @Override
    public boolean handlePushNotification(HashMap<String, String> data)
    {
        if (data == null)
            return false;
        String type = data.get("type");
        String number = data.get("callingNumber");
        if ("NewCall".equals(type) && number != null && !number.isEmpty())
        {
            if (connectionState != CONNECTION_STATE_CONNECTED)
                signIn();
            return receiveCall(number, data.get("sender"), false) != null;
        }
        if ("CallUpd".equals(type))
        {
            for (VoIPCall call : new ArrayList<VoIPCall>(calls.values()))
            {
                if (!call.outgoing && call.state == VoIPCall.STATE_RINGING && call.callUri() != null
                        && number != null && number.contains(call.callUri().getUserName()))
                {
                    close(call, IVoIPDelegate.CallClosedHandler.REASON_COMPLETED_ELSEWHERE);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setStartVideoCallMuted(boolean muted)
    {
        startVideoCallMuted = muted;
    }

    @Override
    public void setLMAuthToken(String token)
    {
        lmAuthToken = token;
    }

    @Override
    public void setNextCallIsEcho(boolean echo)
    {
    }

    @Override
    public void setCallsOnWiFiOnly(boolean wifiOnly)
    {
    }

    @Override
    public void refreshRenderers()
    {
        // No video rendering in the stand-in.
    }

    @Override
    public void updateConfig(BSVoIPConfig config)
    {
        if (config != null)
            this.config = config;
    }

    @Override
    public void setReglessInvites(int mode)
    {
    }
}
