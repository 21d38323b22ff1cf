/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

/**
 * An N-way call made of other calls or addresses.
 */
public interface IVoIPConferenceCall extends IVoIPCall
{
    void addParticipantToConferenceWithCalls(IVoIPCall[] calls);

    void addParticipantToConferenceWithUris(IUri[] uris);
}
