package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Caller ID for cellular calls: the phone rings with a number that the telephony server holds as
 * one of the user's calls (a call to the business number that also rings the mobile); the app
 * shows the caller's name while it rings.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private static final String BEN_NUMBER = "+41215550102";

    @Test
    public void ringingCellularCallShowsEnterpriseCallerName() {
        TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.server().callToMobile(Xsi.ANNA, "ben.keller@standin.local");

        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, BEN_NUMBER);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, BEN_NUMBER));
        TestApp.idle();
        // The receiver listens to the call state from now on; the phone rings.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, BEN_NUMBER);

        TestApp.idleUntil(() -> shownName() != null);
        assertEquals("Ben Keller", shownName());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        TestApp.idle();
    }

    private static String shownName() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        TextView text = toast.getView().findViewById(R.id.alerttext);
        return text == null ? null : text.getText().toString();
    }
}
