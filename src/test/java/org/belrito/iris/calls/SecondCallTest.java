/*
 * Drives a signed-in app through two calls and checks hold, swap and merge as both the call
 * controller and the call screen report them. Each step picks an entry from the call screen's
 * more-options menu, then idles until the screen text and the controller state agree, because the
 * screen changes after the click. The participants helper reads the conference list by binding its
 * adapter rows directly.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A second call from the call screen puts the first on hold behind it; swap brings the first
 * back; merge joins both into a conference, whose participants the call screen lists by name; back
 * from the list returns to the call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondCallTest {

    @Test
    public void secondCallSwapAndMerge() {
        HomeScreenActivity home = Calls.signedIn();
        CallController controller = CallController.getInstance();
        Calls.dial(home, "102");
        Calls.connectedCallScreen(home);

        // A new call started from the connected call's menu and dialled as 103 goes to the front,
        // and the first call becomes the background call.
        Calls.moreOption(Calls.callScreen(home), R.id.newCallOption);
        Calls.typeOnDialPad(home, "103");
        View screen = Calls.connectedCallScreen(home);
        // Waits for both the front name and the visible background row, since either can update
        // before the other.
        TestApp.idleUntilLater(() -> "Carla Rossi".equals(Calls.text(screen, R.id.displayName))
                && screen.findViewById(R.id.backgroundCallView).getVisibility() == View.VISIBLE);
        assertTrue(controller.getBackgroundCall().isOnHold());

        // After a swap the roles invert: the first callee is in front and not held, and the second
        // call is now the held background call.
        Calls.moreOption(screen, R.id.swapOption);
        TestApp.idleUntilLater(() -> "Ben Keller".equals(Calls.text(screen, R.id.displayName))
                && !controller.getCurrentCall().isOnHold());
        assertEquals("Carla Rossi", controller.getBackgroundCall().getDisplayName());
        assertTrue(controller.getBackgroundCall().isOnHold());

        Calls.moreOption(screen, R.id.mergeOption);
        // Merging leaves one call: the background slot empties and the front call becomes a
        // conference holding two remote contacts.
        TestApp.idleUntilLater(() -> "Conference call".equals(Calls.text(Calls.callScreen(home), R.id.displayName))
                && controller.getBackgroundCall() == null);
        Call conference = controller.getCurrentCall();
        assertTrue(conference.isConference());
        assertEquals(2, conference.getRemoteContactInfosList().size());

        Calls.moreOption(Calls.callScreen(home), R.id.participantsOption);
        // The participants list replaces the call screen in the content frame, and its names are
        // compared in order as one list string.
        TestApp.idleUntilLater(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ConferenceParticipantsFragment
                && "[Ben Keller, Carla Rossi]".equals(participants(home.findViewById(R.id.recycler_view)).toString()));

        // Back returns to the conference's call screen.
        home.getOnBackPressedDispatcher().onBackPressed();
        Calls.callScreen(home);
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment);
    }

    /** The names of the participants' rows, below the list's header. */
    private static List<String> participants(RecyclerView list) {
        List<String> names = new ArrayList<String>();
        // Starts at 1 to skip the header at position 0; rows are created and bound through the
        // adapter, so names are read even for rows the list has not laid out.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            names.add(Calls.text(row.itemView, R.id.full_name));
        }
        return names;
    }
}
