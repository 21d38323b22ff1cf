/*
 * Robolectric tests of presence and the own profile: each test signs a user in against the test
 * server, drives screens through TestApp's idle helpers, and then checks either the conversation
 * toolbar's subtitle or the server's messaging state. setStatusOnServer writes a peer's status
 * straight to the server over HTTP and bypasses the app, so the app can only learn that status by
 * asking the server. The profile tests open the profile through openProfile and locate rows and
 * widgets with find, which returns the first depth-first match of a type.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.swisscom.businesstelephony.android.R;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.LocationFragment;
import org.belrito.iris.fragments.LocationPickerDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Presence: another user's status in the conversation header; the user's own location from the profile. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    /**
     * The status is set on the server before the chat opens, so the first status request already
     * returns it. runUntil keeps the looper running until the subtitle is both visible and reads
     * the label that the app gives "dnd".
     */
    @Test
    public void peerStatusShowsInConversation() throws Exception {
        setStatusOnServer(ChatTest.BEN, "ben123", "{\"show\":\"dnd\",\"priority\":100}");
        Fragment details = ChatTest.openChatWithBen();
        // Looking the id up inside content_tool_bar picks the subtitle of the conversation header.
        TextView status = details.getActivity().findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_subtitle);
        // Do not disturb without a more precise priority reads "Busy".
        TestApp.runUntil(() -> status.getVisibility() == View.VISIBLE && "Busy".contentEquals(status.getText()));
    }

    /** The open conversation asks for the peer's status again each minute: a later change shows. */
    @Test
    public void peerStatusRefreshesEachMinute() throws Exception {
        setStatusOnServer(ChatTest.BEN, "ben123", "{\"show\":\"dnd\",\"priority\":100}");
        Fragment details = ChatTest.openChatWithBen();
        TextView status = details.getActivity().findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_subtitle);
        // The test waits for the first label before changing the server, so a later "Away" can
        // only come from a new request.
        TestApp.runUntil(() -> "Busy".contentEquals(status.getText()));
        setStatusOnServer(ChatTest.BEN, "ben123", "{\"show\":\"away\",\"priority\":100}");
        // This advances the clock 61 s, one second past the one-minute period, so a scheduled
        // refresh falls due before the check below.
        TestApp.idleFor(61000);
        TestApp.runUntil(() -> "Away".contentEquals(status.getText()));
    }

    @Test
    public void subscribedPeerPresenceShowsInConversation() throws Exception {
        // The domain does not subscribe users to each other: another user's presence reaches only
        // those who subscribed to it.
        com.google.gson.JsonObject seed = standin.StandInServer.loadSeed();
        // JsonObject.add replaces the seed's feature list with this one entry, so any other
        // feature in the seed is dropped for this test.
        seed.add("messagingDomainFeatures", com.google.gson.JsonParser.parseString("[{\"name\":\"no sub\",\"enabled\":true}]"));
        // The server is reseeded before signIn, so the whole session runs against the changed
        // seed.
        TestApp.server(seed);
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        // The address book read at the start (a change pushed while it is read is not read again).
        TestApp.idleUntil(() -> org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("contact storage synced")));
        // Another of Anna's clients adds Ben, with his chat address, to her address book.
        ContactStorageTest.putStorage("<contacts timestamp=\"1\"><contact id=\"c5\"><display_name>Ben Keller</display_name>"
                + "<communication type=\"im\">" + ChatTest.BEN + "</communication></contact></contacts>");
        // The pushes tell the app that the contact storage changed. The app then reads the new
        // address book, which now holds the peer's chat address.
        TestApp.deliverPushes(ChatTest.ANNA);
        // The test waits on server state, not the UI: the peer appearing in presenceSubscriptions
        // proves that the app subscribed.
        TestApp.idleUntil(() -> TestApp.server().messagingState(ChatTest.ANNA).get("presenceSubscriptions").toString().contains(ChatTest.BEN));

        Fragment details = ChatTest.openChatWithBen(home);
        TextView status = details.getActivity().findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_subtitle);
        // No status is set for the peer in this test, so this label comes from the presence the
        // server sends to a subscriber.
        TestApp.runUntil(() -> "Available".contentEquals(status.getText()));
    }

    /**
     * "Add a label" opens LocationPickerDialog, the typed label is saved to the server and shown
     * as the selected row, and Done closes the profile.
     */
    @Test
    public void ownLocationSetFromProfile() {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        LocationFragment profile = openProfile(home);
        RecyclerView rows = profile.getView().findViewById(R.id.recycler_view);
        // The rows are bound asynchronously, so the test waits until the row is laid out; row
        // scrolls to the end on every call.
        TestApp.idleUntil(() -> row(rows, "Add a label") != null);
        row(rows, "Add a label").performClick();
        TestApp.idle();

        // The picker is a child fragment of the profile, found by its tag. find then takes the
        // first EditText and the first Button in its view, so the label field and the save button
        // must be the first of their types.
        LocationPickerDialog picker = (LocationPickerDialog) profile.getChildFragmentManager().findFragmentByTag(LocationPickerDialog.DIALOG_TAG);
        EditText label = find(picker.getView(), EditText.class);
        label.setText("Office Bern");
        find(picker.getView(), Button.class).performClick();
        // Polling the server confirms that the dialog's button sent the label.
        TestApp.idleUntil(() -> "Office Bern".equals(locationOnServer()));
        // The new location is the selected row of the profile.
        TestApp.idleUntil(() -> row(rows, "Office Bern") != null && selected(row(rows, "Office Bern")));
        // Done on the profile's toolbar closes it.
        profile.getView().findViewById(R.id.toolbar_action_btn).performClick();
        // isAdded turns false once the fragment has been removed from its manager.
        TestApp.idleUntil(() -> !profile.isAdded());
    }

    /** My profile, Photo, Gallery: the picked photo is the user's avatar, on screen and at the server. */
    @Test
    public void ownPhotoFromGallery() throws Exception {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        LocationFragment profile = openProfile(home);
        ImageView photo = profile.getView().findViewById(R.id.photoId);
        photo.performClick();
        TestApp.idle();
        // The photo tap opens an AlertDialog list whose items are MenuItems. The loop clicks the
        // item whose title matches the gallery string, at whatever position it is.
        android.widget.ListView choices = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (home.getString(R.string.photo_gallery).contentEquals(((android.view.MenuItem) choices.getItemAtPosition(i)).getTitle())) {
                choices.performItemClick(null, i, i);
            }
        }
        TestApp.idle();
        // The started activity-for-result is kept because receiveResult needs its intent to route
        // the result back to the same request.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8x8 PNG is encoded in memory and registered under the picked content URI, so the app
        // opens and decodes a real image from it.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        org.robolectric.Shadows.shadowOf(home.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png.toByteArray()));
        org.robolectric.Shadows.shadowOf(home).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        // A photo in the server's vcard means that the app uploaded the picked image.
        TestApp.idleUntil(() -> TestApp.server().messagingState(ChatTest.ANNA).getAsJsonObject("vcard").has("photo"));
        ImageView shown = profile.getView().findViewById(R.id.photoId);
        // A BitmapDrawable shows that the view now holds a decoded bitmap.
        assertTrue(shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /**
     * This delivers the push token, runs the My profile menu item as if it were chosen from the
     * drawer, idles once, and returns the fragment found under LocationFragment.TAG; the result is
     * null if no fragment has been added yet.
     */
    private static LocationFragment openProfile(HomeScreenActivity home) {
        TestApp.deliverPushToken();
        NavigationView menu = home.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.menu_my_profile, 0);
        TestApp.idle();
        return (LocationFragment) home.getSupportFragmentManager().findFragmentByTag(LocationFragment.TAG);
    }

    /**
     * This returns the text of the location in the user's server presence, or null while none has
     * been saved.
     */
    private static String locationOnServer() {
        com.google.gson.JsonObject presence = TestApp.server().messagingState(ChatTest.ANNA).getAsJsonObject("presence");
        return presence.has("location") ? presence.getAsJsonObject("location").get("text").getAsString() : null;
    }

    /** The user scrolls down to the manual locations; null when none shows the text. */
    private static View row(RecyclerView rows, String text) {
        // Scrolling to the last item lays out the manual locations at the bottom; only laid-out
        // children are searched, so an off-screen row is not found.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        TestApp.idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The row's first TextView, found depth first, is taken as its title.
            TextView title = find(rows.getChildAt(i), TextView.class);
            if (title != null && text.contentEquals(title.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A row counts as selected when its first ImageView holds a drawable.
     */
    private static boolean selected(View row) {
        ImageView check = find(row, ImageView.class);
        return check != null && check.getDrawable() != null;
    }

    /**
     * The search is depth first: it returns the view itself if it matches, otherwise the first
     * match among its children in index order, and null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * This PUTs the status JSON as the given user's client under device id device1. A status code
     * outside 200 to 299 fails the test.
     */
    static void setStatusOnServer(String user, String password, String json) throws Exception {
        Request request = new Request.Builder()
                .url(TestApp.server().baseUrl() + "/ums/presence/device1")
                .header("Authorization", Credentials.basic(user, password))
                .put(RequestBody.create(MediaType.get("application/json"), json))
                .build();
        // try-with-resources closes the response and so releases its connection.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
