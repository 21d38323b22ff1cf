/*
 * Collects the steps the calling tests share, driving real views under Robolectric and idling the
 * app until the expected state appears. Sign-in grants the licence first and returns only once SIP
 * is connected. Dialling opens the dial-pad tab and fills in its dialog. Screen lookups wait for
 * the call dialog fragment, and dialog lists are found by their title text. A link starts the
 * launcher activity, and the intent it forwards is handed to the running home screen. Every view
 * search goes through one depth-first walk of the view tree.
 */
package org.belrito.iris.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps of the calling tests: the dial pad, the call screen and its views. */
public final class Calls {

    /** Id of the incoming-call notification (CallNotificationManager). */
    static final int INCOMING_CALL_ID = 11;

    private Calls() {
    }

    /** As Anna, who has the client licence, with the VoIP client registered. */
    public static HomeScreenActivity signedIn() {
        // The licence is granted before sign-in, and the method returns only after the controller
        // reports SIP connected, so callers can place or receive calls straight away.
        TestApp.server().grantClientLicence("anna.meier@standin.local");
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        TestApp.idleUntil(() -> CallController.getInstance().isSipConnected());
        return home;
    }

    public static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** The phone's own number is Anna's mobile, one of her reachable-anywhere locations. */
    public static void onAnnasMobile() {
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+41795550101");
    }

    static void dial(HomeScreenActivity home, String number) {
        TestApp.click(home, R.id.tab_dial_pad);
        typeOnDialPad(home, number);
    }

    /** Through the shown screen's dial pad menu entry. */
    static void typeOnDialPad(HomeScreenActivity home, String number) {
        // The dial pad opens from the shown screen's menu. Idling lets its dialog fragment appear
        // before the lookup, and dialPad throws a NullPointerException if it has not appeared.
        shadowOf(home).clickMenuItem(R.id.new_call_dialpad);
        TestApp.idle();
        View pad = dialPad(home);
        ((EditText) find(pad, EditText.class, null)).setText(number);
        // The number goes into the first EditText in the pad. The button is the first Button whose
        // text is exactly OK, and the idle after the click lets the call start.
        find(pad, Button.class, "OK").performClick();
        TestApp.idle();
    }

    static View dialPad(FragmentActivity activity) {
        DialogFragment pad = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialPadDialogFragment.TAG);
        return pad.getDialog().getWindow().getDecorView();
    }

    public static View callScreen(FragmentActivity activity) {
        TestApp.idleUntilLater(() -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
                    && dialog.getDialog().findViewById(R.id.callViews) != null;
        });
        // Once the wait succeeds, the fragment is looked up again and the root of the callViews
        // view is returned, so callers can search the whole dialog.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment")).getDialog()
                .findViewById(R.id.callViews).getRootView();
    }

    /** Connected: its timer runs. */
    static View connectedCallScreen(FragmentActivity activity) {
        View screen = callScreen(activity);
        // A call counts as connected when its timer view becomes visible, not by any state in the
        // controller.
        TestApp.idleUntilLater(() -> screen.findViewById(R.id.timer).getVisibility() == View.VISIBLE);
        return screen;
    }

    static void moreOption(View screen, int option) {
        screen.findViewById(R.id.moreButton).performClick();
        TestApp.idle();
        View view = screen.findViewById(option);
        // The option must be on screen once the more menu is open; if not, the test fails with the
        // option's resource entry name.
        if (!view.isShown()) {
            throw new AssertionError(view.getResources().getResourceEntryName(option) + " is not offered");
        }
        view.performClick();
        TestApp.idle();
    }

    /** The launcher takes it and the running home screen gets it, as the system hands it on. */
    static void openLink(HomeScreenActivity home, String link) {
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link));
        org.robolectric.Robolectric.buildActivity(org.belrito.iris.activity.LaunchActivity.class, view).setup();
        android.content.Intent[] started = new android.content.Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents started for other
        // activities are used up and skipped until one for HomeScreenActivity is kept.
        TestApp.idleUntil(() -> {
            android.content.Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && HomeScreenActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        deliver(home, started[0]);
    }

    /** Single task: the running home screen gets the intent. */
    static void deliver(HomeScreenActivity home, android.content.Intent intent) {
        // onNewIntent is protected on Activity, so reflection calls it directly; the idle
        // afterwards lets the work it posts run.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(home, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, intent));
        TestApp.idle();
    }

    static ListView dialogList(String title) {
        ListView[] list = new ListView[1];
        TestApp.idleUntilLater(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog matches when any TextView in it has exactly the title text. Its first
                // ListView is taken, which is null if the dialog has none.
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), TextView.class, title) != null) {
                    list[0] = (ListView) find(dialog.getWindow().getDecorView(), ListView.class, null);
                    return true;
                }
            }
            return false;
        });
        return list[0];
    }

    static List<String> options(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item view is built fresh from the adapter with no view to recycle, and its
            // first TextView in depth-first order gives the option's text.
            texts.add(((TextView) find(list.getAdapter().getView(i, null, list), TextView.class, null)).getText().toString());
        }
        return texts;
    }

    static void pick(ListView list, String option) {
        // indexOf gives -1 for an option not in the list. The position found is passed as both
        // position and id.
        int position = options(list).indexOf(option);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** With the text, when given. */
    static View find(View root, Class<?> type, String text) {
        // The root is tested before its children, so the first match in layout order wins. When
        // text is given, type must be TextView or a subclass, because the match casts to TextView.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
