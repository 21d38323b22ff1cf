package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LaunchActivity;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Links into the app after sign-in: the app's own scheme opens a chat, tel: a call; both reach
 * the home screen through the launcher with the launch extras.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void chatAndTelLinksReachHomeScreen() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");

        Intent chat = openLink("iris://message/chat/ben.keller@standin.local");
        assertEquals("message", chat.getStringExtra("launch-action"));
        assertEquals("chat", chat.getStringExtra("launch-type"));
        assertEquals("ben.keller@standin.local", chat.getStringExtra("threadId"));
        deliver(home, chat);
        assertTrue(HomeScreenTest.content(home) instanceof MessageDetailsFragment);
        assertTrue(home.isChatOpen("ben.keller@standin.local"));

        Intent call = openLink("tel:+41215550102");
        assertEquals("call", call.getStringExtra("launch-action"));
        assertEquals("number", call.getStringExtra("launch-type"));
        assertEquals(Collections.singletonList("+41215550102"), call.getStringArrayListExtra("recipients"));
    }

    @Test
    public void rebuiltHomeScreenDoesNotOpenTheLinkAgain() {
        TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        Intent chat = openLink("iris://message/chat/ben.keller@standin.local");
        org.robolectric.android.controller.ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, chat).setup();
        TestApp.idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());

        // Rebuilt for a new appearance: the conversation comes back once, not twice.
        controller.recreate();
        TestApp.idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The system hands the link to the app's component that takes it; returns the intent that
     * the launcher then starts the home screen with.
     */
    static Intent openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals("com.belrito.android.common.activity.UrlSchemeActivity", target.activityInfo.name);
        Robolectric.buildActivity(LaunchActivity.class, view).setup();
        Intent[] started = new Intent[1];
        TestApp.idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && HomeScreenActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The running home screen (single task) gets the intent, as the system hands it on. */
    public static void deliver(HomeScreenActivity home, Intent intent) {
        ReflectionHelpers.callInstanceMethod(home, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        TestApp.idle();
    }
}
