/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of the stand-in engine. Requests change the call's state and the outcome is reported
 * through the delegate's handlers, as the native engine does.
 */
class VoIPCall implements IVoIPCall
{
    static final int STATE_RINGING = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_CLOSED = 2;

    final BSVoIPClient client;

    private final int callId;

    private final IUri remote;

    final boolean outgoing;

    volatile int state = STATE_RINGING;

    volatile boolean video;

    volatile boolean held;

    volatile boolean audioMuted;

    volatile boolean videoMuted;

    volatile boolean recording;

    volatile boolean videoInvitePending;

    /** The server's, for a call it moved here: told whether the client answers it. */
    volatile java.util.function.Consumer<Boolean> taken;

    private boolean frontCamera = true;

    private final String redirectingNumber;

    VoIPCall(BSVoIPClient client, int callId, IUri remote, boolean outgoing, boolean video, String redirectingNumber)
    {
        this.client = client;
        this.callId = callId;
        this.remote = remote;
        this.outgoing = outgoing;
        this.video = video;
        this.redirectingNumber = redirectingNumber;
    }

    @Override
    public int getCallID()
    {
        return callId;
    }

    @Override
    public IUri callUri()
    {
        return remote;
    }

    @Override
    public IUri[] callAlternativeUris()
    {
        return new IUri[0];
    }

    @Override
    public String getRedirectingNumber()
    {
        return redirectingNumber;
    }

    @Override
    public boolean isStartedVideo()
    {
        return video;
    }

    @Override
    public void acceptCall(int callType)
    {
        if (state == STATE_RINGING && !outgoing)
        {
            video = video && callType == 1;
            state = STATE_ACTIVE;
            client.onIncomingAccepted(this);
            if (taken != null)
                taken.accept(true);
        }
        else if (state == STATE_ACTIVE && videoInvitePending)
        {
            // Answer to a video invite of the far end: 1 takes video, 0 stays on audio.
            videoInvitePending = false;
            video = callType == 1;
            if (video)
                client.onUpgraded(this);
        }
    }

    @Override
    public void rejectCall()
    {
        client.close(this, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
    }

    @Override
    public void endCall()
    {
        client.close(this, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
    }

    @Override
    public void holdCall(HoldResumeFinish listener)
    {
        client.changeHold(this, true, listener);
    }

    @Override
    public void resumeCall(HoldResumeFinish listener)
    {
        client.changeHold(this, false, listener);
    }

    @Override
    public void muteAudio()
    {
        audioMuted = true;
    }

    @Override
    public void unmuteAudio()
    {
        audioMuted = false;
    }

    @Override
    public void muteVideo()
    {
        videoMuted = true;
    }

    @Override
    public void unmuteVideo()
    {
        videoMuted = false;
    }

    @Override
    public void upgradeCallToVideo()
    {
        if (state != STATE_ACTIVE)
            return;
        // The far end takes the video invite.
        video = true;
        client.onUpgraded(this);
    }

    @Override
    public void downgradeCallToAudio()
    {
        if (state != STATE_ACTIVE || !video)
            return;
        video = false;
        client.onDowngraded(this);
    }

    @Override
    public void sendDtmfSymbol(char symbol)
    {
        if (state != STATE_ACTIVE)
            return;
        client.onDtmfSent(this, symbol);
    }

    @Override
    public void setLocalViewHolder(RelativeLayout holder)
    {
    }

    @Override
    public void setRemoteViewHolder(RelativeLayout holder)
    {
    }

    @Override
    public void setRemoteViewClickListener(View.OnClickListener listener)
    {
    }

    @Override
    public void setRemoteViewZoomEnabled(boolean enabled)
    {
    }

    @Override
    public void swapCamera()
    {
        frontCamera = !frontCamera;
    }

    @Override
    public void startCallRecording()
    {
        changeRecording(true, false);
    }

    @Override
    public void stopCallRecording()
    {
        changeRecording(false, false);
    }

    @Override
    public void pauseCallRecording()
    {
        if (recording)
            changeRecording(true, true);
    }

    @Override
    public void resumeCallRecording()
    {
        if (recording)
            changeRecording(true, false);
    }

    private void changeRecording(boolean on, boolean paused)
    {
        if (state != STATE_ACTIVE)
            return;
        recording = on;
        client.onRecordingChanged(this);
    }

    @Override
    public void transferCallToUri(IUri target)
    {
        client.transfer(this, target != null, null);
    }

    @Override
    public void transferCallToCall(IVoIPCall target)
    {
        client.transfer(this, target instanceof VoIPCall && ((VoIPCall) target).state == STATE_ACTIVE, (VoIPCall) (target instanceof VoIPCall ? target : null));
    }

    List<IUri> participants()
    {
        List<IUri> list = new ArrayList<IUri>();
        if (remote != null)
            list.add(remote);
        return list;
    }
}
