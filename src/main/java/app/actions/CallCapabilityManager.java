package app.actions;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.util.IrisUtils;

import app.call.callbacks.CallingModuleManager;
import app.calls.prefs.AppPreferences;
import app.logging.Logger2;
import client.android.common.support.ToastUtil;

/**
 * Answers whether the device can place calls, use VoIP or presence right now, from the current
 * network and the calling module's state.
 */
public class CallCapabilityManager {

    private static final String TAG = Logger2.tagFor(CallCapabilityManager.class);

    private static CallCapabilityManager instance;

    private CallCapabilityManager() {
    }

    public static synchronized CallCapabilityManager getInstance() {
        if (instance == null) {
            instance = new CallCapabilityManager();
        }
        return instance;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * VoIP without restriction needs a Wi-Fi or wired network.
     */
    public boolean isVoipAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * A network VoIP may use: Wi-Fi/wired, or mobile data when VoIP over cellular is allowed.
     */
    public boolean isVoipNetworkAvailable(Context context) {
        return isVoipAvailable(context)
                || (isNetworkAvailable(context) && AppPreferences.isVoipOverCellularEnabled());
    }

    /**
     * Calls can be placed through the calling module: it runs with audio, and there is a network.
     */
    public boolean isCallAvailable(Context context) {
        CallingModuleManager cmm = CallingModuleManager.getInstance();
        return cmm != null && cmm.isAudioCallAvailable() && isNetworkAvailable(context);
    }

    /**
     * Placing a call needs a network; without one the user is told and false is returned.
     */
    public boolean isCallAllowed(Context context) {
        if (isNetworkAvailable(context)) {
            return true;
        }
        Logger2.info(TAG, "call not allowed: no network");
        if (context != null) {
            ToastUtil.show(context, context.getString(R.string.call_no_network));
        }
        return false;
    }

    /**
     * An action that needs the servers; without a network the user is told and false is
     * returned.
     */
    public boolean checkCapability(Activity activity) {
        if (isNetworkAvailable(activity)) {
            return true;
        }
        if (activity != null) {
            ToastUtil.show(activity, activity.getString(R.string.network_unavailable));
        }
        return false;
    }

    public boolean isPresenceAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    public boolean isPresenceEnabled(Context context) {
        return IrisUtils.isPresenceEnabled() && isPresenceAvailable(context);
    }

    public boolean isSupported(Context context) {
        return isPresenceAvailable(context);
    }

    /**
     * A feature named by the provisioning service is on when it has an id.
     */
    public boolean isEnabled(String featureId) {
        return !TextUtils.isEmpty(featureId);
    }
}
