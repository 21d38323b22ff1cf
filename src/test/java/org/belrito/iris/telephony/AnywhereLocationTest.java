/*
 * Three tests sign in, and openEditor waits until the settings store holds the seeded location
 * "+41795550101". It then opens the editor from the home menu and waits until the editor's list
 * shows two text fields. fill writes a number and a description and turns on the first switch, and
 * a click on toolbar_cancel submits the entry. location polls feature 207 of CallSettingsStore for
 * an entry with a given number, so a missing or failed feature reads as "not there yet". find
 * walks the view tree so that the fields are picked by type.
 */
package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.CallSettingsStore;
import app.actions.SystemNotificationManager;

import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.fragments.LocationEditFragment;
import org.belrito.iris.home.HomeScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Call settings, reachable-anywhere locations: the location editor adds a number to which calls
 * are also put through; the server stores it and the settings read it back. A number the server
 * refuses is reported in the system notifications and nothing is stored. The home menu opens the
 * editor for a user with the anywhere service.
 */
@RunWith(RobolectricTestRunner.class)
public class AnywhereLocationTest {

    @Test
    public void addedLocationIsStoredAndReadBack() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        RecyclerView rows = openEditor(home);

        fill(rows, "+41445550199", "Home office");
        // The toolbar_cancel click submits the entry; the wait dialog shown right after is
        // captured so the test can wait for it to close.
        TestApp.click(home, R.id.toolbar_cancel);
        Dialog saving = ShadowDialog.getLatestDialog();

        // the wait dialog closes with the editor
        TestApp.idleUntil(() -> !saving.isShowing());
        // The editor has left content_frame once the save has finished.
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LocationEditFragment);
        // The settings store refreshes after the save, so the test polls until the new number
        // appears.
        TestApp.idleUntil(() -> hasLocation("+41445550199"));
        // The server's stored anywhere service must contain the new description, not just the
        // app's copy.
        assertTrue(Xsi.get("/services/BroadWorksAnywhere").contains("<description>Home office</description>"));
        c_2 added = location("+41445550199");
        assertEquals("Home office", added.getDescription());
        assertTrue(added.isActive());
    }

    @Test
    public void invalidNumberIsRefused() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        RecyclerView rows = openEditor(home);
        // The count is recorded first, so an increase shows that a new notification arrived,
        // whatever was there before.
        int before = SystemNotificationManager.getInstance().getCount();

        fill(rows, "home", "Home office");
        TestApp.click(home, R.id.toolbar_cancel);

        TestApp.idleUntil(() -> SystemNotificationManager.getInstance().getCount() > before);
        List<String> messages = new ArrayList<>();
        for (SyncNotification notification : SystemNotificationManager.getInstance().getNotifications()) {
            messages.add(notification.getMessage());
        }
        // Passing messages.toString() as the failure text lists every notification if the expected
        // one is missing.
        assertTrue(messages.toString(), messages.contains("Invalid phone number home"));
        // The refused number left nothing on the server.
        assertFalse(Xsi.get("/services/BroadWorksAnywhere").contains("Home office"));
        // the editor stays open
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LocationEditFragment);
    }

    @Test
    public void turningTheScreenWhileSavingKeepsTheApp() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        RecyclerView rows = openEditor(home);
        // The one-element array lets the handler lambda store the throwable it receives.
        Throwable[] crash = new Throwable[1];
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);

        fill(rows, "+41445550188", "Cabin");
        home.findViewById(R.id.toolbar_cancel).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // turned before the server answers: the editor is built anew
        home.recreate();

        TestApp.idleUntil(() -> !saving.isShowing());
        // The handler is removed so that later tests on this thread do not inherit it.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // String.valueOf gives "null" or the exception's text, so a failure shows what was thrown.
        assertNull(String.valueOf(crash[0]), crash[0]);
    }

    private static RecyclerView openEditor(HomeScreenActivity home) {
        // Waiting for the seeded location ensures the settings have loaded before the editor
        // opens.
        TestApp.idleUntil(() -> location("+41795550101") != null);
        HomeScreenTest.openMenu(home, R.id.menu_anywhere);
        LocationEditFragment editor = (LocationEditFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TestApp.idleUntil(() -> editor.getView() != null);
        RecyclerView rows = editor.getView().findViewById(R.id.recycler_view);
        // The test waits for exactly two fields: fill puts the number in the first and the
        // description in the second.
        TestApp.idleUntil(() -> find(rows, EditText.class).size() == 2);
        return rows;
    }

    private static void fill(RecyclerView rows, String number, String description) {
        List<EditText> fields = find(rows, EditText.class);
        fields.get(0).setText(number);
        fields.get(1).setText(description);
        // The first switch is turned on, which addedLocationIsStoredAndReadBack checks with
        // isActive.
        find(rows, SwitchCompat.class).get(0).setChecked(true);
        TestApp.idle();
    }

    private static boolean hasLocation(String number) {
        return location(number) != null;
    }

    private static c_2 location(String number) {
        CallSettingsStore.Feature<?> anywhere = CallSettingsStore.getInstance().getFeature(207);
        // Returning null while the feature is missing or unsuccessful lets callers poll until the
        // data arrives.
        if (anywhere == null || !anywhere.isSuccessful()) {
            return null;
        }
        for (c_2 location : ((b) anywhere.getData()).getLocations()) {
            if (number.equals(location.getNumber())) {
                return location;
            }
        }
        return null;
    }

    /**
     * The view itself comes before its children, and children are visited in index order, so
     * results follow layout order; for example, fields.get(0) is the first EditText in the tree.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }
}
