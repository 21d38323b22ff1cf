/*
 * Robolectric test that fakes a connected mobile network with background restriction enabled,
 * signs in, and waits for the home screen's prompt among the shown dialogs. It then taps the
 * prompt's positive button and checks that the next started activity carries the system action for
 * ignoring background data restrictions. The helper shown scans the dialogs Robolectric recorded
 * and returns the first one that is showing and whose message view matches exactly.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * On mobile data, with background data restricted for the app in the device's settings, the home
 * screen asks the user to allow unrestricted data and opens that setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDataTest {

    @Test
    public void restrictedBackgroundDataLeadsToItsSetting() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The network and the restriction status are both set on the shadow before sign-in, so the
        // home screen sees them from its start.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

        TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        // Other dialogs of the start may show over it.
        AlertDialog[] prompt = new AlertDialog[1];
        // The one-element array lets the lambda pass the found dialog out, since a lambda can only
        // capture effectively final locals. idleUntil keeps idling until shown returns a non-null
        // dialog.
        TestApp.idleUntil(() -> (prompt[0] = shown("Allow unrestricted data use so calls and messages arrive in the background.")) != null);
        prompt[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // getNextStartedActivity removes and returns the oldest recorded start, so an earlier
        // start still in the queue would be returned instead of the settings intent.
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    private static AlertDialog shown(String message) {
        // The recorded list can hold dialogs that are no longer showing, so isShowing filters them
        // out. text is null for a dialog without the standard message view, and that dialog is
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // contentEquals compares characters with any CharSequence, so styled text still
            // matches.
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
