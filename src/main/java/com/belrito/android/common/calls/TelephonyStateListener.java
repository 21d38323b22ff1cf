package com.belrito.android.common.calls;

/**
 * Receives the native (GSM) call state from PhoneCallStateHandler: one of the
 * TelephonyManager.CALL_STATE_* values and the number, when known.
 */
public interface TelephonyStateListener {

    void onCallStateChanged(int state, String number);
}
