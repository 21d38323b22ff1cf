/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import java.util.ArrayList;
import java.util.List;

/**
 * An N-way call of the stand-in engine; it keeps the addresses of its participants.
 */
class VoIPConferenceCall extends VoIPCall implements IVoIPConferenceCall
{
    private final List<IUri> participants = new ArrayList<IUri>();

    VoIPConferenceCall(BSVoIPClient client, int callId, boolean video)
    {
        super(client, callId, null, true, video, null);
        state = STATE_ACTIVE;
    }

    synchronized void addParticipant(IUri uri)
    {
        participants.add(uri);
    }

    @Override
    synchronized List<IUri> participants()
    {
        return new ArrayList<IUri>(participants);
    }

    @Override
    public void addParticipantToConferenceWithCalls(IVoIPCall[] calls)
    {
        client.addToConference(this, calls, null);
    }

    @Override
    public void addParticipantToConferenceWithUris(IUri[] uris)
    {
        client.addToConference(this, null, uris);
    }
}
