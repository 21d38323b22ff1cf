/*
 * Drives the call-from screen through the UI and checks that the server and the list agree. It
 * signs in, opens the screen from the menu and reads the options from the list's adapter. It then
 * taps the second option and waits until the server's caller-ID blocking service reports active
 * and the list marks that row. The private helpers read the adapter rather than the drawn rows, so
 * they cover every item whether or not it is on screen.
 */
package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.CallOption;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallOptionAdapter;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.home.HomeScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The identity outgoing calls show (call from): the business number or a hidden number. Choosing
 * the hidden number switches caller-ID blocking on at the server, and the screen shows the choice
 * the server then reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFromTest {

    @Test
    public void hiddenNumberIsSetOnServerAndShownChosen() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        HomeScreenTest.openMenu(home, R.id.menu_call_from);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof CallFromFragment);
        RecyclerView list = shown.getView().findViewById(R.id.callFromRecyclerView);

        // The hidden option has no subtitle, and string concatenation turns a null subtitle into
        // the text null. The expected order puts the hidden number at position 1.
        assertEquals("[Business number +41215550101, Hidden number null]", options(list).toString());
        TestApp.tapItem(list, 1);

        // Both conditions are polled together. The check therefore needs the server to have
        // switched blocking on and the list to have marked that option afterwards.
        TestApp.idleUntil(() -> Xsi.get("/services/CallingLineIDDeliveryBlocking").contains("<active>true</active>")
                && chosen(list) == 1);
        // Exactly one option may be marked, so a previous choice still selected next to the new
        // one fails the test.
        assertEquals(1, chosenCount(list));
    }

    private static List<String> options(RecyclerView list) {
        CallOptionAdapter adapter = (CallOptionAdapter) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            out.add(adapter.getItem(i).getTitle() + " " + adapter.getItem(i).getSubtitle());
        }
        return out;
    }

    /**
     * Returns the adapter position of the first selected option, or -1 when none is selected. This
     * keeps the polling condition false until a selection appears.
     */
    private static int chosen(RecyclerView list) {
        CallOptionAdapter adapter = (CallOptionAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts selected items across the whole adapter, unlike chosen, which stops at the first. Two
     * selected rows give 2.
     */
    private static int chosenCount(RecyclerView list) {
        CallOptionAdapter adapter = (CallOptionAdapter) list.getAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CallOption option = adapter.getItem(i);
            count += option.isSelected() ? 1 : 0;
        }
        return count;
    }
}
