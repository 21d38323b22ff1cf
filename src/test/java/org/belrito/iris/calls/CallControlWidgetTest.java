package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import app.widget.CallControlWidget;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The call-control widget on the home screen: "move calls here" with no call on the user's other
 * devices says so; "transfer" with two calls on the desk phone joins them through the server; "move calls
 * here" with a call on the desk phone brings it to the app from the same party.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlWidgetTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void widgetButtonsControlTheCallsOnOtherDevices() {
        Calls.signedIn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        View widget = widgets.getViewFor(widgets.createWidget(CallControlWidget.class, R.layout.widget_call_control));

        widget.findViewById(R.id.widgetMoveCalls).performClick();
        TestApp.idleUntilLater(() -> "The call could not be moved".equals(ShadowToast.getTextOfLatestToast()));

        TestApp.server().callOnDeskPhone(ANNA, "ben.keller@standin.local");
        TestApp.server().callOnDeskPhone(ANNA, "ben.keller@standin.local");
        widget.findViewById(R.id.widgetTransfer).performClick();
        TestApp.idleUntilLater(() -> "The call was transferred".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.server().activeCalls(ANNA).isEmpty());

        TestApp.server().callOnDeskPhone(ANNA, "ben.keller@standin.local");
        widget.findViewById(R.id.widgetMoveCalls).performClick();
        TestApp.idleUntilLater(() -> CallController.getInstance().getIncomingCall() != null);
        assertEquals("Ben Keller", CallController.getInstance().getIncomingCall().getDisplayName());
        assertTrue(TestApp.server().activeCalls(ANNA).isEmpty());
    }
}
