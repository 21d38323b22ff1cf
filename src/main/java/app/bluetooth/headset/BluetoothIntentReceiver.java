/*
 * Turns headset, media-button and SCO audio broadcasts into BluetoothListener calls. onReceive
 * hands each intent to a new thread, where handleIntent maps its action to an SCO state or an
 * internal event code. handleHeadsetEvent then turns the code into a connect, disconnect, press or
 * long-press callback. Call-button timing, meaning the last down time and the pending press
 * thread, is kept on the receiver instance and shared by those threads.
 */
package app.bluetooth.headset;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import app.logging.Logger2;

/**
 * Receives Bluetooth headset intents and dispatches them to the associated listener
 */
public class BluetoothIntentReceiver extends BroadcastReceiver {

    private static final String TAG = Logger2.tagFor(BluetoothIntentReceiver.class);

    private BluetoothListener listener;

    /**
     * Set at each button-down (code 6) and read at button-up (code 5); it is 0 until the first
     * down.
     */
    private long lastCallButtonDownTime;
    private BluetoothIntentReceiver.PendingPressThread pendingPressThread;

    @SuppressWarnings("WeakerAccess")
	public BluetoothIntentReceiver(BluetoothListener listener) {
        this.listener = listener;
    }

    private void cancelPendingPress() {
        if (pendingPressThread != null) {
            pendingPressThread.cancel();
        }
    }

    /**
     * Delays a press by 1200 ms so that a following long-press event (code 8) can cancel it;
     * cancel only sets the flag checked after the sleep.
     */
    private class PendingPressThread extends Thread {
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                sleep(1200);
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "sleep interruption");
            }
            if (!cancelled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IntentFilter createIntentFilter() {
        // Intents that carry no categories still match, since Android requires only an intent's
        // own categories to appear in the filter.
        IntentFilter filter = new IntentFilter();
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.63");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.138");
        filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.intent.action.MEDIA_BUTTON");
        filter.addAction("android.intent.action.CALL_BUTTON");
        filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        return filter;
    }

    private void handleIntent(Intent intent) {
        final String intentAction = intent.getAction();
        Logger2.debug(TAG, "[bluetoothDevice] intentAction " + intentAction);
        // If the extras or the vendor args are missing, control falls through to
        // handleHeadsetEvent(-1), which only logs.
        if ("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(intentAction)) {
            HeadsetButtonEvent buttonEvent = null;
            Bundle extras = intent.getExtras();
            if(extras != null) {
                Object[] args = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                if(args != null) {
                    buttonEvent = new HeadsetButtonEvent(args);
                }
            }
            if(buttonEvent != null) {
                handleHeadsetEvent(buttonEvent.getCode());
                return;
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Logger2.debug(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + keyEvent);
            if(keyEvent != null) {
                int action = keyEvent.getAction();
                int keyCode = keyEvent.getKeyCode();
                // Only call, hook and play keys count: down maps to code 6 and up to code 5, and
                // any other key or action is dropped.
                if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if(action == KeyEvent.ACTION_DOWN) {
                        handleHeadsetEvent(6);
                    } else if(action == KeyEvent.ACTION_UP) {
                        handleHeadsetEvent(5);
                    }
                }
            }
            return;
        } else if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction)) {
            int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            // -1 is the default used when the extra is absent, so such intents are dropped.
            if(audioState == -1) {
                return;
            }
            handleAudioState(audioState);
            return;
        } else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
            handleHeadsetEvent(1);
            return;
        } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
            handleHeadsetEvent(2);
            return;
        } else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            // States other than connected or disconnected, such as connecting, fall through to the
            // unhandled -1 path.
            if(state == BluetoothHeadset.STATE_CONNECTED) {
                handleHeadsetEvent(1);
                return;
            } else if(state == BluetoothHeadset.STATE_DISCONNECTED) {
                handleHeadsetEvent(2);
                return;
            }
        }
        handleHeadsetEvent(-1);
    }

    private void handleAudioState(int audioState) {
        listener.onAudioStateChanged(audioState);
    }

    private void handleHeadsetEvent(int action) {
        switch(action) {
            case 1:
            	Logger2.debug(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
                listener.onBluetoothHeadsetConnected();
                return;
            case 2:
            	Logger2.debug(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
                listener.onBluetoothHeadsetDisconnected();
                return;
            case 5:
            	Logger2.debug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
                // Worked example: down at 1000 and up at 2500 gives 1500, a press; up at 4000
                // gives 3000, a long press; 4000 or more fires nothing. A difference of 0 or less
                // also gives a long press. With no earlier down the base is 0, so the difference
                // is the current epoch time and nothing fires.
                long downTime = System.currentTimeMillis() - lastCallButtonDownTime;
                if (downTime > 0 && downTime < 2000) {
                    listener.onBluetoothCallButtonPressed();
                } else if (downTime < 4000) {
                    listener.onBluetoothCallButtonLongPressed();
                }
                return;
            case 6:
            	Logger2.debug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
                lastCallButtonDownTime = System.currentTimeMillis();
                return;
            case 8:
            	Logger2.debug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
                // The long press replaces any press still waiting in PendingPressThread.
                cancelPendingPress();
                listener.onBluetoothCallButtonLongPressed();
                return;
            case 7:
            	Logger2.debug(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
                startPendingPress();
                return;
            default:
            	Logger2.debug(TAG, "[bluetoothDevice] Headset event not handled:" + action);
                return;
        }
    }

    private void startPendingPress() {
        // Cancelling the previous thread first means two code 7 events within 1200 ms produce one
        // press.
        cancelPendingPress();
        pendingPressThread = new PendingPressThread();
        pendingPressThread.start();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every key event, including keys handleIntent does not handle, is kept from other
        // receivers. The abort is made here, as it has no effect once onReceive has returned.
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || Intent.EXTRA_KEY_EVENT.equals(intent.getAction()))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
            abortBroadcast();
        }
        // Each intent runs on its own thread so onReceive returns quickly; threads started this
        // way may run in any order, and exceptions are only logged.
        Thread intentThread = new Thread() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } catch(Exception ex) {
                    Logger2.error(TAG, "error handling bluetooth intent");
                }
            }
        };
        intentThread.start();
    }

}
