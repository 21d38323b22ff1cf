/*
 * Feeds a push bundle directly to GCMListenerService.onMessageReceived, then waits for the
 * drawer's notifications item to read Notifications (1). Opening that item starts
 * SystemNotificationsActivity, whose list must hold exactly one entry. Tapping the entry empties
 * the list, and the menu title loses its count.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.push.GCMListenerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A system notification raised by a push is counted in the home screen's menu, listed on the
 * notifications screen and dismissed with a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemNotificationsTest {

    @Test
    public void raisedListedAndDismissed() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        Bundle push = new Bundle();
        push.putString("type", "PersonalAssistantFailure");
        push.putString("message", "Your assistant could not be updated.");
        // setupService runs the service's creation lifecycle first; the bundle's type and message
        // keys make up the push data.
        Robolectric.setupService(GCMListenerService.class).onMessageReceived(new RemoteMessage(push));
        NavigationView menu = home.findViewById(R.id.navigation_view);
        // The title is polled because the count updates while idling, not at once.
        TestApp.idleUntil(() -> "Notifications (1)".equals(menu.getMenu().findItem(R.id.menu_notifications).getTitle().toString()));

        HomeScreenTest.openMenu(home, R.id.menu_notifications);
        SystemNotificationsActivity screen = TestApp.next(SystemNotificationsActivity.class);
        assertEquals("Notifications", ((android.widget.TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.notifications_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null if the row is not laid out, and the click
        // would then throw NullPointerException.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // The menu was read before the notifications screen opened, so this checks the same home
        // screen's menu after the dismissal.
        assertEquals("Notifications", menu.getMenu().findItem(R.id.menu_notifications).getTitle().toString());
    }
}
