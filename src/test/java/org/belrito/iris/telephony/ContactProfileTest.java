package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import app.actions.ContactsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A contact's profile, opened from a conversation's "view profile" action on a contact of the
 * user's address book: the name and number of the contact, and a call from the number.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    private static final String BEN = "ben.keller@standin.local";
    private static final String PLUMBER = "+41445550180";

    @Test
    public void profileFromConversationShowsNumbersAndCalls() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.deliverPushToken();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView conversations = home.findViewById(R.id.conversation_list);
        TestApp.idleUntil(() -> rowWith(conversations, BEN) != null);
        rowWith(conversations, BEN).performClick();
        TestApp.idle();
        MessageDetailsFragment chat = (MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The user's address book on the messaging server is read at the start.
        TestApp.idleUntil(() -> ContactsManager.getInstance().findContactById(PLUMBER) != null);

        // The conversation page's contact menu on a number: "view profile".
        chat.onContactAction(R.id.action_viewprofile, PLUMBER, PLUMBER);
        TestApp.idle();
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(ContactDetailDialogFragment.TAG);
        Fragment shown = dialog.getChildFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof ContactProfileFragment);
        RecyclerView profile = shown.getView().findViewById(R.id.profile_list);
        TestApp.idleUntil(() -> numberRow(profile) >= 0);
        assertEquals("Plumber Frei", texts(profile.findViewHolderForAdapterPosition(0).itemView).get(0));
        int row = numberRow(profile);
        profile.scrollToPosition(row);
        TestApp.idleUntil(() -> profile.findViewHolderForAdapterPosition(row) != null);
        View numberRow = profile.findViewHolderForAdapterPosition(row).itemView;
        assertEquals(Arrays.asList("Work phone", PLUMBER), texts(numberRow));

        numberRow.findViewById(R.id.profile_call).performClick();
        // On mobile data the code offers the phone's own call.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ott_with_out_broadworks), TestApp.dialogMessage());
        TestApp.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent[] dialled = new Intent[1];
        TestApp.idleUntil(() -> (dialled[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction()));
        assertEquals(PLUMBER, dialled[0].getData().getSchemeSpecificPart());
    }

    private static int numberRow(RecyclerView profile) {
        ProfileAdapter adapter = (ProfileAdapter) profile.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (PLUMBER.equals(adapter.getItem(i).getValue())) {
                return i;
            }
        }
        return -1;
    }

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
