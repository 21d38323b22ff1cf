/*
 * Checks how dialling the emergency number 112 from the dial pad is handled. By default the app
 * hands the number to the system dialer with an ACTION_DIAL intent, and CallController gets no
 * current call. With the server's emergency callPriority set to cs-first, cancelling that dialer
 * starts the Wi-Fi notice dialog activity.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * An emergency number from the dial pad: with the default configuration (no emergency calls over
 * VoIP) it goes to the phone's dialer, filled in, and no VoIP call starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest {

    @Test
    public void emergencyNumberGoesToThePhoneDialer() {
        HomeScreenActivity home = Calls.signedIn();

        Calls.dial(home, "112");
        // A one-element array lets the lambda pass the started intent out, because a lambda may
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the condition keeps polling
        // past other started activities until an ACTION_DIAL one appears.
        TestApp.idleUntilLater(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_DIAL.equals(started[0].getAction()));
        // The number is the scheme-specific part of the intent's data, so the dialer opens already
        // filled in with 112.
        assertEquals("112", started[0].getData().getSchemeSpecificPart());
        assertNull(CallController.getInstance().getCurrentCall());
    }

    @Test
    public void backFromTheDialerTheWifiNoticeShows() throws Exception {
        TestApp.serverWith("emergency", "callPriority", "cs-first");
        HomeScreenActivity home = Calls.signedIn();

        Calls.dial(home, "112");
        Intent[] started = new Intent[1];
        TestApp.idleUntilLater(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_DIAL.equals(started[0].getAction()));
        // Robolectric hands RESULT_CANCELED for the dialer intent to the home screen's result
        // handling, as if the user had backed out of the dialer.
        shadowOf(home).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        // There is no idle before this check, so the notice activity has to be started while the
        // result is being handled.
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.WIFI_DIALOG, notice.getStringExtra(DialogActivity.EXTRA_DIALOG_TYPE));
    }
}
