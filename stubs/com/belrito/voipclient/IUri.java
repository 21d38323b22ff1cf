/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

/**
 * A SIP address as the engine reports it: display name, user part and domain.
 */
public interface IUri
{
    String getDisplayName();

    String getUserName();

    String getDomain();
}
