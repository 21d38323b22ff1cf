/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

/**
 * Persistent storage the engine uses for its own state (registration data and the like).
 */
public interface IExternalStorage
{
    byte[] restoreData(String key);

    boolean storeData(String key, byte[] data);
}
