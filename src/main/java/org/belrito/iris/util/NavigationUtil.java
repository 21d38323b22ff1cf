package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;

import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.app.IrisApp;

/**
 * Opens the screens of the start and login flow; each call finishes the calling activity.
 */
public class NavigationUtil {

    private static final String TAG = "NavigationUtil";

    /** Extra of the home screen naming the field it must ask for ("phone_number", ...). */
    public static final String EXTRA_PHONE_FIELD = "phone_field";

    private NavigationUtil() {
    }

    public static void openLogin(Activity activity) {
        Logger2.info(TAG, "openLogin");
        Intent intent = new Intent(activity, com.belrito.android.common.login.LoginActivity.class);
        intent.setAction(com.belrito.android.common.login.LoginActivity.ACTION_LOGIN);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The access-code screen that starts BAM self activation.
     */
    public static void openSelfActivation(Activity activity) {
        Logger2.info(TAG, "openSelfActivation");
        activity.startActivity(new Intent(activity, PreLoginActivity.class));
        activity.finish();
    }

    /**
     * The home screen; phoneField names the number the home screen asks for, or is null.
     */
    public static void openHome(Activity activity, String phoneField) {
        Logger2.info(TAG, "openHome field=" + phoneField);
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        if (phoneField != null) {
            intent.putExtra(EXTRA_PHONE_FIELD, phoneField);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * An expired password ends the session (as a failed login does, auto-login switched off) and
     * the login screen shows the password-expired message.
     */
    public static void openPasswordExpired(Activity activity) {
        Logger2.warn(TAG, "openPasswordExpired");
        ((IrisApp) activity.getApplication()).getAppInitializer().resetLoginPage();
        Intent intent = new Intent(activity, com.belrito.android.common.login.LoginActivity.class);
        intent.setAction(com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED);
        intent.putExtra(com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE,
                activity.getString(R.string.password_expired));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
