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

/**
 * Steps of the calling tests: the dial pad, the call screen and its views.
 */
public final class Calls {

    private Calls() {
    }

    /** Signed in as Anna, who has the client licence, with the VoIP client registered. */
    public static HomeScreenActivity signedIn() {
        TestApp.server().grantClientLicence("anna.meier@standin.local");
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        TestApp.idleUntil(() -> CallController.getInstance().isSipConnected());
        return home;
    }

    /** The phone is on Wi-Fi. */
    public static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** Dial pad tab, the number typed on its dial pad, OK. */
    static void dial(HomeScreenActivity home, String number) {
        TestApp.click(home, R.id.tab_dial_pad);
        typeOnDialPad(home, number);
    }

    /** The dial pad of the screen shown (its menu entry), the number typed, OK. */
    static void typeOnDialPad(HomeScreenActivity home, String number) {
        shadowOf(home).clickMenuItem(R.id.new_call_dialpad);
        TestApp.idle();
        View pad = dialPad(home);
        ((EditText) find(pad, EditText.class, null)).setText(number);
        find(pad, Button.class, "OK").performClick();
        TestApp.idle();
    }

    /** The dial pad shown over the screens. */
    static View dialPad(FragmentActivity activity) {
        DialogFragment pad = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialPadDialogFragment.TAG);
        return pad.getDialog().getWindow().getDecorView();
    }

    /** The call screen's view once it shows. */
    public static View callScreen(FragmentActivity activity) {
        TestApp.idleUntilLater(() -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
                    && dialog.getDialog().findViewById(R.id.callViews) != null;
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment")).getDialog()
                .findViewById(R.id.callViews).getRootView();
    }

    /** The call screen once the call is connected (its timer runs). */
    static View connectedCallScreen(FragmentActivity activity) {
        View screen = callScreen(activity);
        TestApp.idleUntilLater(() -> screen.findViewById(R.id.timer).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Opens the call screen's more menu and taps the option. */
    static void moreOption(View screen, int option) {
        screen.findViewById(R.id.moreButton).performClick();
        TestApp.idle();
        View view = screen.findViewById(option);
        if (!view.isShown()) {
            throw new AssertionError(view.getResources().getResourceEntryName(option) + " is not offered");
        }
        view.performClick();
        TestApp.idle();
    }

    /**
     * A link opened from another app: the launcher takes it and the running home screen gets
     * the launch, as the system hands it on.
     */
    static void openLink(HomeScreenActivity home, String link) {
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link));
        org.robolectric.Robolectric.buildActivity(org.belrito.iris.activity.LaunchActivity.class, view).setup();
        android.content.Intent[] started = new android.content.Intent[1];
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

    /** The running home screen (single task) gets the intent. */
    static void deliver(HomeScreenActivity home, android.content.Intent intent) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(home, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, intent));
        TestApp.idle();
    }

    /** The list of the dialog on screen whose title is the given text. */
    static ListView dialogList(String title) {
        ListView[] list = new ListView[1];
        TestApp.idleUntilLater(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), TextView.class, title) != null) {
                    list[0] = (ListView) find(dialog.getWindow().getDecorView(), ListView.class, null);
                    return true;
                }
            }
            return false;
        });
        return list[0];
    }

    /** The texts of the list's items. */
    static List<String> options(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) find(list.getAdapter().getView(i, null, list), TextView.class, null)).getText().toString());
        }
        return texts;
    }

    /** Taps the list's item with the text. */
    static void pick(ListView list, String option) {
        int position = options(list).indexOf(option);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of the type (with the text, when given) under root. */
    static View find(View root, Class<?> type, String text) {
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
