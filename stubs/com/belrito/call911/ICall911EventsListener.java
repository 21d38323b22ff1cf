/*
 * Stand-in for the native emergency-location (E911) client behind com.belrito.call911: its
 * events listener.
 */
package com.belrito.call911;

public interface ICall911EventsListener {

    void onRedirectUrl(String url);

    void onVerificationFailed(int responseCode);

    void onVerificationSuccessful();

    void onWaitingForStatus();
}
