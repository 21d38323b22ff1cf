/*
 * Shows the screen for an ongoing XSI call and keeps it in step with the shared XsiCallManager. In
 * onCreate the fragment registers itself as that manager's UI listener, and the manager then
 * drives it through updateUI, onHoldStateChanged, onTimeChanged and onWaitingCallTerminated. Each
 * of those callbacks moves its work onto the UI thread with runOnUiThread and returns early once
 * the binding has been cleared. updateUI reads the current, background and waiting calls, fills in
 * the caller details, hides every call option, and then re-shows only those allowed by the
 * conference and background-call state and by CallPreferences. Button and menu clicks go back to
 * the manager or the CallController, and a waiting call is offered in a dialog whose accept and
 * decline actions also go through the manager.
 */
package com.belrito.android.common.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.binding.CallScreenBinding;

import app.calls.prefs.CallPreferences;
import app.logging.Logger2;

import com.belrito.android.common.activity.ActionDialog;
import com.belrito.android.common.activity.DialogHelper;
import com.belrito.android.common.activity.ItemAdapter;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import com.swisscom.businesstelephony.android.R;

public final class ActiveCallFragment extends Fragment implements XsiCallEventsListener {
    /**
     * Log tag built from CallFragment.class rather than this class, so the one log line in
     * updateBackgroundCall appears under that class's tag.
     */
    private static final String TAG = Logger2.tagFor(CallFragment.class);
    /**
     * View binding for the call screen. It is set in onCreateView and cleared by a task that
     * onDestroyView posts. Every manager callback checks it for null before touching views.
     */
    private CallScreenBinding binding;
    /**
     * Dialog that currently offers a waiting call, or null. updateUI replaces it on each pass, and
     * dismissWaitingCallDialog closes it and clears the field.
     */
    private Dialog waitingCallDialog;
    /**
     * Shared controller singleton; almost every action and state query in this fragment goes
     * through its XsiCallManager.
     */
    private final CallController callController = CallController.getInstance();
    /**
     * Main-looper handler, used only to defer clearing the binding in onDestroyView.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registration happens here, before any view exists, so manager callbacks can arrive while
     * binding is still null; the null checks inside each callback's runnable cover that window.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register this fragment as the XsiCallManager's UI listener
        Intrinsics.checkNotNullExpressionValue(callController, "callController");
        callController.getXsiCallManager().setUIListener(this);
    }

    /**
     * Inflates with attachToParent set to false, because the fragment manager adds the returned
     * root to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        binding = CallScreenBinding.inflate(inflater, container, false);
        return getBindingOrThrow().getRoot();
    }

    /**
     * Fixes the static look first (mute and audio buttons hidden, quality icon shown) and wires
     * the listeners. It then runs updateUI, so the first frame already reflects the manager's call
     * state rather than the layout defaults.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        ImageButton muteButton = getBindingOrThrow().muteButton;
        Intrinsics.checkNotNullExpressionValue(muteButton, "binding.muteButton");
        muteButton.setVisibility(View.GONE);

        ImageButton audioButton = getBindingOrThrow().audioButton;
        Intrinsics.checkNotNullExpressionValue(audioButton, "binding.audioButton");
        audioButton.setVisibility(View.GONE);
        ViewGroup voiceViews = getBindingOrThrow().voiceViews;
        Intrinsics.checkNotNullExpressionValue(voiceViews, "binding.voiceViews");
        // SYSTEM_UI_FLAG_VISIBLE clears any system UI flags this view hierarchy had requested, so
        // the status and navigation bars are shown while this screen is up.
        voiceViews.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ImageView qualityIcon = getBindingOrThrow().qualityIcon;
        Intrinsics.checkNotNullExpressionValue(qualityIcon, "binding.qualityIcon");
        qualityIcon.setVisibility(View.VISIBLE);
        getBindingOrThrow().qualityIcon.setImageResource(R.drawable.qualityIcon);

        applyOptionTextStyles();
        setupClickListeners();


        updateUI();
    }

    /**
     * Wires the backdrop, hold and close controls; every one of them also dismisses the more
     * pop-up, so the menu never stays open over a changed screen.
     */
    private void setupClickListeners() {
        // The container sits behind the pop-up, so a tap outside the menu lands here and just
        // closes it.
        getBindingOrThrow().popUpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hideMorePopUpAndContainer();
            }
        });
        // This listener only asks the manager to toggle hold; it does not change the button's
        // look, which is set solely in onHoldStateChanged from the call's reported hold flags.
        getBindingOrThrow().holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intrinsics.checkNotNullExpressionValue(callController, "callController");
                callController.getXsiCallManager().toggleHold();
                hideMorePopUpAndContainer();
            }
        });
        setupOptionClickListeners();
        // The pop-up is hidden before endCall is requested, so the menu is already gone whatever
        // endCall does to the hosting activity.
        getBindingOrThrow().closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                hideMorePopUpAndContainer();
                Intrinsics.checkNotNullExpressionValue(callController, "callController");
                callController.getXsiCallManager().endCall(getActivity());
            }
        });
    }

    /**
     * Wires the more button as a show/hide toggle and attaches an action to each menu entry that
     * updateUI can make visible.
     */
    private void setupOptionClickListeners() {
    // Toggle the more pop-up on the more button click
        getBindingOrThrow().moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ScrollView scrollView = getBindingOrThrow().morePopUp;
                Intrinsics.checkNotNullExpressionValue(scrollView, "binding.morePopUp");
                // The pop-up's own visibility decides the toggle direction. When it opens, the
                // container is shown first, so the backdrop that closes it on outside taps is in
                // place.
                if (scrollView.getVisibility() == View.VISIBLE) {
                    hideMorePopUpAndContainer();
                } else {
                    // Show the pop-up and container
                    LinearLayout layout = getBindingOrThrow().popUpContainer;
                    Intrinsics.checkNotNullExpressionValue(layout, "binding.popUpContainer");
                    layout.setVisibility(View.VISIBLE);
                    ScrollView scrollView1 = getBindingOrThrow().morePopUp;
                    Intrinsics.checkNotNullExpressionValue(scrollView1, "binding.morePopUp");
                    scrollView1.setVisibility(View.VISIBLE);
                }
            }
        });

        // Set click listeners for more menu options
        getBindingOrThrow().transferOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showTransferOptions();
                hideMorePopUpAndContainer();
            }
        });

        // The conference entry is only made visible by updateUI for a single call with no
        // conference, and only when the auto-start preference is set.
        getBindingOrThrow().conferenceOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                callController.requestXsiConference();
                hideMorePopUpAndContainer();
            }
        });

        // Sends the same conference request as the conference entry. updateUI shows this entry,
        // relabelled with addParticipantLabel, only during a conference with no background call.
        getBindingOrThrow().newCallOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                callController.requestXsiConference();
                hideMorePopUpAndContainer();
            }
        });

        // Swap is only made visible when there is a background call, no conference, and call
        // control is enabled.
        getBindingOrThrow().swapOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intrinsics.checkNotNullExpressionValue(callController, "callController");
                callController.getXsiCallManager().swap(getActivity());
                hideMorePopUpAndContainer();
            }
        });

        // The merge entry is only shown when a background call exists. If a conference is already
        // running, the manager is asked to add a participant; otherwise it is asked to merge.
        getBindingOrThrow().mergeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intrinsics.checkNotNullExpressionValue(callController, "callController");
                if (callController.getXsiCallManager().hasConference()) {
                    Intrinsics.checkNotNullExpressionValue(callController, "callController");
                    callController.getXsiCallManager().addParticipant(getActivity());
                } else {
                    Intrinsics.checkNotNullExpressionValue(callController, "callController");
                    callController.getXsiCallManager().merge(getActivity());
                }
                hideMorePopUpAndContainer();
            }
        });

    }

    /**
     * Builds and shows the accept/decline dialog for a waiting call. The activity must be
     * attached, since checkNotNull throws on a null activity. It is called only from updateUI's
     * UI-thread runnable, after the binding check.
     */
    private void showWaitingCallDialog(final XsiCall call) {
        FragmentActivity activity = getActivity();
        Intrinsics.checkNotNull(activity);
        View content = DialogHelper.createDialogView(activity);
        final ActionDialog dialog = DialogHelper.createDialog(getActivity(), content);
        // Accept closes the dialog first and then asks the manager to accept the waiting call by
        // its id, using a fresh CallController.getInstance() lookup rather than the field.
        View.OnClickListener onClickPositiveListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
                CallController callController2 = CallController.getInstance();
                Intrinsics.checkNotNullExpressionValue(callController2, "CallController.getInstance()");
                callController2.getXsiCallManager().acceptWaitingCall(getActivity(),
                        call.getCallId());
            }
        };
        // Decline is handled by DeclineCallListener, which does the same dismiss-then-act sequence
        // against declineIncomingCall.
        DeclineCallListener onClickNegativeListener = new DeclineCallListener(dialog, call);
        DialogHelper.bindCallDialog(false, call.getDisplayName(), call.getDisplayNumber(), content, onClickPositiveListener,
                null, onClickNegativeListener);
        // The dialog is stored before it is shown, so dismissWaitingCallDialog can close it from
        // onWaitingCallTerminated, onDestroyView or the next updateUI.
        waitingCallDialog = dialog;
        dialog.show();
    }

    /**
     * Can be called any number of times: with no dialog stored it only resets the field to null.
     */
    private void dismissWaitingCallDialog() {
        if (waitingCallDialog != null) {
            waitingCallDialog.dismiss();
        }
        waitingCallDialog = null;
    }

    /**
     * Returns the live binding or throws a NullPointerException through Intrinsics.checkNotNull.
     * Callers that may run after onDestroyView check binding for null before calling it.
     */
    private CallScreenBinding getBindingOrThrow() {
        CallScreenBinding currentBinding = binding;
        Intrinsics.checkNotNull(currentBinding);
        return currentBinding;
    }

    // Unified method to hide popUpContainer and morePopUp views
    private void hideMorePopUpAndContainer() {
        // Checks binding itself rather than calling getBindingOrThrow first, so a click or
        // callback that lands after the view is gone does nothing instead of throwing.
        if (binding != null) {
            ScrollView scrollView2 = getBindingOrThrow().morePopUp;
            if (scrollView2!= null) {
                scrollView2.setVisibility(View.GONE);
            }
            LinearLayout linearLayout = getBindingOrThrow().popUpContainer;
            if (linearLayout!= null) {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    // Show transfer options for call transferring
    private void showTransferOptions() {
        // Without a background call the chooser is skipped, and execution falls through to
        // requestXsiTransfer at the end of the method.
        Intrinsics.checkNotNullExpressionValue(callController, "callController");
        if (callController.getXsiCallManager().hasBackgroundCall()) {
            ArrayList<ListItem> list = new ArrayList<>();
            FragmentActivity activity = getActivity();
            // Returns without any dialog or transfer request when the fragment is not attached.
            if (activity == null || isDetached()) {
                return;
            }
            Intrinsics.checkNotNullExpressionValue(callController, "callController");
            XsiCallManager xsiCallManager = callController.getXsiCallManager();
            Intrinsics.checkNotNullExpressionValue(xsiCallManager, "callController.xsiCallManager");
            XsiCall backgroundCall = xsiCallManager.getBackgroundCall();
            String text;
            // If the background call is null, or formatting the label with its display name
            // throws, the label falls back to the plain transferToUser string without a name.
            try {
                Intrinsics.checkNotNullExpressionValue(backgroundCall, "backgroundCall");
                text = getString(R.string.transferToUser, backgroundCall.getDisplayName());
            } catch (Exception e) {
                text = getString(R.string.transferToUser);
            }
            Intrinsics.checkNotNullExpressionValue(text, "try {\n                ge…er_to_user)\n            }");
            // Unlike the label step, this null check is not inside the try, so a null background
            // call throws here.
            Intrinsics.checkNotNullExpressionValue(backgroundCall, "backgroundCall");
            // Each entry carries a code: 0 means transfer to the background call, 1 means transfer
            // to another number. The code-0 entry is left out when the background call is a
            // conference, so the list then holds only the code-1 entry.
            if (!backgroundCall.isConference()) {
                list.add(new ListItem(text, 0));
            }
            list.add(new ListItem(getString(R.string.transferToOther), 1));
            ItemAdapter adapter = new ItemAdapter(activity, list);
            ListView listView = new ListView(activity);
            Context context = getContext();
            Intrinsics.checkNotNull(context);
            listView.setDivider(ContextCompat.getDrawable(context, R.color.dividerDrawable));
            // A divider height of 1 is in pixels, so the line stays one pixel thick on every
            // screen density.
            listView.setDividerHeight(1);
            Context context1 = getContext();
            Intrinsics.checkNotNull(context1);
            listView.setCacheColorHint(ContextCompat.getColor(context1, R.color.cacheColorHint));
            listView.setAdapter(adapter);
            ActionDialog.Builder builder = new ActionDialog.Builder(activity);
            builder.setTitle(R.string.transferTitle);
            builder.setCustomView(listView);
            builder.setCancelable(true);
            builder.setCanceledOnTouchOutside(true);
            final ActionDialog actionDialog = builder.create();
            // Dispatch goes by the item's code, not its position, because position 0 is the code-1
            // entry whenever the code-0 entry was left out. Any other code does nothing, and the
            // dialog is dismissed in every case.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    ListItem item = adapter.getItem(i);
                    Intrinsics.checkNotNull(item);
                    Intrinsics.checkNotNullExpressionValue(item, "adapter.getItem(position)!!");
                    int code = item.getCode();
                    if (code != 0) {
                        if (code == 1) {
                            callController.requestXsiTransfer();
                        }
                    } else {
                        Intrinsics.checkNotNullExpressionValue(callController, "callController");
                        callController.getXsiCallManager().startTransferToBackgroundCall(getActivity());
                    }
                    actionDialog.dismiss();
                }
            });
            actionDialog.show();
            return;
        }
        callController.requestXsiTransfer();
    }

    /**
     * Refreshes from the manager each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * The waiting-call dialog is closed with the view. Clearing the binding is posted rather than
     * done inline, so tasks already queued on the main looper still see the binding, and tasks
     * queued later find it null and return.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissWaitingCallDialog();
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                binding = null;
            }
        });
    }

    /**
     * Only closes the dialog; the rest of the screen waits for the manager's next updateUI.
     */
    @Override
    public void onWaitingCallTerminated() {
        dismissWaitingCallDialog();
    }

    /**
     * Writes the call clock into widthText. updateCurrentCall puts the alerting label into the
     * same view, so the next tick replaces that label with the time.
     */
    @Override
    public void onTimeChanged(String clockTime) {
        Intrinsics.checkNotNullParameter(clockTime, "clockTime");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (binding == null) {
                        return;
                    }
                    TextView view = getBindingOrThrow().widthText;
                    if (view != null) {
                        view.setText(clockTime);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the whole screen from the manager's state on the UI thread. It is called from
     * onViewCreated, from onResume, and by the manager as listener.
     */
    @Override
    public void updateUI() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (binding == null) {
                        return;
                    }
                    Intrinsics.checkNotNullExpressionValue(callController, "callController");
                    XsiCallManager xsiCallManager = callController.getXsiCallManager();
                    Intrinsics.checkNotNullExpressionValue(xsiCallManager, "callController.xsiCallManager");
                    XsiCall currentCall = xsiCallManager.getCurrentCall();
                    // With no current call the screen cannot be filled in, so the manager is asked
                    // to end the call and the views are left as they are.
                    if (currentCall == null) {
                        Intrinsics.checkNotNullExpressionValue(callController, "callController");
                        callController.getXsiCallManager().endCall(getActivity());
                        return;
                    }
                    Intrinsics.checkNotNullExpressionValue(callController, "callController");
                    XsiCallManager xsiCallManager2 = callController.getXsiCallManager();
                    Intrinsics.checkNotNullExpressionValue(xsiCallManager2, "callController.xsiCallManager");
                    XsiCall backgroundCall = xsiCallManager2.getBackgroundCall();
                    Intrinsics.checkNotNullExpressionValue(callController, "callController");
                    XsiCallManager xsiCallManager3 = callController.getXsiCallManager();
                    Intrinsics.checkNotNullExpressionValue(xsiCallManager3, "callController.xsiCallManager");
                    XsiCall waitingCall = xsiCallManager3.getWaitingCall();
                    updateCurrentCall(currentCall);
                    updateBackgroundCall(backgroundCall);
                    // All six call options are hidden first, so each pass starts from nothing and
                    // an option stays hidden unless a branch below shows it; options shown earlier
                    // never linger after the state changes.
                    ImageButton holdButton = getBindingOrThrow().holdButton;
                    Intrinsics.checkNotNullExpressionValue(holdButton, "binding.holdButton");
                    holdButton.setVisibility(View.GONE);
                    TextView swapOption = getBindingOrThrow().swapOption;
                    Intrinsics.checkNotNullExpressionValue(swapOption, "binding.swapOption");
                    swapOption.setVisibility(View.GONE);
                    TextView mergeOption = getBindingOrThrow().mergeOption;
                    Intrinsics.checkNotNullExpressionValue(mergeOption, "binding.mergeOption");
                    mergeOption.setVisibility(View.GONE);
                    TextView conferenceOption = getBindingOrThrow().conferenceOption;
                    Intrinsics.checkNotNullExpressionValue(conferenceOption, "binding.conferenceOption");
                    conferenceOption.setVisibility(View.GONE);
                    TextView transferOption = getBindingOrThrow().transferOption;
                    Intrinsics.checkNotNullExpressionValue(transferOption, "binding.transferOption");
                    transferOption.setVisibility(View.GONE);
                    TextView newCallOption = getBindingOrThrow().newCallOption;
                    Intrinsics.checkNotNullExpressionValue(newCallOption, "binding.newCallOption");
                    newCallOption.setVisibility(View.GONE);
                    Intrinsics.checkNotNullExpressionValue(callController, "callController");
                    // In a conference, hold appears only if call control is enabled. With a
                    // background call, merge is always shown and transfer only when the
                    // record-calls flag is set. Without one, the new-call entry is shown with the
                    // add-participant label.
                    if (callController.getXsiCallManager().hasConference()) {
                        Intrinsics.checkNotNullExpressionValue(callController, "callController");
                        XsiCallManager xsiCallManager4 = callController.getXsiCallManager();
                        Intrinsics.checkNotNullExpressionValue(xsiCallManager4, "callController.xsiCallManager");
                        if (xsiCallManager4.isCallControlEnabled()) {
                            ImageButton holdVisible = getBindingOrThrow().holdButton;
                            Intrinsics.checkNotNullExpressionValue(holdVisible, "binding.holdButton");
                            holdVisible.setVisibility(View.VISIBLE);
                        }
                        Intrinsics.checkNotNullExpressionValue(callController, "callController");
                        if (callController.getXsiCallManager().hasBackgroundCall()) {
                            Intrinsics.checkNotNullExpressionValue(callController, "callController");
                            CallPreferences ucConfiguration = callController.getUCConfiguration();
                            Intrinsics.checkNotNullExpressionValue(ucConfiguration, "callController.ucConfiguration");
                            if (ucConfiguration.isRecordCallsFlag()) {
                                TextView transferVisible = getBindingOrThrow().transferOption;
                                Intrinsics.checkNotNullExpressionValue(transferVisible, "binding.transferOption");
                                transferVisible.setVisibility(View.VISIBLE);
                            }
                            TextView mergeVisible = getBindingOrThrow().mergeOption;
                            Intrinsics.checkNotNullExpressionValue(mergeVisible, "binding.mergeOption");
                            mergeVisible.setVisibility(View.VISIBLE);
                        } else {
                            TextView newCallVisible = getBindingOrThrow().newCallOption;
                            Intrinsics.checkNotNullExpressionValue(newCallVisible, "binding.newCallOption");
                            newCallVisible.setVisibility(View.VISIBLE);
                            getBindingOrThrow().newCallOption.setText(R.string.addParticipantLabel);
                            TextView mergeHidden = getBindingOrThrow().mergeOption;
                            Intrinsics.checkNotNullExpressionValue(mergeHidden, "binding.mergeOption");
                            mergeHidden.setVisibility(View.GONE);
                        }
                    } else {
                        // Two calls with no conference: hold and swap both depend on call control
                        // being enabled, while merge and transfer each depend on the record-calls
                        // flag.
                        Intrinsics.checkNotNullExpressionValue(callController, "callController");
                        if (callController.getXsiCallManager().hasBackgroundCall()) {
                            Intrinsics.checkNotNullExpressionValue(callController, "callController");
                            XsiCallManager xsiCallManager5 = callController.getXsiCallManager();
                            Intrinsics.checkNotNullExpressionValue(xsiCallManager5, "callController.xsiCallManager");
                            if (xsiCallManager5.isCallControlEnabled()) {
                                ImageButton holdVisible = getBindingOrThrow().holdButton;
                                Intrinsics.checkNotNullExpressionValue(holdVisible, "binding.holdButton");
                                holdVisible.setVisibility(View.VISIBLE);
                                TextView swapVisible = getBindingOrThrow().swapOption;
                                Intrinsics.checkNotNullExpressionValue(swapVisible, "binding.swapOption");
                                swapVisible.setVisibility(View.VISIBLE);
                            }
                            Intrinsics.checkNotNullExpressionValue(callController, "callController");
                            CallPreferences ucConfiguration = callController.getUCConfiguration();
                            Intrinsics.checkNotNullExpressionValue(ucConfiguration, "callController.ucConfiguration");
                            if (ucConfiguration.isRecordCallsFlag()) {
                                TextView mergeVisible = getBindingOrThrow().mergeOption;
                                Intrinsics.checkNotNullExpressionValue(mergeVisible, "binding.mergeOption");
                                mergeVisible.setVisibility(View.VISIBLE);
                            }
                            Intrinsics.checkNotNullExpressionValue(callController, "callController");
                            CallPreferences ucConfiguration1 = callController.getUCConfiguration();
                            Intrinsics.checkNotNullExpressionValue(ucConfiguration1, "callController.ucConfiguration");
                            if (ucConfiguration1.isRecordCallsFlag()) {
                                TextView transferVisible = getBindingOrThrow().transferOption;
                                Intrinsics.checkNotNullExpressionValue(transferVisible, "binding.transferOption");
                                transferVisible.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A single call with no conference always gets hold. For example, with
                            // auto-start set and the record-calls flag clear, hold and conference
                            // are shown, and swap, merge, transfer and new call stay hidden.
                            ImageButton holdVisible = getBindingOrThrow().holdButton;
                            Intrinsics.checkNotNullExpressionValue(holdVisible, "binding.holdButton");
                            holdVisible.setVisibility(View.VISIBLE);
                            Intrinsics.checkNotNullExpressionValue(callController, "callController");
                            CallPreferences ucConfiguration = callController.getUCConfiguration();
                            Intrinsics.checkNotNullExpressionValue(ucConfiguration, "callController.ucConfiguration");
                            if (ucConfiguration.isAutoStart()) {
                                TextView conferenceVisible = getBindingOrThrow().conferenceOption;
                                Intrinsics.checkNotNullExpressionValue(conferenceVisible, "binding.conferenceOption");
                                conferenceVisible.setVisibility(View.VISIBLE);
                            }
                            Intrinsics.checkNotNullExpressionValue(callController, "callController");
                            CallPreferences ucConfiguration1 = callController.getUCConfiguration();
                            Intrinsics.checkNotNullExpressionValue(ucConfiguration1, "callController.ucConfiguration");
                            if (ucConfiguration1.isRecordCallsFlag()) {
                                TextView transferVisible = getBindingOrThrow().transferOption;
                                Intrinsics.checkNotNullExpressionValue(transferVisible, "binding.transferOption");
                                transferVisible.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // This runnable is already on the UI thread, so the runOnUiThread inside
                    // onHoldStateChanged runs its body at once, before the waiting-call dialog
                    // below is handled.
                    onHoldStateChanged(currentCall);
                    // The waiting-call dialog is rebuilt on every pass: the old one is dismissed
                    // and a new one is shown only if the manager still reports a waiting call.
                    dismissWaitingCallDialog();
                    XsiCall xsiCall = waitingCall;
                    if (xsiCall != null) {
                        showWaitingCallDialog(xsiCall);
                    }
                }
            });
        }
    }

    /**
     * Sets the hold button's look from three exclusive states. Remote hold is checked first and
     * wins over local hold: selected and disabled. Local hold gives selected and enabled, and
     * anything else gives enabled and unselected.
     */
    @Override
    public void onHoldStateChanged(final XsiCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (binding == null) {
                        return;
                    }
                    if (call.isRemotelyHeld()) {
                        ImageButton holdButton = getBindingOrThrow().holdButton;
                        Intrinsics.checkNotNullExpressionValue(holdButton, "binding.holdButton");
                        holdButton.setEnabled(false);
                        ImageButton selectedHoldButton = getBindingOrThrow().holdButton;
                        Intrinsics.checkNotNullExpressionValue(selectedHoldButton, "binding.holdButton");
                        selectedHoldButton.setSelected(true);
                        return;
                    }
                    if (call.isHeld()) {
                        ImageButton holdButton = getBindingOrThrow().holdButton;
                        Intrinsics.checkNotNullExpressionValue(holdButton, "binding.holdButton");
                        holdButton.setEnabled(true);
                        ImageButton selectedHoldButton = getBindingOrThrow().holdButton;
                        Intrinsics.checkNotNullExpressionValue(selectedHoldButton, "binding.holdButton");
                        selectedHoldButton.setSelected(true);
                        return;
                    }
                    ImageButton enabledHoldButton = getBindingOrThrow().holdButton;
                    Intrinsics.checkNotNullExpressionValue(enabledHoldButton, "binding.holdButton");
                    enabledHoldButton.setEnabled(true);
                    ImageButton inactiveHoldButton = getBindingOrThrow().holdButton;
                    Intrinsics.checkNotNullExpressionValue(inactiveHoldButton, "binding.holdButton");
                    inactiveHoldButton.setSelected(false);
                }
            });
        }
    }

    /**
     * Fills the name, number and avatar of the current call. A conference gets the default image;
     * otherwise the image is looked up from the display name and number, with null passed as the
     * third argument.
     */
    private void updateCurrentCall(XsiCall call) {
        TextView displayName = getBindingOrThrow().displayName;
        Intrinsics.checkNotNullExpressionValue(displayName, "binding.displayName");
        displayName.setText(call.getDisplayName());
        TextView phoneNumber = getBindingOrThrow().phoneNumber;
        Intrinsics.checkNotNullExpressionValue(phoneNumber, "binding.phoneNumber");
        phoneNumber.setText(call.getDisplayNumber());
        if (call.isConference()) {
            callController.displayDefaultImage(getBindingOrThrow().iconImage);
        } else {
            callController.displayImage(call.getDisplayName(), call.getDisplayNumber(), null,
                    getBindingOrThrow().iconImage);
        }
        // Show the alerting text in place of the call timer
        if (call.isAlerting()) {
            getBindingOrThrow().widthText.setText(R.string.alertingLabel);
        }
    }

    /**
     * Hides the background-call strip when there is none. Otherwise the strip is shown with the
     * call's display name and has the call id stored as its view tag.
     */
    private void updateBackgroundCall(XsiCall backgroundCall) {
        Logger2.log(TAG, "[call-fragment] rebuildBackgroundCall()");
        if (backgroundCall == null) {
            RelativeLayout backgroundCallVisible = getBindingOrThrow().backgroundCallView;
            Intrinsics.checkNotNullExpressionValue(backgroundCallVisible, "binding.backgroundCallView");
            backgroundCallVisible.setVisibility(View.GONE);
            return;
        }
        RelativeLayout backgroundCallView = getBindingOrThrow().backgroundCallView;
        Intrinsics.checkNotNullExpressionValue(backgroundCallView, "binding.backgroundCallView");
        backgroundCallView.setTag(backgroundCall.getCallId());
        RelativeLayout backgroundCallVisible2 = getBindingOrThrow().backgroundCallView;
        Intrinsics.checkNotNullExpressionValue(backgroundCallVisible2, "binding.backgroundCallView");
        backgroundCallVisible2.setVisibility(View.VISIBLE);
        TextView backgroundCallText = getBindingOrThrow().backgroundCallText;
        Intrinsics.checkNotNullExpressionValue(backgroundCallText, "binding.backgroundCallText");
        backgroundCallText.setText(backgroundCall.getDisplayName());
    }

    /**
     * Gives every option label the same textColor resource through CallFragment.tintHelper: three
     * audio-source labels and fourteen menu entries, including entries this fragment attaches no
     * listener to.
     */
    private void applyOptionTextStyles() {
        // Apply the option text color to all option labels
        CallFragment.TextStyler styler = CallFragment.tintHelper;

        // Audio source options
        TextView sourceButton1 = getBindingOrThrow().speakerSource;
        Intrinsics.checkNotNullExpressionValue(sourceButton1, "binding.speakerSource");
        styler.applyTextColor(sourceButton1,
                R.color.textColor);
        TextView sourceButton2 = getBindingOrThrow().handsetSource;
        Intrinsics.checkNotNullExpressionValue(sourceButton2, "binding.handsetSource");
        styler.applyTextColor(sourceButton2,
                R.color.textColor);
        TextView sourceButton3 = getBindingOrThrow().bluetoothSource;
        Intrinsics.checkNotNullExpressionValue(sourceButton3, "binding.bluetoothSource");
        styler.applyTextColor(sourceButton3,
                R.color.textColor);

        // Option entries
        TextView option1 = getBindingOrThrow().pauseResumeRecordingOption;
        Intrinsics.checkNotNullExpressionValue(option1, "binding.pauseResumeRecordingOption");
        styler.applyTextColor(option1,
                R.color.textColor);

        TextView option2 = getBindingOrThrow().startStopRecordingOption;
        Intrinsics.checkNotNullExpressionValue(option2, "binding.startStopRecordingOption");
        styler.applyTextColor(option2,
                R.color.textColor);

        TextView option3 = getBindingOrThrow().dialpadOption;
        Intrinsics.checkNotNullExpressionValue(option3, "binding.dialpadOption");
        styler.applyTextColor(option3,
                R.color.textColor);

        TextView option4 = getBindingOrThrow().transferOption;
        Intrinsics.checkNotNullExpressionValue(option4, "binding.transferOption");
        styler.applyTextColor(option4,
                R.color.textColor);

        TextView option5 = getBindingOrThrow().conferenceOption;
        Intrinsics.checkNotNullExpressionValue(option5, "binding.conferenceOption");
        styler.applyTextColor(option5,
                R.color.textColor);

        TextView option6 = getBindingOrThrow().newCallOption;
        Intrinsics.checkNotNullExpressionValue(option6, "binding.newCallOption");
        styler.applyTextColor(option6,
                R.color.textColor);

        TextView option7 = getBindingOrThrow().swapCameraOption;
        Intrinsics.checkNotNullExpressionValue(option7, "binding.swapCameraOption");
        styler.applyTextColor(option7,
                R.color.textColor);

        TextView option8 = getBindingOrThrow().videoCallAudioOption;
        Intrinsics.checkNotNullExpressionValue(option8, "binding.videoCallAudioOption");
        styler.applyTextColor(option8,
                R.color.textColor);

        TextView option9 = getBindingOrThrow().participantsOption;
        Intrinsics.checkNotNullExpressionValue(option9, "binding.participantsOption");
        styler.applyTextColor(option9,
                R.color.textColor);

        TextView option10 = getBindingOrThrow().moveToCellularOption;
        Intrinsics.checkNotNullExpressionValue(option10, "binding.moveToCellularOption");
        styler.applyTextColor(option10,
                R.color.textColor);

        TextView option11 = getBindingOrThrow().parkOption;
        Intrinsics.checkNotNullExpressionValue(option11, "binding.parkOption");
        styler.applyTextColor(option11,
                R.color.textColor);

        TextView option12 = getBindingOrThrow().swapOption;
        Intrinsics.checkNotNullExpressionValue(option12, "binding.swapOption");
        styler.applyTextColor(option12,
                R.color.textColor);

        TextView option13 = getBindingOrThrow().mergeOption;
        Intrinsics.checkNotNullExpressionValue(option13, "binding.mergeOption");
        styler.applyTextColor(option13,
                R.color.textColor);

        TextView option14 = getBindingOrThrow().videoOption;
        Intrinsics.checkNotNullExpressionValue(option14, "binding.videoOption");
        styler.applyTextColor(option14,
                R.color.textColor);
    }
}
