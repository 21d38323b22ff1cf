/*
 * Signs in, opens the recent-calls tab and checks three log entries in order. It then deletes the
 * first through its row button and confirms both the shorter list and the server's call-log
 * directory. Finally it taps the new top row to start a call. The second test adds an unnamed
 * missed call to the server data before sign-in and waits for a name to be filled in. Both tests
 * poll the view tree, because loading, deleting and lookups finish asynchronously.
 */
package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.Calls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Recent calls tab: the call logs of the telephony server, newest first, with their kind and, for
 * a number logged without a name, the caller looked up; the delete button deletes an entry on the
 * server and the list reloads without it; tapping an entry calls its number back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    @Test
    public void recentCallsListedDeletedAndCalledBack() {
        HomeScreenActivity home = Calls.signedIn();
        TestApp.click(home, R.id.tab_recent_calls);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // The count is of drawn children, so all expected entries must fit on screen for the wait
        // to end.
        TestApp.idleUntilLater(() -> list.getChildCount() == 3);

        assertEquals("Ben Keller", Calls.text(list.getChildAt(0), R.id.full_name));
        assertTrue(Calls.text(list.getChildAt(0), R.id.call_log_details).startsWith("Placed "));
        assertEquals("Carla Rossi", Calls.text(list.getChildAt(1), R.id.full_name));
        assertTrue(Calls.text(list.getChildAt(1), R.id.call_log_details).startsWith("Received "));
        assertTrue(Calls.text(list.getChildAt(2), R.id.call_log_details).startsWith("Missed "));

        // Deleting the top row removes the newest entry, and the former second row moves up. That
        // is why the next check reads child 0.
        list.getChildAt(0).findViewById(R.id.call_log_delete).performClick();
        TestApp.idleUntilLater(() -> list.getChildCount() == 2);
        // Reads the server directly, so the test fails if the row only vanished from the screen.
        assertFalse(Xsi.get("/directories/CallLogs").contains("Ben Keller"));
        assertEquals("Carla Rossi", Calls.text(list.getChildAt(0), R.id.full_name));

        // The network is set to Wi-Fi before the tap. The call screen that opens shows Calling at
        // once and the caller's name only after further idling.
        Calls.onWifi();
        list.getChildAt(0).performClick();
        View screen = Calls.callScreen(home);
        assertEquals("Calling", Calls.text(screen, R.id.message));
        TestApp.idleUntilLater(() -> "Carla Rossi".equals(Calls.text(screen, R.id.displayName)));
    }

    @Test
    public void directoryCallerNamedForNumberLoggedWithoutName() throws Exception {
        JsonObject seed = StandInServer.loadSeed();
        // The added entry has an empty name and is one minute old, which puts it first in the
        // newest-first list. That is why the later wait reads child 0.
        seed.getAsJsonArray("callLogs").add(JsonParser.parseString("{\"user\": \"" + Xsi.ANNA
                + "\", \"kind\": \"missed\", \"number\": \"+41215550104\", \"name\": \"\", \"minutesAgo\": 1}"));
        // The changed data is installed before sign-in, so the app's first load already sees the
        // extra entry.
        TestApp.server(seed);
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.click(home, R.id.tab_recent_calls);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Four rows: the three entries of the first test plus the added one.
        TestApp.idleUntilLater(() -> list.getChildCount() == 4);
        // A separate wait is needed because the name is filled in after the row is already drawn.
        TestApp.idleUntilLater(() -> "David Huber".equals(Calls.text(list.getChildAt(0), R.id.full_name)));
    }
}
