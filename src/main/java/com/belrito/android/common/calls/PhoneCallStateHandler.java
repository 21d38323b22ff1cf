/*
 * Tracks the device call state and service state, and passes call-state changes on to registered
 * TelephonyStateListeners. The constructor registers the inner listener with TelephonyManager for
 * both kinds of update. When this object gets a broadcast, onReceive polls the current call state
 * and feeds it down the same path. The inner listener drops repeats by comparing against the
 * volatile callState, updates the in-progress and ringing flags, and then notifies the listeners.
 */
package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.core.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneCallStateHandler extends BroadcastReceiver {

    private static final String TAG = "TelephoneCallStateHandler";
    private boolean isPhoneCallInProgress;
    private boolean isPhoneCallRinging;
    /**
     * A copy-on-write list lets listeners be added or removed while the notify loop is running.
     */
    private List<TelephonyStateListener> listeners = new CopyOnWriteArrayList<TelephonyStateListener>();
    /**
     * Because this starts at IDLE, a first report of IDLE is dropped and no listener hears it.
     */
    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;
    private DefaultPhoneStateListener phoenStateListener = new DefaultPhoneStateListener();
    private boolean canCallEmergencyNumbers;

    public PhoneCallStateHandler(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoenStateListener,
                PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void addListener(TelephonyStateListener listener) {
        // The contains check keeps a listener from being added twice, so it is notified once for
        // each change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean canCallEmergencyNumbers() {
        return canCallEmergencyNumbers;
    }

    public boolean isPhoneCallInProgress() {
        return isPhoneCallInProgress;
    }

    public boolean isPhoneCallRinging() {
        return isPhoneCallRinging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "CALL_STATE Broadcast receive");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The polled state has no number to pass, so an empty string is sent. If the telephony
        // callback has already reported this state, the repeat check drops it.
        phoenStateListener.onCallStateChanged(telephony.getCallState(), "");
    }

    public void removeListener(TelephonyStateListener listener) {
        listeners.remove(listener);
    }

    private class DefaultPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            //Ignore the callback if the state is not changing
            if (state == callState) {
                return;
            }
            callState = state;

            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.debug(TAG, "CALL_STATE_IDLE");
                isPhoneCallInProgress = false;
                isPhoneCallRinging = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.debug(TAG, "CALL_STATE_OFFHOOK");
                isPhoneCallInProgress = true;
                isPhoneCallRinging = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.debug(TAG, "CALL_STATE_RINGING");
                // RINGING leaves isPhoneCallInProgress unchanged. Going from OFFHOOK to RINGING
                // therefore leaves both flags true.
                isPhoneCallRinging = true;
                break;
            }

            // Listeners are notified only after the flags are updated, so they can read the new
            // values.
            for (TelephonyStateListener listener : listeners) {
                listener.onCallStateChanged(state, incomingNumber);
            }
        }

        /**
         * Caches whether emergency numbers can be called in the current service state:
         * true when in service or in emergency-only mode.
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            int state = serviceState.getState();
            canCallEmergencyNumbers = ServiceState.STATE_EMERGENCY_ONLY == state
                    || ServiceState.STATE_IN_SERVICE == state;
        }
    }
}
