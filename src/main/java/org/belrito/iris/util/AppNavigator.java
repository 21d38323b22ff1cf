package org.belrito.iris.util;

import android.app.Activity;
import android.content.Intent;

import org.belrito.iris.activity.LoginActivity;

/**
 * Screen changes that are started from outside the screens themselves.
 */
public final class AppNavigator {

    private AppNavigator() {
    }

    /**
     * Opens the login screen as a new task; the caller finishes its own activity.
     */
    public static void showLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
