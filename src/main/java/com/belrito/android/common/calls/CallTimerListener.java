package com.belrito.android.common.calls;

/**
 * Receives the running call time from CallTimerTask, as "MM:SS" or "HH:MM:SS".
 */
public interface CallTimerListener {

    void onTimeChanged(String clockText);
}
