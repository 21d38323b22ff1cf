/*
 * Keeps the device awake for ongoing work by holding a CPU wake lock together with a full Wi-Fi
 * lock, and can also blank the screen through a proximity wake lock. requestPartialWakeLock
 * acquires the CPU and Wi-Fi pair once and records that in state. releaseWakeLocks then drops
 * every lock and resets state. The proximity lock is acquired and released separately by its own
 * public methods. All locks are created in the constructor.
 */
package app.wakelock;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.logging.Logger2;

public class WakeLockManager {
    /**
     * Used both as the tag of every lock and as the log tag.
     */
    private static String TAG = "c.a.a.a.t.a";

    private static final int STATE_NONE = 0;
    private static final int STATE_PARTIAL_WAKE_LOCK = 1;

    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock proximityWakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Tracks only the CPU and Wi-Fi pair; the proximity lock is not reflected here.
     */
    private int state = STATE_NONE;

    public WakeLockManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int PARTIAL_WAKE_LOCK = 0x00000001;
        int ACQUIRE_CAUSES_WAKEUP = 0x20000000;
        partialWakeLock = powerManager
                .newWakeLock(ACQUIRE_CAUSES_WAKEUP | PARTIAL_WAKE_LOCK, TAG);
        // The WakeLock is not refcounted: however many times acquire() is called,
        // a single release() releases it
        partialWakeLock.setReferenceCounted(false);

        // WifiManager is taken from the application context, so the service reference is not tied
        // to a shorter-lived Activity context.
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        wifiLock.setReferenceCounted(false);

        // Leaves proximityWakeLock null when the level is unsupported or the lookup fails; the
        // proximity methods check for null.
        createProximityWakeLock(powerManager);
    }

    private void acquirePartialWakeLock() {
        if (partialWakeLock != null && !partialWakeLock.isHeld()) {
            partialWakeLock.acquire();
        }
    }

    private void acquireWifiLock() {
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void createProximityWakeLock(PowerManager powerManager) {
        try {
            Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) f.get(null);

            boolean isProximitySensorSupported;
            if (Build.VERSION.SDK_INT >= 21) {
                // From API 21 the reflected value is replaced with 32, and support is checked
                // through the public method.
                PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
                isProximitySensorSupported = powerManager.isWakeLockLevelSupported(PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            }else{
                // isWakeLockLevelSupported is hidden before API 21, so it is called through reflection
                Method isWakeLockLevelSupported = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
                isProximitySensorSupported = (Boolean)isWakeLockLevelSupported.invoke(powerManager, PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            }

            if (isProximitySensorSupported) {
                proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
                proximityWakeLock.setReferenceCounted(false); // the WakeLock is not refcounted
            }
        }
        catch (RuntimeException x) {	throw x;}
        catch (Exception e) {
            Logger2.log(TAG, "[wake-lock] Impossible to get power manager supported wake lock flags");
        }
    }

    private void releasePartialWakeLock() {
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void acquireProximityWakeLock2() {
        Logger2.log(TAG, "[wake-lock] acquireProximityWakeLock()");
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            // The WakeLock is not refcounted: however many times acquire() is called,
            // a single release() releases it
            proximityWakeLock.acquire();
        }
    }

    public void releaseProximityWakeLock2() {
        Logger2.log(TAG, "[wake-lock] releaseProximityWakeLock()");
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /**
     * Each release is guarded by isHeld, so calling this with nothing held only logs and resets
     * state.
     */
    public void releaseWakeLocks() {
        Logger2.log(TAG, "[wake-lock] releaseWakeLocks");
        releaseProximityWakeLock2();
        releasePartialWakeLock();
        releaseWifiLock();

        state = STATE_NONE;
    }

    public void requestPartialWakeLock() {
        Logger2.log(TAG, "[wake-lock] requestPartialWakeLock");
        // Repeat requests do nothing until releaseWakeLocks is called. Both acquires have no
        // timeout, so the locks stay held until then.
        if (state != STATE_PARTIAL_WAKE_LOCK) {
            acquirePartialWakeLock();
            acquireWifiLock();

            state = STATE_PARTIAL_WAKE_LOCK;
        }
    }
}
