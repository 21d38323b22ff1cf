package org.belrito.iris.calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import app.widget.CallControlWidget;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The call-control widget on the home screen: "move calls here" with no call on the user's other
 * devices says so; "transfer" with two calls on the desk phone joins them through the server; "move calls
 * here" with two calls on the desk phone brings the first to the app from the same party, and the second, waiting,
 * once the first is answered; a call the app declines stays with the desk phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlWidgetTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void widgetButtonsControlTheCallsOnOtherDevices() throws Exception {
        HomeScreenActivity home = Calls.signedIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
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
        TestApp.server().callOnDeskPhone(ANNA, "ben.keller@standin.local");
        widget.findViewById(R.id.widgetMoveCalls).performClick();
        TestApp.idleUntilLater(() -> CallController.getInstance().getIncomingCall() != null
                && "Ben Keller".equals(CallController.getInstance().getIncomingCall().getDisplayName()));
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) != null);
        shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID).actions[1].actionIntent.send();
        Calls.deliver(home, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Calls.connectedCallScreen(home);
        // the second comes once the first is answered, waiting (4); declined, it stays with the desk phone
        TestApp.idleUntilLater(() -> CallController.getInstance().getIncomingCall() != null
                && CallController.getInstance().getIncomingCall().getState() == 4
                && "Ben Keller".equals(CallController.getInstance().getIncomingCall().getDisplayName()));
        CallController.getInstance().declineIncomingCall();
        TestApp.idleUntilLater(() -> TestApp.server().activeCalls(ANNA).equals(Collections.singletonList("+41215550102")));
    }
}
