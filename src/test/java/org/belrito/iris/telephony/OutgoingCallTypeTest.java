package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.calls.CallSettings;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.calls.Calls;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The outgoing-call-type policy: with the outgoing call option on, VoIP calling off and mobile
 * call routing on in the user's configuration, the first allowed type (call-through) is chosen at
 * sign-in, and a dialled number goes through the telephony server's call-through number from the
 * phone.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTypeTest {

    @Test
    public void withoutVoipCallsGoThroughCallThrough() throws Exception {
        TestApp.serverWith("config", "callVoipEnabled", "false", "mobileCallRoutingEnabled", "true",
                "outgoingCallOptionEnabled", "true");
        // The phone's own number is the user's mobile, a reachable-anywhere location.
        Calls.onAnnasMobile();
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        assertEquals(0, CallSettings.getInstance().getOutgoingCallOption());

        TestApp.click(home, R.id.tab_dial_pad);
        shadowOf(home).clickMenuItem(R.id.new_call_dialpad);
        TestApp.idle();
        View pad = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(DialPadDialogFragment.TAG))
                .getDialog().getWindow().getDecorView();
        ((EditText) find(pad, EditText.class, null)).setText("102");
        find(pad, Button.class, "OK").performClick();
        TestApp.idle();

        Intent[] dialled = new Intent[1];
        TestApp.idleUntilLater(() -> (dialled[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction()));
        assertEquals("+41215550999", dialled[0].getData().getSchemeSpecificPart());
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((Button) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
