/*
 * Robolectric tests of the signed-in home screen, driven through TestApp's fake server and idle
 * loops. The first test grants a client licence before sign-in, checks the landing target and its
 * fragment, and switches to messaging. It then waits for the unread, voicemail and missed-call
 * badges to reach their expected counts as pushes and a simulated SIP call arrive. The second test
 * opens the drawer menu and checks the assistant page and its title. The static helpers read the
 * content fragment, open the drawer and read badge counts, and other tests in the package call
 * them too.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.voipclient.BSVoIPClient;
import com.belrito.voipclient.IVoIPCall;
import com.google.android.material.navigation.NavigationView;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ConversationListFragment;
import org.belrito.iris.fragments.PaFragment;
import org.belrito.iris.fragments.WebLandingFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen after sign-in: the landing tab the config names, switching tabs, the badges
 * (unread messages, new voicemail, missed calls), and the menu's assistant page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The account every test in this package signs in with, paired with its password at each
     * signIn call.
     */
    static final String ANNA = "anna.meier@standin.local";

    @Test
    public void opensOnConfiguredTabSwitchesTabsAndShowsBadges() {
        // The licence is granted before sign-in, so the session begins with it.
        TestApp.server().grantClientLicence(ANNA);
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        assertEquals(DeploymentModel.TargetType.LANDING_PAGE, home.getSelectedTarget());
        assertTrue(content(home) instanceof WebLandingFragment);

        TestApp.click(home, R.id.tab_messaging);
        assertEquals(DeploymentModel.TargetType.MESSAGING, home.getSelectedTarget());
        assertTrue(content(home) instanceof ConversationListFragment);

        // The push token is delivered before any wait on the badge. The seed accounts for the
        // first unread message, and the count reaching 2 after deliverPushes shows that the new
        // chat arrived by push.
        TestApp.deliverPushToken();
        // Ben's first message in the seed is unread.
        TestApp.idleUntil(() -> unreadBadge(home) == 1);
        TestApp.server().sendChat("ben.keller@standin.local", ANNA, "Are you free at three?");
        // The unread badge moves from 1 to 2 only after the pending pushes for the account are
        // handed to the app.
        TestApp.deliverPushes(ANNA);
        TestApp.idleUntil(() -> unreadBadge(home) == 2);

        // The telephony server's voice messaging summary: one new message.
        TestApp.idleUntil(() -> badge(home, R.id.badge_voicemail) == 1);
        // Ben calls and hangs up before Anna answers.
        assertEquals(0, badge(home, R.id.badge_missed_calls));
        // Waits for a SIP connection before placing the call, so the call goes to a registered
        // client.
        TestApp.idleUntil(() -> CallController.getInstance().isSipConnected());
        IVoIPCall call = BSVoIPClient.callSignedInClient("sip:+41215550102@standin.local", "Ben Keller", false);
        TestApp.idleUntilLater(() -> CallController.getInstance().getSipCallManager().hasIncomingCall());
        BSVoIPClient.hangUpBeforeAnswer(call);
        // Hanging up before an answer turns the incoming call into a missed one, so the badge goes
        // from 0, asserted above, to 1.
        TestApp.idleUntilLater(() -> badge(home, R.id.badge_missed_calls) == 1);
    }

    @Test
    public void menuOpensAssistantPage() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        openMenu(home, R.id.menu_assistant);
        assertTrue(content(home) instanceof PaFragment);
        TextView title = home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_title);
        assertEquals("Assistant", title.getText().toString());
    }

    static Fragment content(HomeScreenActivity home) {
        // Returns the fragment that currently sits in content_frame, or null if the frame is
        // empty.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the home screen's menu (the drawer) with its "Menu" button and taps an entry. */
    public static void openMenu(HomeScreenActivity home, int item) {
        TestApp.click(home, R.id.menu_button);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames: computeScroll is what each frame's draw runs to slide the drawer.
        TestApp.idleUntilLater(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        NavigationView menu = home.findViewById(R.id.navigation_view);
        // The entry must be visible before it is triggered; performIdentifierAction then runs the
        // item's action as a tap would, with flags 0.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        menu.getMenu().performIdentifierAction(item, 0);
        TestApp.idle();
    }

    private static int badge(HomeScreenActivity home, int id) {
        TextView badge = home.findViewById(id);
        // A hidden badge counts as 0 without its text being parsed. A visible badge must hold an
        // integer, or parseInt throws NumberFormatException.
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    private static int unreadBadge(HomeScreenActivity home) {
        return badge(home, R.id.badge_unread_messages);
    }
}
