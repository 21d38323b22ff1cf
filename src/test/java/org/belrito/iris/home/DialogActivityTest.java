/*
 * Signs in, then builds DialogActivity twice with ACTION_SHOW_ALERT_DIALOG intents. An
 * unrecognised type must leave the activity finishing. The emergency type must show a dialog with
 * the emergency string, and tapping its OK must dismiss the dialog and finish the activity.
 * findText and findButton walk the dialog's decor view tree depth-first for a TextView whose text
 * matches exactly.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogActivity;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * DialogActivity shows the alert its type names in an ActionDialog and finishes with it; an
 * unknown type finishes at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void knownTypeShowsAlertUnknownTypeFinishes() {
        TestApp.signIn(HomeScreenTest.ANNA, "anna123");

        DialogActivity unknown = Robolectric.buildActivity(DialogActivity.class, alert("OTHER")).setup().get();
        assertTrue(unknown.isFinishing());

        DialogActivity emergency = Robolectric.buildActivity(DialogActivity.class, alert(DialogActivity.EMERGENCY_DIALOG)).setup().get();
        // getLatestDialog is the most recently shown dialog, which is the emergency one only if
        // nothing else is shown between setup and here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(emergency.isFinishing());
        assertTrue(findText(dialog.getWindow().getDecorView(), emergency.getString(R.string.emergency_call_not_possible)));
        // If no view reads OK, findButton returns null and the click throws NullPointerException,
        // which fails the test here.
        findButton(dialog.getWindow().getDecorView(), "OK").performClick();
        TestApp.idle();
        assertFalse(dialog.isShowing());
        assertTrue(emergency.isFinishing());
    }

    private static boolean findText(View view, String text) {
        return findButton(view, text) != null;
    }

    /** The view showing the text (the ActionDialog's buttons carry DialogInterface ids, not findable). */
    private static View findButton(View view, String text) {
        // The comparison is exact and case-sensitive on the whole text, so a label such as Ok or
        // one with extra spaces does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in order and the first match wins, so when texts repeat the
            // earliest view in the tree is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means neither this view nor any view below it shows the text.
        return null;
    }

    private static Intent alert(String type) {
        // The type extra picks the alert; the unknown case passes the literal OTHER.
        return new Intent(DialogActivity.ACTION_SHOW_ALERT_DIALOG).putExtra(DialogActivity.EXTRA_DIALOG_TYPE, type);
    }
}
