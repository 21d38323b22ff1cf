/*
 * One test runs a chat head from start to end. It grants the overlay permission in ShadowSettings,
 * switches the heads-up setting on through the drawer's settings screen, sends the app to the
 * background, and has the server push a chat from Ben. Robolectric only records started services,
 * so the test catches the IMHeadService intent and then creates and starts that service itself.
 * Finally it looks through the views added to the window manager for the badge and reads its
 * count.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.push.IMHeadService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Chat heads: with the setting on and overlays allowed, a message pushed while the app is in the
 * background shows the floating badge with the number of unread messages.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsUpTest {

    @Test
    public void pushedMessageInBackgroundShowsChatHead() {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        // The user has allowed the app to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        NavigationView menu = home.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the drawer's Settings item as a tap would.
        menu.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        TestApp.idle();
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        settings.getView().findViewById(R.id.settings_heads_up).performClick();
        TestApp.idle();

        // Backgrounding precedes the push, so the message arrives while the app is not in front.
        TestApp.moveToBackground();
        TestApp.server().sendChat(ChatTest.BEN, ChatTest.ANNA, "Lunch today?");
        // deliverPushes returns how many pushes it delivered; exactly one is expected here.
        assertEquals(1, TestApp.deliverPushes(ChatTest.ANNA));
        Intent[] started = new Intent[1];
        TestApp.idleUntil(() -> {
            // getNextStartedService takes recorded intents one at a time, so other services
            // started first are passed over while the poll waits for IMHeadService's intent; the
            // array carries the match out of the lambda.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && IMHeadService.class.getName().equals(intent.getComponent().getClassName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // Runs the service's create and start command by hand with flags 0 and start id 1, since
        // the recorded start does not run it.
        Robolectric.buildService(IMHeadService.class, started[0]).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View head = null;
        // Every TextView added to the window manager overwrites head, so the last one added is the
        // badge whose text is checked.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof TextView) {
                head = view;
            }
        }
        // Ben's earlier message, not yet read, and the new one.
        assertEquals("2", ((TextView) head).getText().toString());
    }
}
