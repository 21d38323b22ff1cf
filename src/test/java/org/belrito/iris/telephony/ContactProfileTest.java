/*
 * Exercises a contact's profile opened from a chat. openBensProfile writes an address book to the
 * server, signs in and opens the conversation. It waits until the contact's extension is known,
 * then opens the profile dialog through the toolbar menu and returns its inner fragment. Tests
 * find rows by adapter data, scroll to them and wait for a view holder before clicking, since
 * RecyclerView binds only rows near the visible area. Calls are checked through the dialog the app
 * shows or the ACTION_CALL intent it starts. rowWith, texts and collect read text from drawn views
 * recursively.
 */
package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import app.actions.ContactsManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.calls.Calls;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.home.HomeScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A contact's profile from the chat screen's "Profile" entry: name, number, and a call from the number. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    /**
     * The contact's chat address, which openBensProfile also uses as the id to wait on in the
     * contacts manager.
     */
    private static final String BEN = "ben.keller@standin.local";
    /**
     * The business number stored in the address book. numberRow finds the profile row by this
     * exact value.
     */
    private static final String BEN_NUMBER = "+41215550102";

    @Test
    public void profileFromChatScreenShowsNumbersAndCalls() throws Exception {
        RecyclerView profile = openBensProfile().getView().findViewById(R.id.profile_list);
        // The profile list fills asynchronously, so the number row's index is read only once the
        // adapter holds it.
        TestApp.idleUntil(() -> numberRow(profile) >= 0);
        // The first text of row 0 is the contact's name.
        assertEquals("Ben Keller", texts(profile.findViewHolderForAdapterPosition(0).itemView).get(0));
        int row = numberRow(profile);
        // Scrolling alone does not bind the row. The wait for a view holder at that position
        // covers the layout pass.
        profile.scrollToPosition(row);
        TestApp.idleUntil(() -> profile.findViewHolderForAdapterPosition(row) != null);
        View numberRow = profile.findViewHolderForAdapterPosition(row).itemView;
        // collect walks the row depth-first, so the label comes out before the value.
        assertEquals(Arrays.asList("Work phone", BEN_NUMBER), texts(numberRow));

        numberRow.findViewById(R.id.profile_call).performClick();
        // On mobile data the code offers the phone's own call.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ott_with_out_broadworks), TestApp.dialogMessage());
        // Accepting the offer leads to the phone dialler being started with ACTION_CALL.
        TestApp.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A one-slot array lets the lambda keep the intent it found. getNextStartedActivity
        // removes each intent it returns, so a started activity with another action is skipped on
        // the next poll.
        Intent[] dialled = new Intent[1];
        TestApp.idleUntil(() -> (dialled[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction()));
        // getSchemeSpecificPart drops the URI scheme and leaves the bare number.
        assertEquals(BEN_NUMBER, dialled[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void longPressOnNumberCallsWithoutVoip() throws Exception {
        // The configuration is set on the server before sign-in, which is when the app reads it.
        TestApp.serverWith("config", "callVoipEnabled", "false", "mobileCallRoutingEnabled", "true",
                "outgoingCallOptionEnabled", "true");
        // The phone's number is made the user's mobile and the network Wi-Fi before the profile
        // opens.
        Calls.onAnnasMobile();
        Calls.onWifi();
        RecyclerView profile = openBensProfile().getView().findViewById(R.id.profile_list);
        TestApp.idleUntil(() -> numberRow(profile) >= 0);
        int row = numberRow(profile);
        profile.scrollToPosition(row);
        TestApp.idleUntil(() -> profile.findViewHolderForAdapterPosition(row) != null);

        // Through the call-through number, as a click on the number goes.
        profile.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.profile_call).performLongClick();
        Intent[] dialled = new Intent[1];
        TestApp.idleUntilLater(() -> (dialled[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction()));
        // The expected number is not the contact's own, which shows the call was routed rather
        // than dialled directly.
        assertEquals("+41215550999", dialled[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void directoryContactMadeFavouriteIsListedWithChatAndCall() throws Exception {
        Fragment shown = openBensProfile();
        HomeScreenActivity home = (HomeScreenActivity) shown.requireActivity();
        RecyclerView profile = shown.getView().findViewById(R.id.profile_list);
        // The profile dialog is looked up by tag now, so it can be dismissed after the toggle and
        // before going back to the menu.
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContactDetailDialogFragment.TAG);
        // the favourite row's toggle (ProfileAdapter's view id 17)
        TestApp.idleUntil(() -> labelRow(profile, R.string.remove_favorite) >= 0);
        // labelRow compares label resource ids, so the match does not depend on the displayed
        // language.
        int row = labelRow(profile, R.string.remove_favorite);
        profile.scrollToPosition(row);
        TestApp.idleUntil(() -> profile.findViewHolderForAdapterPosition(row) != null);
        profile.findViewHolderForAdapterPosition(row).itemView.findViewById(17).performClick();
        // Waits until no dialog is showing, so anything the toggle opened has closed before the
        // profile dialog is dismissed.
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        dialog.dismiss();
        // Another client's change of the address book keeps the favourite (set on Ben's directory entry).
        putStorage("<contacts timestamp=\"2\"><contact id=\"c2\"><display_name>Notary Graf</display_name></contact></contacts>");
        // The pushes make the app learn of the changed address book. Waiting for the new contact
        // proves the address book was read again before the favourites are checked.
        TestApp.deliverPushes(Xsi.ANNA);
        TestApp.idleUntil(() -> ContactsManager.getInstance().findContactById("c2") != null);

        // Back from the chat screen to the home, where the menu is.
        home.getOnBackPressedDispatcher().onBackPressed();
        HomeScreenTest.openMenu(home, R.id.menu_favorites);
        RecyclerView favourites = home.findViewById(R.id.recycler_view);
        // The favourites list fills asynchronously. rowWith matches any drawn row with a text
        // containing the name.
        TestApp.idleUntil(() -> rowWith(favourites, "Ben Keller") != null);
        rowWith(favourites, "Ben Keller").findViewById(R.id.swipeChat).performClick();
        TestApp.idle();
        // The chat button of the favourite row must replace the content with the chat screen.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);

        // Back through the chat and the favourites.
        home.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        // The second back press leaves the favourites. The menu is then opened again, so the next
        // check runs on a freshly bound list.
        home.getOnBackPressedDispatcher().onBackPressed();
        HomeScreenTest.openMenu(home, R.id.menu_favorites);
        RecyclerView reopened = home.findViewById(R.id.recycler_view);
        TestApp.idleUntil(() -> rowWith(reopened, "Ben Keller") != null);
        rowWith(reopened, "Ben Keller").findViewById(R.id.swipeCall).performClick();
        // The favourite's call button ends in the same dialog as the profile's call on mobile
        // data.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ott_with_out_broadworks), TestApp.dialogMessage());
    }

    /** Ben is in Anna's address book with his chat address; returns his profile opened from the chat screen. */
    private static Fragment openBensProfile() throws Exception {
        // The address book holds one contact with a business number and a chat address. It is
        // written before sign-in so the app's first read finds it.
        putStorage("<contacts timestamp=\"1\"><contact id=\"c1\"><display_name>Ben Keller</display_name>"
                + "<communication type=\"business_phone\">" + BEN_NUMBER + "</communication>"
                + "<communication type=\"im\">" + BEN + "</communication></contact></contacts>");
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.deliverPushToken();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView conversations = home.findViewById(R.id.conversation_list);
        // The conversation row appears only after the app has loaded the address book and the chat
        // list.
        TestApp.idleUntil(() -> rowWith(conversations, "Ben Keller") != null);
        rowWith(conversations, "Ben Keller").performClick();
        TestApp.idle();
        MessageDetailsFragment chat = (MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The address book is read at the start; its chat contacts are then looked up in the directory.
        TestApp.idleUntil(() -> ContactsManager.getInstance().findContactById(BEN) != null
                && "102".equals(ContactsManager.getInstance().findContactById(BEN).getExtension()));

        // performIdentifierAction returns true only if an item with that id exists and acted, so
        // the assertion also proves the profile entry is present.
        assertTrue(chat.getToolbar().getMenu().performIdentifierAction(R.id.action_viewprofile, 0));
        TestApp.idle();
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(ContactDetailDialogFragment.TAG);
        // The profile is a child fragment of the dialog, held in the dialog's own content frame.
        Fragment shown = dialog.getChildFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof ContactProfileFragment);
        return shown;
    }

    /** As another of Anna's clients sends it. */
    private static void putStorage(String xml) throws Exception {
        // The XML is encoded as UTF-8, then as Base64, and placed in a JSON object under
        // contactStorage.
        String body = "{\"contactStorage\":\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}";
        // A PUT to the user's contact storage on the server, authenticated with the user's own
        // basic credentials.
        Request request = new Request.Builder().url(TestApp.server().baseUrl() + "/ums/contactstorage/" + Xsi.ANNA)
                .header("Authorization", Credentials.basic(Xsi.ANNA, Xsi.ANNA_PASSWORD))
                .put(RequestBody.create(MediaType.get("application/json"), body)).build();
        // Try-with-resources closes the response. A non-2xx status fails the test at once.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    /**
     * Returns the first adapter position whose label resource matches, or -1. Searching the
     * adapter finds rows that are not drawn yet.
     */
    private static int labelRow(RecyclerView profile, int label) {
        ProfileAdapter adapter = (ProfileAdapter) profile.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getLabelRes() == label) {
                return i;
            }
        }
        return -1;
    }

    private static int numberRow(RecyclerView profile) {
        ProfileAdapter adapter = (ProfileAdapter) profile.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (BEN_NUMBER.equals(adapter.getItem(i).getValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only drawn children and returns the child view, not its position. A substring match
     * lets the name sit inside longer text.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> out = new ArrayList<>();
            collect(list.getChildAt(i), out);
            for (String s : out) {
                if (s.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Depth-first, parent before children, so texts come out in layout order.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
