/*
 * Calls AppInitializer.handleViewIntent directly with ACTION_VIEW intents on activities whose
 * lifecycle never runs. One case uses an activity whose Resources report the broadcast-disable
 * flag as true, and expects a false return, no started activity and no finish. The other case
 * opens two chat links that hold the same recipients in swapped order and compares the threadId
 * extra of each resulting start. TestApp.server() runs first, before the initializer is fetched
 * from the application.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of AppInitializer.handleViewIntent: a broadcast link is refused where the brand disables
 * broadcasts, and a group chat's thread id does not depend on the order of its recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRulesTest {

    /** An activity of a brand whose resources disable broadcasts. */
    public static class BroadcastOffActivity extends Activity {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The subclass shares the real assets, metrics and configuration, so every lookup
            // behaves as before except getBoolean.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // The OR short-circuits, so only the disableBroadcast id is forced true; every
                    // other id falls through to the real value.
                    return id == R.bool.disableBroadcast || super.getBoolean(id);
                }
            };
        }
    }

    @Test
    public void refusedBroadcastAndRecipientOrder() {
        TestApp.server();
        AppInitializer initializer = ((IrisApp) RuntimeEnvironment.getApplication()).getAppInitializer();

        // get() returns the activity without running setup, so only handleViewIntent's own work
        // acts on it.
        Activity broadcastOff = Robolectric.buildActivity(BroadcastOffActivity.class).get();
        assertFalse(initializer.handleViewIntent(broadcastOff, view("iris://message/broadcast/ben.keller@standin.local")));
        assertNull(shadowOf(broadcastOff).getNextStartedActivity());
        assertFalse(broadcastOff.isFinishing());

        // The second link lists the two recipients in reverse order; equal non-null ids show the
        // order is not part of the id.
        String first = threadIdOf(initializer, "iris://message/chat?to[]=carla.rossi@standin.local&to[]=ben.keller@standin.local");
        String second = threadIdOf(initializer, "iris://message/chat?to[]=ben.keller@standin.local&to[]=carla.rossi@standin.local");
        assertNotNull(first);
        assertEquals(first, second);
    }

    private static String threadIdOf(AppInitializer initializer, String link) {
        // A fresh activity for each link keeps each start in its own shadow queue, so
        // getNextStartedActivity returns this link's start and not the other's.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(initializer.handleViewIntent(activity, view(link)));
        return shadowOf(activity).getNextStartedActivity().getStringExtra("threadId");
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
