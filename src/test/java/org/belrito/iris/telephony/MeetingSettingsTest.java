/*
 * Signs in, waits until the user's card is in the local database, then opens meeting settings from
 * the home menu. The first test taps the personal-room row, waits until its field is enabled,
 * enters a URL and presses the toolbar button. It then reads the card held by the messaging server
 * for the chosen platform and URL. The second test presses the same button and recreates the
 * activity while the save dialog shows, then checks that the save still completes. Helpers find
 * rows and fields by walking the drawn view tree.
 */
package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.call.callbacks.CallingModuleManager;
import app.http.HttpManager;

import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.MeetingSettingsFragment;
import org.belrito.iris.home.HomeScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Meetings: at sign-in the user's conference bridges are read from the telephony server; the
 * meeting settings choose where the user's meetings start (my room or a personal meeting room
 * URL), which is saved in the user's card on the messaging server. The home menu opens the
 * meeting settings for a user with meet-me bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingSettingsTest {

    @Test
    public void bridgesLoadedAndPersonalRoomSaved() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.deliverPushToken();
        // The bridges are read during sign-in, so this holds before any screen is opened.
        assertTrue(CallingModuleManager.getInstance().hasMeetMeRooms());
        IrisApp app = (IrisApp) home.getApplication();
        // Both tests wait for the card in the local database before opening the settings.
        TestApp.idleUntil(() -> app.getDatabaseManager().getVCardBean(HttpManager.getInstance().getUserJid()) != null);

        HomeScreenTest.openMenu(home, R.id.menu_meeting_settings);
        MeetingSettingsFragment settings = (MeetingSettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TestApp.idleUntil(() -> settings.getView() != null);
        RecyclerView rows = settings.getView().findViewById(R.id.recycler_view);
        // Rows are bound asynchronously. The title is matched against the app's string resource.
        TestApp.idleUntil(() -> rowOf(rows, home.getString(R.string.webex_my_personal_room)) >= 0);

        TestApp.tapItem(rows, rowOf(rows, home.getString(R.string.webex_my_personal_room)));
        // The field can be drawn before it is usable, so each round idles 50 ms and then checks
        // both that an EditText exists and that it is enabled.
        TestApp.idleUntil(() -> {
            TestApp.idleFor(50);
            List<EditText> fields = find(rows, EditText.class);
            return !fields.isEmpty() && fields.get(0).isEnabled();
        });
        // The first EditText in the list is taken as the URL field.
        find(rows, EditText.class).get(0).setText("https://meet.standin.local/anna");
        // The toolbar_cancel button ends editing here. The card on the server, not the screen, is
        // then checked.
        TestApp.click(home, R.id.toolbar_cancel);

        // Polls the server's card until the platform field has the expected value, then reads the
        // URL from the same card.
        TestApp.idleUntil(() -> "webex".equals(vcard("platformSelection")));
        assertEquals("https://meet.standin.local/anna", vcard("webexMeetingsUrl"));
    }

    @Test
    public void turningTheScreenWhileSavingKeepsTheApp() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.deliverPushToken();
        IrisApp app = (IrisApp) home.getApplication();
        TestApp.idleUntil(() -> app.getDatabaseManager().getVCardBean(HttpManager.getInstance().getUserJid()) != null);
        HomeScreenTest.openMenu(home, R.id.menu_meeting_settings);
        MeetingSettingsFragment settings = (MeetingSettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TestApp.idleUntil(() -> settings.getView() != null);
        home.findViewById(R.id.toolbar_cancel).performClick();
        // The dialog is captured before recreate, so the test waits on this instance and not on
        // one shown by the new activity.
        Dialog saving = ShadowDialog.getLatestDialog();
        // turned before the server answers: the settings are built anew
        home.recreate();

        // The old activity's dialog must close, and the save must still reach the server after the
        // activity is rebuilt.
        TestApp.idleUntil(() -> !saving.isShowing());
        assertEquals("ucone", vcard("platformSelection"));
    }

    /**
     * Returns null when the card or the field is missing, so the equals-based polling keeps
     * waiting instead of throwing.
     */
    private static String vcard(String field) {
        JsonObject card = TestApp.server().messagingState(Xsi.ANNA).getAsJsonObject("vcard");
        return card != null && card.has(field) ? card.get(field).getAsString() : null;
    }

    /**
     * EditTexts are skipped because they extend TextView and could hold the same text. Returns the
     * adapter position of the first drawn row with that title, or -1.
     */
    private static int rowOf(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (TextView text : find(rows.getChildAt(i), TextView.class)) {
                if (!(text instanceof EditText) && title.contentEquals(text.getText())) {
                    return rows.getChildAdapterPosition(rows.getChildAt(i));
                }
            }
        }
        return -1;
    }

    /**
     * Collects the view itself and every descendant of the given type, depth-first with the parent
     * before its children.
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
