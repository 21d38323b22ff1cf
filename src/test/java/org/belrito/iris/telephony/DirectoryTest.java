/*
 * Types into the dial pad's search box and reads the directory results list. search switches tabs
 * and types the text. waitForRow polls, idling 100 ms each round, until a drawn row's name
 * matches, then returns that row's adapter position for tapping. The first test opens the
 * select-number dialog and reads its number rows. The others check the result headers for the
 * no-matches text and walk only visible views, so hidden headers do not count.
 */
package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.SelectNumberDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Enterprise directory on the dial pad: typing a name searches the telephony server's
 * directory and the user's saved personal contacts; a found contact's numbers are offered to
 * call. A search with no match shows the empty row.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @Test
    public void searchShowsContactAndItsNumbers() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        RecyclerView results = search(home, "Carla");
        int row = waitForRow(results, "Carla Rossi");
        TestApp.tapItem(results, row);

        // numbersDialog returns the fragment only once its Dialog exists, so the window can be
        // read right after the wait.
        TestApp.idleUntil(() -> numbersDialog(home) != null);
        View dialog = numbersDialog(home).getDialog().getWindow().getDecorView();
        assertEquals("Carla Rossi", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        List<String> numbers = texts(dialog, R.id.number);
        // Exactly three numbers, checked by membership so their order does not matter.
        assertEquals(3, numbers.size());
        assertTrue(numbers.contains("+41215550103"));
        assertTrue(numbers.contains("103"));
        assertTrue(numbers.contains("+41795550103"));
    }

    @Test
    public void searchFindsSavedPersonalContact() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        RecyclerView results = search(home, "Frei");
        assertTrue(waitForRow(results, "Plumber Frei") >= 0);
        // no quick result, but a directory one: no "No matches" above it
        assertFalse(visibleTexts(results, R.id.directory_header).contains(home.getString(R.string.no_matches)));
    }

    @Test
    public void searchWithNoMatchShowsEmptyRow() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        RecyclerView results = search(home, "Zorro");
        // Each poll first lets 100 ms of idle time pass, so delayed work can run before the views
        // are read.
        TestApp.idleUntil(() -> {
            TestApp.idleFor(100);
            // the server's answer is in: no row is still loading
            List<String> shown = visibleTexts(results, R.id.directory_header);
            return shown.contains(home.getString(R.string.no_matches)) && !anyVisible(results, R.id.progressBar);
        });
        // texts ignores visibility, so no row carries a name even among hidden views.
        assertTrue(texts(results, R.id.full_name).isEmpty());
    }

    /** The dial pad tab's search for the text; returns its results list. */
    private static RecyclerView search(HomeScreenActivity home, String text) {
        // The search box is on the dial pad tab, so the tab is clicked first.
        TestApp.click(home, R.id.tab_dial_pad);
        TestApp.type(home, R.id.search_box, text);
        return home.findViewById(R.id.directory_list);
    }

    private static int waitForRow(RecyclerView results, String name) {
        // A one-element array lets the lambda hand back the position. It stays -1 until a match is
        // found.
        int[] position = {-1};
        TestApp.idleUntil(() -> {
            TestApp.idleFor(100);
            for (int i = 0; i < results.getChildCount(); i++) {
                TextView text = results.getChildAt(i).findViewById(R.id.full_name);
                if (text != null && name.contentEquals(text.getText())) {
                    // Uses the adapter position, which differs from the child index once the list
                    // has scrolled.
                    position[0] = results.getChildAdapterPosition(results.getChildAt(i));
                    return true;
                }
            }
            return false;
        });
        return position[0];
    }

    private static DialogFragment numbersDialog(HomeScreenActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // A SelectNumberDialogFragment whose dialog is not created yet is passed over.
            if (fragment instanceof SelectNumberDialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out, false);
        return out;
    }

    private static List<String> visibleTexts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out, true);
        return out;
    }

    /**
     * Returns false as soon as a view is not VISIBLE, so nothing under a hidden or gone parent
     * counts.
     */
    private static boolean anyVisible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getId() == id) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (anyVisible(((android.view.ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With visibleOnly, a view that is not VISIBLE cuts off its whole subtree. Without it, every
     * matching TextView is gathered in depth-first order.
     */
    private static void collect(View view, int id, List<String> out, boolean visibleOnly) {
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, out, visibleOnly);
            }
        }
    }
}
