/*
 * Keeps one incoming-call dialog in step with CallController's call list for one FragmentActivity.
 * The helper registers itself for active-call updates, and each onActiveCallsUpdated moves to the
 * UI thread, where the dialog is built, kept or dismissed depending on whether a call in state 2
 * or 4 exists. The static createDialogView, createDialog and bindCallDialog build and fill a
 * tag-addressed view and need no instance. onResume registers again and refreshes, and stop
 * unregisters and dismisses; between the two no dialog appears.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import java.lang.ref.WeakReference;

/**
 * Call dialogs over the app's activity: the incoming/waiting SIP call dialog (accept, decline),
 * and the helpers the XSI call screen uses for its waiting-call dialog.
 */
public class DialogHelper {

    /**
     * The tags let bindCallDialog find the children with findViewWithTag, with no view ids or
     * layout resources.
     */
    private static final String TAG_NAME = "call_dialog_name";
    private static final String TAG_NUMBER = "call_dialog_number";
    private static final String TAG_ACCEPT = "call_dialog_accept";
    private static final String TAG_NEUTRAL = "call_dialog_neutral";
    private static final String TAG_DECLINE = "call_dialog_decline";

    /**
     * Weak, so a helper still registered with the CallController singleton doesn't keep a finished
     * activity alive.
     */
    private final WeakReference<FragmentActivity> activityRef;

    private ActionDialog incomingCallDialog;

    /**
     * -1 while no dialog is shown; otherwise the id of the call the shown dialog was built for,
     * used to skip rebuilding on repeat updates.
     */
    private int incomingCallId = -1;

    /**
     * Volatile because onActiveCallsUpdated reads it on the calling thread and again inside the
     * runnable posted to the UI thread.
     */
    private volatile boolean stopped;

    public DialogHelper(FragmentActivity activity) {
        this.activityRef = new WeakReference<FragmentActivity>(activity);
        // The controller singleton may not exist yet; the helper is then registered only by a
        // later onResume.
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.addActiveCallsUpdateListener(this);
    }

    public static View createDialogView(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView name = new TextView(activity);
        name.setTag(TAG_NAME);
        name.setGravity(Gravity.CENTER);
        content.addView(name);
        TextView number = new TextView(activity);
        number.setTag(TAG_NUMBER);
        number.setGravity(Gravity.CENTER);
        content.addView(number);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        String[] tags = {TAG_ACCEPT, TAG_NEUTRAL, TAG_DECLINE};
        for (String tag : tags) {
            Button button = new Button(activity);
            button.setTag(tag);
            // All three buttons start hidden; bindButton shows only those that are given a
            // listener.
            button.setVisibility(View.GONE);
            buttons.addView(button);
        }
        content.addView(buttons);
        return content;
    }

    public static ActionDialog createDialog(Activity activity, View content) {
        return new ActionDialog.Builder(activity)
                .setCustomView(content)
                .setCancelable(false)
                .create();
    }

    /**
     * Fills a view made by createDialogView. A null listener hides its button; the neutral
     * button accepts with video.
     */
    public static void bindCallDialog(boolean video, String name, String number, View content,
                                      View.OnClickListener accept, View.OnClickListener neutral,
                                      View.OnClickListener decline) {
        TextView nameView = content.findViewWithTag(TAG_NAME);
        TextView numberView = content.findViewWithTag(TAG_NUMBER);
        if (nameView != null)
            nameView.setText(name);
        if (numberView != null)
            numberView.setText(number);
        bindButton(content.findViewWithTag(TAG_ACCEPT), R.string.accept, accept);
        // The video button shows only when video is true; with false the neutral listener is
        // ignored and the button hidden.
        bindButton(content.findViewWithTag(TAG_NEUTRAL), R.string.video_call, video ? neutral : null);
        bindButton(content.findViewWithTag(TAG_DECLINE), R.string.decline, decline);
    }

    private static void bindButton(View view, int text, View.OnClickListener listener) {
        // A view of another type, or a missing tag giving null, is skipped without error.
        if (!(view instanceof Button))
            return;
        Button button = (Button) view;
        if (listener == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void onResume() {
        stopped = false;
        CallController controller = CallController.getInstance();
        if (controller != null) {
            // Removing before adding keeps exactly one registration, whether or not stop() ran
            // before.
            controller.removeActiveCallsUpdateListener(this);
            controller.addActiveCallsUpdateListener(this);
        }
        // Catches up on call changes that happened while the helper was stopped.
        onActiveCallsUpdated();
    }

    public void stop() {
        stopped = true;
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.removeActiveCallsUpdateListener(this);
        dismissIncomingCallDialog();
    }

    /**
     * Calls changed: shows the dialog for a ringing or waiting call, or removes it.
     */
    public void onActiveCallsUpdated() {
        final FragmentActivity activity = activityRef.get();
        // Updates for a collected activity or a stopped helper are dropped; onResume triggers a
        // fresh one.
        if (activity == null || stopped)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // an update posted before stop() shows no dialog after it
                if (!stopped)
                    updateIncomingCallDialog(activity);
            }
        });
    }

    private void updateIncomingCallDialog(Activity activity) {
        CallController controller = CallController.getInstance();
        Call incoming = null;
        if (controller != null) {
            // The first ringing or waiting call in getAllCalls order wins; another such call gets
            // its dialog only after this one is gone.
            for (Call call : controller.getAllCalls()) {
                // 2: incoming, 4: waiting
                if (call.getState() == 2 || call.getState() == 4) {
                    incoming = call;
                    break;
                }
            }
        }
        if (incoming == null) {
            dismissIncomingCallDialog();
            return;
        }
        // Same call still ringing: the dialog already shown is left as it is.
        if (incomingCallDialog != null && incomingCallId == incoming.getId()) {
            return;
        }
        // Dismissed before building, so a new incoming call replaces the previous call's dialog.
        dismissIncomingCallDialog();
        // No dialog for a finishing activity; incomingCallDialog stays null, so the next update
        // tries again.
        if (activity.isFinishing())
            return;
        final int callId = incoming.getId();
        View content = createDialogView(activity);
        final ActionDialog dialog = createDialog(activity, content);
        // controller is non-null here, because incoming can only have been found through it.
        bindCallDialog(incoming.isVideo() && controller.isVideoAvailable(),
                controller.getDisplayName(incoming), controller.getDisplayNumber(incoming), content,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each button dismisses first, which resets incomingCallId, then acts on
                        // the captured callId and not on whichever call is incoming by then.
                        dismissIncomingCallDialog();
                        CallController.getInstance().acceptIncomingCall(callId, false);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissIncomingCallDialog();
                        CallController.getInstance().acceptIncomingCall(callId, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissIncomingCallDialog();
                        CallController.getInstance().endCall(callId);
                    }
                });
        incomingCallDialog = dialog;
        incomingCallId = callId;
        dialog.show();
    }

    private void dismissIncomingCallDialog() {
        // Can be called when no dialog exists; it then only resets the id to -1.
        ActionDialog dialog = incomingCallDialog;
        incomingCallDialog = null;
        incomingCallId = -1;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
