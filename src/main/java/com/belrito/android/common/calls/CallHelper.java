/*
 * Turns a dial request, made of a number and optional conference data, into an outgoing call by
 * one of several routes: VoIP or video through the SIP call manager, call-through or mobile
 * through the native dialer, callback through an XSI request, or an "ask" dialog that lists
 * whichever routes are available now. Public entry points wrap the number in a PhoneNumber and
 * pass an integer call option to makeVoiceCall. That method handles feature-access codes during a
 * native call, offers an optional dual-persona calling-ID chooser, applies the shouldMakeCall
 * guard with its emergency routing, and then dispatches. XSI requests and VoIP start-up run in
 * AsyncTasks, each of which shows and then dismisses the one shared progress dialog. Option codes
 * are 0 call-through, 1 callback, 2 mobile, 3 VoIP, 4 ask and 5 video.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.permissions.PermissionChecker;
import app.calls.prefs.AppPreferences;
import app.calls.prefs.StringPair;
import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import app.util.CallUtils;
import app.util.IntentFactory;
import app.util.NumberUtils;
import app.xsi.XsiService;
import app.xsi.conference.ConferenceData;
import app.xsi.error.SearchError;

import com.belrito.android.common.activity.ActionDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.ItemAdapter;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.activity.view.BrandableEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.a;
import com.belrito.android.xsilibrary.core.m;


import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import com.swisscom.businesstelephony.android.R;

/**
 * Every toast, dialog and intent goes through the activity held here. An instance belongs to one
 * activity, and the dialog builders return early once that activity is finishing.
 */
public class CallHelper {

    public static final String TAG = CallHelper.class.getSimpleName();

    /**
     * Item code for the test-call chooser only. It is far from the call option codes 0 to 5, so
     * the chooser's switch cannot mix the two up.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;

    /**
     * Video item code for the test-call chooser. showTestCallTypeChooser maps it to
     * handleTestCall(true).
     */
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;

    private Activity activity;

    /**
     * Shared by every task. showProgressDialog replaces it, and dismissProgressDialog closes
     * whichever dialog it holds at that moment.
     */
    private ProgressDialog dialog;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Goes straight to the ask dialog with offerVideoCall set. The video entry therefore appears
     * whenever video is available, not only when the number is the voicemail number. The
     * shouldMakeCall guard runs only after the user picks an item.
     */
    public void makeAudioOrVideoCall(String number, ConferenceData conferenceData){
        PhoneNumber cNumber = new PhoneNumber(number, conferenceData, false);
        handleAsk(cNumber, true);
    }

    /**
     * Skips makeVoiceCall, so there is no dual-persona step and no option dispatch. Permission,
     * network, FAC and shouldMakeCall checks all happen inside makeVideoCall(PhoneNumber).
     */
    public void makeVideoCall(String number) {
        PhoneNumber cNumber = new PhoneNumber(number, null, false);
        makeVideoCall(cNumber);
    }

    /**
     * Forces option 3 (VoIP), whatever the user's outgoing call setting is.
     */
    public void makeVoIPCall(String number) {
        PhoneNumber cNumber = new PhoneNumber(number, null, false);
        makeVoiceCall(cNumber, 3, false);
    }

    /**
     * Same as makeVoIPCall except that shouldMakeCall returns true for emergency numbers instead
     * of routing them elsewhere and refusing.
     */
    public void makeVoIPCallBypassEmergencyCheck(String number) {
        PhoneNumber cNumber = new PhoneNumber(number, null, false);
        makeVoiceCall(cNumber, 3, true);
    }

    /**
     * Uses the outgoing call option stored in CallSettings, read at the moment of the call.
     */
    public void makeVoiceCall(String number) {
    	PhoneNumber cNumber = new PhoneNumber(number, null, false);
        makeVoiceCall(cNumber, false);
    }
    
    /**
     * Option 4 passes shouldMakeCall first, then opens the ask dialog with offerVideoCall false.
     */
    public void makeVoiceCallAsk(String number) {
    	PhoneNumber cNumber = new PhoneNumber(number, null, false);
        makeVoiceCall(cNumber, 4, false);
    }

    public void makeVideoCall(String number, ConferenceData conferenceData) {
        PhoneNumber cNumber = new PhoneNumber(number, conferenceData, false);
        makeVideoCall(cNumber);
    }

    public void makeVoIPCall(String number, ConferenceData conferenceData) {
        PhoneNumber cNumber = new PhoneNumber(number, conferenceData, false);
        makeVoiceCall(cNumber, 3, false);
    }

    public void makeVoiceCall(String number, ConferenceData conferenceData) {
        PhoneNumber cNumber = new PhoneNumber(number, conferenceData, false);
        makeVoiceCall(cNumber, false);
    }

    /**
     * The setting is read on every call, so a change to the outgoing option takes effect at the
     * next dial without rebuilding this helper.
     */
    private void makeVoiceCall(PhoneNumber number, boolean bypassEmergencyCheck) {
        CallSettings callSettings = CallSettings.getInstance();
        makeVoiceCall(number, callSettings.getOutgoingCallOption(), bypassEmergencyCheck);
    }

    /**
     * Option 1 ends in CallBackTask, which asks the server to ring the user back instead of
     * dialing from the device.
     */
    public void makeCallbackCall(String phoneNumber) {
        PhoneNumber cNumber = new PhoneNumber(phoneNumber, null, false);
        makeVoiceCall(cNumber, 1, false);
    }

    /**
     * An empty configured voicemail number makes this return silently, with no toast.
     */
    public void makeVoicemailCall() {
        String vmAddress = CallController.getInstance().getUCConfiguration().getVoicemailNumber();
        if (!TextUtils.isEmpty(vmAddress)) {
            makeVoiceCall(vmAddress);
        }
    }

    /**
     * The park access code is always dialed as VoIP (option 3). An empty code does nothing.
     */
    public void handleCallPark() {
        String number = CallController.getInstance().getFacCallPark();
        if (!TextUtils.isEmpty(number)) {
            PhoneNumber cNumberToDial = new PhoneNumber(number, null, false);
            makeVoiceCall(cNumberToDial, 3, false);
        }
    }

    /**
     * Uses the adjusted option from getCallOptionForCallPullRetrieve, so a mobile setting turns
     * into the ask dialog.
     */
    public void handleCallParkRetrieve() {
        String number = CallController.getInstance().getFacCallRetrieve();
        if (!TextUtils.isEmpty(number)) {
            PhoneNumber cNumberToDial = new PhoneNumber(number, null, false);
            makeVoiceCall(cNumberToDial, getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Same flow as handleCallParkRetrieve, but with the pull access code.
     */
    public void handleCallPull() {
        String number = CallController.getInstance().getFacCallPull();
        if (!TextUtils.isEmpty(number)) {
            PhoneNumber cNumberToDial = new PhoneNumber(number, null, false);
            makeVoiceCall(cNumberToDial, getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Maps the user's outgoing option for pull and retrieve. For example, setting 2 becomes 4
     * (ask), while 0, 1, 3 and 4 pass through unchanged.
     */
    private int getCallOptionForCallPullRetrieve() {
        CallSettings callSettings = CallSettings.getInstance();
        int callOption = callSettings.getOutgoingCallOption();
        // A mobile call option falls back to asking the user
        if (callOption == 2) {
            callOption = 4;
        }

        return callOption;
    }

    /**
     * The type chooser is shown only when video is available. Otherwise it goes directly to an
     * audio test call.
     */
    public void handleTestCall() {
        boolean isVideoAllowed = CallController.getInstance().isVideoAvailable();
        if (isVideoAllowed) {
            showTestCallTypeChooser();
        } else {
            handleTestCall(false);
        }
    }

    /**
     * The requested option is honoured only if it is in the list of options available right now.
     * For example, 5 while video is unavailable, or 4, which that list never contains, both fall
     * back to the ask dialog.
     */
    public void makeUrlSchemeCall(String phoneNumber, int callOption) {
        PhoneNumber cNumber = new PhoneNumber(phoneNumber, null, false);
        ArrayList<Integer> availableOptions = getAvalableCallOptions(cNumber);

        //If the option specified in the URL Scheme is available
        if (availableOptions.contains(callOption)) {
            if (callOption == 5) {
                makeVideoCall(cNumber);
            } else {
                makeVoiceCall(cNumber, callOption, false);
            }

        } else {
            //Fallback to Ask option supported for UrlScheme
            makeVoiceCall(cNumber, 4, false);
        }
    }

    /**
     * Applies the same checks and order as handleAsk. The only difference is the video entry,
     * which here needs only video availability, while handleAsk also needs a voicemail match or
     * offerVideoCall.
     */
    private ArrayList<Integer> getAvalableCallOptions(PhoneNumber number) {
        ArrayList<Integer> options = new ArrayList<>();

        CallSettings callSettings = CallSettings.getInstance();

        if (isVoIPCallOptionAvailable()) {
            options.add(3);
            if (CallController.getInstance().isVideoAvailable()) {
                options.add(5);
            }
        }

        if (isCallBackCallOptionAvailable(callSettings)) {
            options.add(1);
        }

        if (isCallThroughCallOptionAvailable(number, callSettings)) {
            options.add(0);
        }

        if (isMobileCallOptionAvailable(number)) {
            options.add(2);
        }

        return options;
    }

    /**
     * The checks run in order: video permissions, then VoIP network policy, then the
     * FAC-during-native-call shortcut, then shouldMakeCall. Each failure shows a toast and stops.
     * A FAC handled by the shortcut returns before shouldMakeCall runs.
     */
    private void makeVideoCall(PhoneNumber number) {
        Logger2.debug(TAG, "makeVideoCall");
        if (!PermissionChecker.hasVideoCallPermissions()) {
            String videoPermissions = activity.getString(R.string.permission_audio) +
                    ", " + activity.getString(R.string.permission_camera);
            ToastUtil.show(activity, String.format(activity.getString(R.string.error_missing_permissions), videoPermissions));
            return;
        }

        if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            ToastUtil.show(activity, activity.getString(R.string.toast_voip_cellular_wifi_disabled));
            return;
        }

        if (handleFACWhileInMobileCall(number, true)) {
            return;
        }

        if (shouldMakeCall(number, false)) {
            new VoIPCallStartTask(true, number, isFACNumber(number.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns true when the caller should go on and place the call. When it returns false, it has
     * already told the user or, for emergency numbers, started another route itself.
     */
    private boolean shouldMakeCall(PhoneNumber number, boolean bypassEmergencyCheck) {
        CallController controller = CallController.getInstance();

        String phoneNumber = number.number;

        // The number is rejected if it is empty or equals, ignoring case, the localized "no phone
        // number" placeholder string.
        if (TextUtils.isEmpty(phoneNumber) ||
                phoneNumber.equalsIgnoreCase(activity.getString(R.string.no_phone_number))) {
            ToastUtil.show(activity, activity.getString(R.string.toast_no_number_specified));
            return false;
        }

        // During a native call, a call is allowed only when an XSI call also exists, and it
        // returns true there before the emergency check is reached. An active SIP call with no
        // native call blocks the call.
        if (controller.isNativeCallInProgress()) {
            boolean hasXsiCall = controller.hasXsiCall();
            if (!hasXsiCall) {
                ToastUtil.show(activity, activity.getString(R.string.toast_stop_call_first));
                return false;
            } else {
                return true;
            }
        } else if (controller.getSipCallManager().hasActiveCall()) {
            ToastUtil.show(activity, activity.getString(R.string.toast_stop_call_first));
            return false;
        }

        // Emergency routing is tried in this order: VoIP if preferred, the native dialer if
        // emergency calls are allowed, VoIP if allowed, the native dialer if the call mode is
        // "native-dialer", and otherwise an alert dialog. Every branch returns false so that the
        // caller's own dispatch does not also dial.
        if (controller.getUCConfiguration().isEmergencyNumber(phoneNumber)) {
            if (!bypassEmergencyCheck) {
                if (controller.getUCConfiguration().isEmergencyCallOverVoipPreferred()) {
                    tryToMakeVoIPCall(number);
                } else if (controller.canCallEmergencyNumbers()) {
                    Call911Manager.prepopulateNativeDialer(activity, phoneNumber);
                } else if (controller.getUCConfiguration().isEmergencyCallOverVoipAllowed()) {
                    tryToMakeVoIPCall(number);
                } else if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyCallMode())) {
                    Call911Manager.prepopulateNativeDialer(activity, phoneNumber);
                } else {
                    // DialogActivity reads the dialog type extra and the alert action to show its
                    // emergency dialog.
                    Intent emergencyDialogIntent = new Intent(activity, DialogActivity.class);
                    emergencyDialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                    emergencyDialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                    activity.startActivity(emergencyDialogIntent);
                }

                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Emergency VoIP needs the SIP connection to be up already. Otherwise the user gets a toast
     * and no call is made.
     */
    private void tryToMakeVoIPCall(PhoneNumber number) {
        if (CallController.getInstance().isSipConnected()) {
            handleVoIP(number);
        } else {
            Toast.makeText(activity, R.string.toast_unable_to_make_call, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Central dispatch: FAC shortcut, then the dual-persona chooser, then shouldMakeCall, then the
     * route chosen by callOption. Unknown codes pass the guard and then do nothing.
     */
    private void makeVoiceCall(PhoneNumber number,
                               int callOption,
                               boolean bypassEmergencyCheck) {
        // Only option 5 asks the FAC shortcut for video. Every other code sends the FAC through
        // handleVoIP.
        if (handleFACWhileInMobileCall(number, callOption == 5)) {
            return;
        }

        //Persona management case - if dual persona calling call options are supported
        CallController callController = CallController.getInstance();
        boolean isDualPersonaCallingCallOptionsSupported =
                callController.getUCConfiguration().isDualPersonaCallOptionsSupported();
        // The persona chooser applies only to mobile (2) and call-through (0). If the own number
        // is empty, a toast appears and the call still goes on below. With persona setting 3, the
        // dialog's task resumes the call later.
        if (isDualPersonaCallingCallOptionsSupported &&
                (callOption == 2 ||
                callOption == 0)) {
            String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
            //Toast, if ownNumber is empty
            if(TextUtils.isEmpty(ownPhoneNumber)) {
                Toast.makeText(activity, activity.getString(R.string.dual_persona_option_no_active_number), Toast.LENGTH_LONG).show();
            } else {
                int persona = AppPreferences.getPersonaManagement();
                if (3 == persona) {
                    showDualPersonaAskDialog(number, callOption);
                    return;
                }
            }
        }

        // Option 4 opens handleAsk. Picking an item there calls this method again with that code,
        // so the FAC, persona and shouldMakeCall steps run a second time for the chosen route.
        if (shouldMakeCall(number, bypassEmergencyCheck)) {
            switch (callOption) {
                case 0:
                    handleCallThrough(number);
                    break;
                case 1:
                    handleCallBack(number);
                    break;
                case 2:
                    handleMobile(number);
                    break;
                case 4:
                    handleAsk(number, false);
                    break;
                case 3:
                    handleVoIP(number);
                    break;
                case 5:
                    makeVideoCall(number);
                    break;
                default:
                    //Do nothing
            }
        }
    }

    /**
     * Needs call permission, telephony hardware and native calls enabled in the configuration. It
     * then builds the called party and either starts CallThroughTask or asks for the user's own
     * number first.
     */
    private void handleCallThrough(PhoneNumber number) {
        Logger2.debug(TAG, "handleCallThrough");
        if (!hasMobileCapabilities()) {
            Logger2.debug(TAG, "Can't make a mobile call");
            return;
        }

        CallSettings callSettings = CallSettings.getInstance();

        String callingParty = callSettings.getOwnPhoneNumber();
        String calledParty = number.number;

        //Making the check for calledParty here. CallingParty is checked in the next block.
        if(TextUtils.isEmpty(calledParty)) {
            ToastUtil.show(activity, activity.getString(R.string.mandatory_calledparty_empty));
            return;
        };

        ConferenceData conferenceData = number.conferenceData;

        // When the conference data matches the number, its dial string replaces the number,
        // resolving it once if it is still empty. A '#' is added if the string has none, so
        // "0441234,567" becomes "0441234,567#".
        if (conferenceData != null && conferenceData.matchesNumber(calledParty)) {
            calledParty = conferenceData.getDialString();
            if (TextUtils.isEmpty(calledParty)) {
                conferenceData.resolve();
                calledParty = conferenceData.getDialString();
            }
            if (!calledParty.contains("#")) {
                calledParty += "#";
            }
        }

        // Keeps only the user part of a URI and removes separators such as spaces and dashes
        // before the number goes to the server.
        calledParty = CallUtils.getUserPart(calledParty);
        calledParty = PhoneNumberUtils.stripSeparators(calledParty);

        if (!TextUtils.isEmpty(callingParty)) {
            callingParty = PhoneNumberUtils.stripSeparators(callingParty);
            // A leading '1' is treated as a country code and gets a '+'. For example, "15551234"
            // becomes "+15551234".
            if (callingParty.charAt(0) == '1') {
                callingParty = "+" + callingParty;
            }
            new CallThroughTask(callingParty, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // With no own number stored, the dialog collects one and then starts CallThroughTask
            // itself.
            createOwnNumberDialog(calledParty);
        }
    }

    /**
     * Shared by the call-through and mobile routes, and by the check on whether the mobile option
     * is available.
     */
    private boolean hasMobileCapabilities() {
        CallController callController = CallController.getInstance();
        return PermissionChecker.hasCallPermissions()
                && CallUtils.hasTelephony(activity)
                && callController.getUCConfiguration().isNativeCallEnabled();
    }

    /**
     * Hands the number to the device dialer. Conference dial strings get the same resolve-and-'#'
     * treatment as in call-through.
     */
    private void handleMobile(PhoneNumber number) {
        Logger2.debug(TAG, "handleMobile");
        if (!hasMobileCapabilities()) {
            Logger2.debug(TAG, "Can't make a mobile call");
            return;
        }

        String calledParty = number.number;
        ConferenceData conferenceData = number.conferenceData;
        if (conferenceData != null && conferenceData.matchesNumber(calledParty)) {
            calledParty = conferenceData.getDialString();
            if (TextUtils.isEmpty(calledParty)) {
                conferenceData.resolve();
                calledParty = conferenceData.getDialString();
            }
            if (!calledParty.contains("#")) {
                calledParty += "#";
            }
        }

        // Semicolons become commas, which the dialer treats as pauses. So "0441234;567#" is dialed
        // as "0441234,567#".
        calledParty = calledParty.replace(";", ",");
        calledParty = CallUtils.getUserPart(calledParty);
        calledParty = PhoneNumberUtils.stripSeparators(calledParty);
        try {
            activity.startActivity(IntentFactory.newCallIntent(calledParty));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.error_no_appropriate_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The server request runs off the UI thread inside CallBackTask.
     */
    private void handleCallBack(PhoneNumber number) {
        Logger2.debug(TAG, "handleCallBack");
        new CallBackTask(number).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * If the audio permission is missing, it stops with a toast. If the network policy forbids
     * VoIP, it shows a toast and then opens the ask dialog so another route can be chosen.
     */
    private void handleVoIP(PhoneNumber number) {
        Logger2.debug(TAG, "handleVoIP");

        if (!PermissionChecker.hasRecordAudioPermission()) {
            String voipPermissions = activity.getString(R.string.permission_audio) +
                    ", " + activity.getString(R.string.permission_camera);
            ToastUtil.show(activity, String.format(activity.getString(R.string.error_missing_permissions), voipPermissions));
            return;
        }

        if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            ToastUtil.show(activity, activity.getString(R.string.toast_voip_cellular_wifi_disabled));
            handleAsk(number, false);
            return;
        }

        new VoIPCallStartTask(false, number, isFACNumber(number.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a chooser whose item codes are call options, in the order VoIP, video, callback,
     * call-through, mobile. It returns early if the activity is finishing or if no option is
     * available.
     */
    private void handleAsk(PhoneNumber number, boolean offerVideoCall) {
        Logger2.debug(TAG, "handleAsk");
        if (isActivityFinishing()) {
            return;
        }

        ArrayList<ListItem> items = new ArrayList<>();

        CallSettings callSettings = CallSettings.getInstance();

        //VoIP Call
        if (isVoIPCallOptionAvailable()) {
            items.add(new ListItem(activity.getString(R.string.VoIP), 3));
            //Video Call
            if (CallController.getInstance().isVideoAvailable()) {
                String voiceMail = CallController.getInstance().getUCConfiguration().getVoicemailNumber();
                // The precedence reads as (voicemail set and equal to the number) or
                // offerVideoCall. Video is therefore listed for the voicemail number even when
                // offerVideoCall is false.
                if (!TextUtils.isEmpty(voiceMail) && voiceMail.equals(number.number) ||
                        offerVideoCall) {
                    items.add(new ListItem(activity.getString(R.string.video_call), 5));
                }
            }
        }

        //Call-Back
        if (isCallBackCallOptionAvailable(callSettings)) {
            items.add(new ListItem(activity.getString(R.string.callback), 1));
        }

        //Call-Through
        if (isCallThroughCallOptionAvailable(number, callSettings)) {
            items.add(new ListItem(activity.getString(R.string.call_through), 0));
        }

        //Mobile
        if (isMobileCallOptionAvailable(number)) {
            items.add(new ListItem(activity.getString(R.string.mobile), 2));
        }

        // With no route available, the user gets a toast instead of an empty dialog.
        if (items.isEmpty()) {
            ToastUtil.show(activity, activity.getString(R.string.toast_no_options_to_call));
            return;
        }

        final ItemAdapter adapter = new ItemAdapter(activity, items);

        final ListView view = new ListView(activity);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.color.list_divider);
        view.setDivider(dividerDrawable);
        view.setDividerHeight(1);
        view.setCacheColorHint(ContextCompat.getColor(activity, R.color.list_cache_color_hint));
        view.setAdapter(adapter);

        final ActionDialog.Builder builder = new ActionDialog.Builder(activity);
        builder.setTitle(R.string.call_with);
        builder.setCustomView(view);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);

        final ActionDialog dialog = builder.create();

        // A tap dismisses through the proximity-aware controller and re-enters makeVoiceCall with
        // the item code and no emergency bypass. A video item (5) is dispatched there to
        // makeVideoCall.
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Proximity Sensitive
                CallController.getInstance().dismissDialogWithProximityChange(dialog);

                ListItem listItem = adapter.getItem(position);
                int callOption = listItem.getCode();
                makeVoiceCall(number, callOption, false);
            }
        });

        // Cancelling also goes through the proximity-aware dismiss, matching the proximity-aware
        // show below.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //Proximity Sensitive
                CallController.getInstance().dismissDialogWithProximityChange(dialog);
            }
        });

        //Proximity Sensitive
        CallController.getInstance().showDialogWithProximityChange(dialog);
    }

    /**
     * Needs the audio permission, an active SIP stack, no native or XSI call in progress, and VoIP
     * enabled. It does not require the SIP connection to be up.
     */
    private boolean isVoIPCallOptionAvailable() {
        CallController controller = CallController.getInstance();
        return PermissionChecker.hasRecordAudioPermission() &&
                controller.isSipActive() &&
                !controller.isNativeCallInProgress() &&
                !controller.hasXsiCall() &&
                controller.getUCConfiguration().isVoipEnabled();
    }

    /**
     * Both the user's setting and the configuration must allow callback.
     */
    private boolean isCallBackCallOptionAvailable(CallSettings callSettings) {
        CallController controller = CallController.getInstance();
        return callSettings.canCallBack() && controller.getUCConfiguration().isCallBackEnabled();
    }

    /**
     * Excludes URL destinations. Every PhoneNumber built in this class passes isURL as false, so
     * here only permission and settings decide.
     */
    private boolean isCallThroughCallOptionAvailable(PhoneNumber destination, CallSettings callSettings) {
        CallController controller = CallController.getInstance();
        return PermissionChecker.hasCallPermissions() &&
                callSettings.canCallThrough() &&
                controller.getUCConfiguration().isCallThroughEnabled() && !destination.isURL;
    }

    /**
     * Also excluded are feature-access codes and calls made while an XSI call exists, since those
     * are meant to go through the server.
     */
    private boolean isMobileCallOptionAvailable(PhoneNumber destination) {
        CallController controller = CallController.getInstance();
        return hasMobileCapabilities() &&
                !controller.hasXsiCall() &&
                !isFACNumber(destination.number) &&
                controller.getUCConfiguration().isMobileCallEnabled() && !destination.isURL;
    }

    /**
     * During a native call with SIP active, connected and VoIP enabled, a FAC goes over VoIP
     * whatever option was chosen. It returns true so the caller stops. The video branch starts the
     * task directly, while audio goes through handleVoIP's checks.
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber destination, boolean useVideo) {
        CallController controller = CallController.getInstance();
        //Let SipCallManager handle FAC call while in mobile call
        if (controller.isSipActive() &&
                controller.isSipConnected() &&
                controller.getUCConfiguration().isVoipEnabled() &&
                controller.isNativeCallInProgress() &&
                isFACNumber(destination.number)) {
            if (useVideo) {
                new VoIPCallStartTask(useVideo, destination, isFACNumber(destination.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                handleVoIP(destination);
            }

            return true;
        }

        return false;
    }

    /**
     * A FAC starts with '#' or '*'. For example, "*72" and "#31#" are FACs, while "0441234", an
     * empty string and null are not.
     */
    public static boolean isFACNumber(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber) &&
                (phoneNumber.startsWith("#") || phoneNumber.startsWith("*"));
    }

    //Helper methods
    private void showProgressDialog(int messageId) {
        // When the activity is finishing, no dialog is created and the field keeps its previous
        // value.
        if (isActivityFinishing()) {
            return;
        }

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageId));
        dialog.show();
    }

    /**
     * Safe to call before any dialog exists or after it has been closed.
     */
    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A null activity counts as finishing, so every dialog builder returns early instead of
     * failing.
     */
    private boolean isActivityFinishing() {
        return activity == null || activity.isFinishing();
    }

    /**
     * Asks for the caller's own number for call-through. An empty entry places no call, and the
     * keyboard is hidden in both cases.
     */
    private void createOwnNumberDialog(final String calledParty) {

        if (isActivityFinishing()) {
            return;
        }

        final BrandableEditText input = new BrandableEditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.update_own_number_hint);

        LinearLayout linearLayout = new LinearLayout(activity);
        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int padding = CallUtils.getDimensionPixelSize(activity, R.dimen.dialog_padding);
        linearLayout.setPadding(0, padding, 0, padding);
        linearLayout.addView(input, linearLayoutParams);

        ActionDialog.Builder builder = new ActionDialog.Builder(activity);
        builder.setTitle(R.string.own_number_dialog_title);
        builder.setCustomView(linearLayout);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                String text = input.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    // A leading '1' gets a '+', as in handleCallThrough. The entered text is not
                    // stripped of separators on this path.
                    if (text.charAt(0) == '1') {
                        text = "+" + text;
                    }

                    final CallController controller = CallController.getInstance();

                    // The number is stored for next time only when the configuration allows saving
                    // it. Otherwise it is used just for this call.
                    if (controller.getUCConfiguration().isOwnNumberSavingEnabled()) {
                        CallSettings.getInstance().setOwnPhoneNumber(text);
                    }

                    new CallThroughTask(text, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                CallUtils.hideKeyboard(activity, input);
            }

        });
        ActionDialog own_number_dialog = builder.create();
        own_number_dialog.show();
    }

    /**
     * Compares only the language part. The pair's second value is read as a language tag, so "de"
     * matches a de-CH locale. Any exception while building the Locale counts as no match.
     */
    private boolean isLocaleMatch(StringPair locale_language, Locale current_locale) {
        try {
            final Locale language = new Locale(locale_language.getSecond());
            if (language.getLanguage().equals(current_locale.getLanguage())) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Each configured pair holds a test number first and a language second. It returns the number
     * of the first pair matching the user's locales, checked in preference order, falls back to
     * the first pair, and returns "" when none are configured.
     */
    private String getTestNumber() {
        String selectedNumber = "";
        ArrayList<StringPair> locale = CallController.getInstance().getUCConfiguration().getTestNumbers();
        // LocaleList exists from API 24 on. Older devices check only the single configuration
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList language_list = CallController.getInstance().getContext().getResources().getConfiguration().getLocales();
            for (int i = 0; i < language_list.size(); i++) {
                Locale language = language_list.get(i);
                // Locales are the outer loop, so the user's preference order wins. With locales
                // fr-CH, en-US and pairs (A, de), (B, en), the result is B.
                for (StringPair language_item : locale) {
                    if (isLocaleMatch(language_item, language)) {
                        return language_item.getFirst();
                    }
                }
            }
        } else {
            Locale current_locale = CallController.getInstance().getContext().getResources().getConfiguration().locale;
            for (StringPair locale_language : locale) {
                if (isLocaleMatch(locale_language, current_locale)) {
                    return locale_language.getFirst();
                }
            }
        }

        if (!locale.isEmpty()) {
            return locale.get(0).getFirst();
        }

        return selectedNumber;
    }

    /**
     * Offers a normal or a video test call. Unlike handleAsk, this dialog has no title and uses
     * the plain show and dismiss, not the proximity-aware versions.
     */
    private void showTestCallTypeChooser() {
        if (isActivityFinishing()) {
            return;
        }

        ArrayList<ListItem> items = new ArrayList<>();

        //Normal Call
        items.add(new ListItem(activity.getString(R.string.normal_call), CONTACT_COMMAND_CALL));

        //Video Call
        items.add(new ListItem(activity.getString(R.string.video_call), CONTACT_COMMAND_VIDEO_CALL, true));

        final ItemAdapter adapter = new ItemAdapter(activity, items);

        final ListView view = new ListView(activity);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.color.list_divider);
        view.setDivider(dividerDrawable);
        view.setDividerHeight(1);
        view.setCacheColorHint(ContextCompat.getColor(activity, R.color.list_cache_color_hint));
        view.setAdapter(adapter);
        final ActionDialog.Builder builder = new ActionDialog.Builder(activity);
        builder.setCustomView(view);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        final ActionDialog dialog = builder.create();
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = adapter.getItem(position);
                int calloption = listItem.getCode();

                // The chooser's codes are the CONTACT_COMMAND values, not call options, and are
                // mapped to handleTestCall here.
                switch (calloption) {
                    case CONTACT_COMMAND_VIDEO_CALL:
                        handleTestCall(true);
                        break;
                    case CONTACT_COMMAND_CALL:
                        handleTestCall(false);
                        break;
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A test call needs the SIP connection to be up. It then dials the locale-chosen test number
     * as video (5) or audio (3).
     */
    private void handleTestCall(boolean isVideoCall) {
        if (CallController.getInstance().isSipConnected()) {
            makeEchoCall(getTestNumber(), isVideoCall ? 5 : 3);
        } else {
            Toast.makeText(activity, R.string.toast_unable_to_make_call, Toast.LENGTH_SHORT).show();
        }
    }


    private void makeEchoCall(String number, int callOption) {
        PhoneNumber cNumber = new PhoneNumber(number, null, false);
        switch (callOption) {
            case 3:
                // When VoIP can start, the next call is marked as echo before it starts, so the
                // call handled next is treated as the test call. Codes other than 3 and 5 do nothing.
                if (PermissionChecker.hasRecordAudioPermission()
                        && CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
                    CallController.getInstance().getVoipManager().setNextCallIsEcho();
                }
                handleVoIP(cNumber);
                break;
            // Mirrors the audio case with the video permissions. makeVideoCall then repeats those
            // checks along with its FAC and shouldMakeCall steps.
            case 5:
                if (PermissionChecker.hasVideoCallPermissions()
                        && CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
                    CallController.getInstance().getVoipManager().setNextCallIsEcho();
                }
                makeVideoCall(cNumber);
                break;
        }
    }

    /**
     * Lets the user pick which calling ID to present before a mobile or call-through call. Codes
     * are 0 business, 1 mobile, and 2 personal, which is offered only when the cached settings
     * report service 206 and the configuration supports it.
     */
    private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption) {
        if (isActivityFinishing()) {
            return;
        }

        CallSettings callSettings = CallSettings.getInstance();

        ArrayList<ListItem> items = new ArrayList<>();

        //BCID
        String businessNumDisplay = String.format(activity.getString(R.string.display_business), CallController.getInstance().getBusinessPhoneNumber());
        items.add(new ListItem(businessNumDisplay, 0));
        //MCID
        String mobileNumDisplay = String.format(activity.getString(R.string.display_mobile), callSettings.getOwnPhoneNumber());
        items.add(
                new ListItem(mobileNumDisplay, 1));

        m cachedCallSettingsData = CallController.getInstance().getCachedCallSettingsData();

        //Personal Mobile Call ID Blocking
        boolean isCallingIdBlockingExist = false;
        // Cached settings may be absent. In that case the personal entry is left out.
        if (cachedCallSettingsData != null) {
            isCallingIdBlockingExist = cachedCallSettingsData.hasService(206);
        }
        if (isCallingIdBlockingExist && CallController.getInstance().getUCConfiguration().isPersonalCallingIdBlockingSupported()) {
            String personalNumDisplay = activity.getString(R.string.display_personal);
            items.add(new ListItem(personalNumDisplay, 2));
        }

        final ItemAdapter adapter = new ItemAdapter(activity, items);

        final ListView view = new ListView(activity);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.color.list_divider);
        view.setDivider(dividerDrawable);
        view.setDividerHeight(1);
        view.setCacheColorHint(ContextCompat.getColor(activity, R.color.list_cache_color_hint));
        view.setAdapter(adapter);

        final ActionDialog.Builder builder = new ActionDialog.Builder(activity);
        builder.setTitle(R.string.calling_id);
        builder.setCustomView(view);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);

        final ActionDialog dialog = builder.create();

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = adapter.getItem(position);
                int dualCallPersonaOption = listItem.getCode();

                // Uses execute(), which runs on AsyncTask's serial executor, unlike the other
                // tasks here that use the thread pool. The original callOption travels with the
                // task so the call can resume after the server update.
                new DualPersonaCallTask(phoneNumber, callOption, dualCallPersonaOption).execute();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Carries the destination through the dialogs and tasks. The conference data, when it matches
     * the number, overrides what is dialed on each route.
     */
    private static class PhoneNumber {
        private String number;
        private ConferenceData conferenceData;
        private boolean isURL;

        public PhoneNumber(String number, ConferenceData conferenceData, boolean isURL) {
            this.number = number;
            this.conferenceData = conferenceData;
            this.isURL = isURL;
        }
    }

    /**
     * Runs a readiness check in the background and starts the SIP call on a separate thread.
     * doInBackground returns as soon as that thread is started, so the progress dialog closes
     * before the call itself has begun.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {

        private PhoneNumber phoneNumber;

        private boolean isVideo;

        private boolean isFAC;

        public VoIPCallStartTask(boolean isVideo, PhoneNumber
                phoneNumber, boolean isFAC) {
            this.phoneNumber = phoneNumber;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger2.debug(TAG, "VoIPCallStartTask::onPreExecute");
            showProgressDialog(R.string.start_voip_call);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger2.debug(TAG, "VoIPCallStartTask::doInBackground");
            final CallController controller = CallController.getInstance();
            final boolean isSipConnected = controller.isSipConnected();
            final boolean isOneTimeVoipReady = controller.isOneTimeVoipReady();
            // A one-time VoIP setup that is ready counts as ready even when SIP is not connected.
            if (isSipConnected || isOneTimeVoipReady) {
                new Thread("OnOutgoingCallThread") {
                    @Override
                    public void run() {

                        Logger2.debug(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
                        SipCallManager callManager = CallController.getInstance().getSipCallManager();

                        final String destination = phoneNumber.number;
                        boolean isOneTimeVoip = callManager.isOneTimeVoipNumber(destination);

                        ConferenceData conferenceData = phoneNumber.conferenceData;
                        // For a matching conference, the raw destination is used as both the
                        // target and the displayed destination, with no command sums.
                        if (conferenceData != null && conferenceData.matchesNumber(destination)) {
                            //If we are in special case of request-uri in url for conference data
                            callManager.startCall(isVideo, destination, isFAC, new ArrayList<String>(), isOneTimeVoip, destination);
                            return;
                        }

                        // Commas count as separators too. "tel:1234;5678#;99#" gives user
                        // "tel:1234", cmdSum "5678" and roomid "99". A string made only of
                        // separators, such as ";;", splits into no parts at all.
                        final String[] parts = destination.replace(",", ";").split(";");

                        //Invalid input
                        if (parts.length < 1) {
                            ToastUtil.show(activity, activity.getString(R.string.mandatory_calledparty_empty));
                            return;
                        }

                        String user = parts[0];
                        String cmdSum = parts.length > 1 ? parts[1] : null;
                        if (!TextUtils.isEmpty(cmdSum)) {
                            //If it ends with #
                            if (cmdSum.endsWith("#")) {
                                cmdSum = cmdSum.substring(0, cmdSum.length() - 1);
                            }
                        }
                        String roomid = parts.length > 2 ? parts[2] : null;
                        if (!TextUtils.isEmpty(roomid)) {
                            //If it ends with #
                            if (roomid.endsWith("#")) {
                                roomid = roomid.substring(0, roomid.length() - 1);
                            }
                        }

                        // Handle Conferences
                        if (conferenceData == null && !TextUtils.isEmpty(cmdSum)) {
                            conferenceData = CallController.getInstance().getConferenceData(user, cmdSum, roomid);
                            if (!"Other".equalsIgnoreCase(conferenceData.getConferenceType())) {
                                String uri = conferenceData.getUri();
                                callManager.startCall(isVideo, uri, isFAC, new ArrayList<String>(), isOneTimeVoip, uri);
                                return;
                            }
                        }

                        //Otherwise dial the pilot URI with the command sums
                        //If user = tel:1234
                        //pilotUri will be tel:1234
                        //If user = tel:1234,#1234#555
                        //pilotUri will be tel:1234
                        //If user = tel:1234;roomid=5#
                        //pilotUri will be tel:1234;roomid=5#
                        ArrayList<String> cmdsums = new ArrayList<>();
                        String pilotUri = user;
                        // A "roomid=" second part keeps the whole destination as the pilot.
                        // Otherwise each further part becomes a command sum ending in '#', so
                        // "tel:1234;5678;99#" gives the sums "5678#" and "99#".
                        if (parts.length > 1 && parts[1].contains("roomid=")) {
                            pilotUri = destination;
                        } else {
                            for (int ii = 1; ii < parts.length; ii++) {
                                String cmdsum = parts[ii];
                                if (!cmdsum.endsWith("#")) {
                                    cmdsum += "#";
                                }
                                cmdsums.add(cmdsum);
                            }
                        }

                        // If the pilot cannot be turned into a SIP URI, the user gets a toast and
                        // no call is started.
                        String sipUri = CallUtils.toSipUri(pilotUri);

                        if (TextUtils.isEmpty(sipUri)) {
                            ToastUtil.show(activity, activity.getString(R.string.mandatory_calledparty_empty));
                            return;
                        }
                        callManager.startCall(isVideo, sipUri, isFAC, cmdsums, isOneTimeVoip, destination);
                    }
                }.start();
            }

            // The result only reports whether a start was attempted. Failures inside the thread
            // show their own toasts.
            return isSipConnected || isOneTimeVoipReady;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger2.debug(TAG, "VoIPCallStartTask::onPostExecute");
            dismissProgressDialog();
            if (!result) {
                Toast.makeText(activity, R.string.toast_unable_to_make_call, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server for a call-through access number for the first part of the called party,
     * then dials that number followed by the remaining parts through the device dialer.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        private String callingParty;
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty) {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.call_through_connectionfailure);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CallController controller = CallController.getInstance();

                // Semicolons become commas so the later parts are dial pauses. "0441234;5678#"
                // splits into the pilot "0441234" and the trailing "5678#".
                calledParty = calledParty.replace(";", ",");

                String[] parts = calledParty.split(",");

                //Invalid input
                if (parts.length < 1) {
                    ToastUtil.show(activity, activity.getString(R.string.mandatory_calledparty_empty));
                    return null;
                }

                String pilotUri = parts[0];
                pilotUri = controller.getXsiRequestManager().getCallThroughNumber(callingParty, pilotUri);
                // Pattern.quote is needed because the pilot may contain '+' or '*', which are
                // regex symbols. With an access number "+15550000", "0441234,5678#" becomes
                // "+15550000,5678#".
                calledParty = calledParty.replaceFirst(Pattern.quote(parts[0]), pilotUri);
                try {
                    activity.startActivity(IntentFactory.newCallIntent(calledParty));
                } catch (ActivityNotFoundException e) {
                    ToastUtil.show(activity, activity.getString(R.string.callthrough_no_phone_dialer));
                }
            } catch (SearchError e) {
                ToastUtil.show(activity, activity.getString(R.string.call_through_search_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }

    }

    /**
     * Asks the server to call the user back, either as a plain callback or, with room and
     * conference IDs, as a conference callback.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {

        private PhoneNumber phoneNumber;

        public CallBackTask(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.dial_call);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final CallController controller = CallController.getInstance();
            final ConferenceData conferenceData = phoneNumber.conferenceData;
            String destination = this.phoneNumber.number;
            // For a matching conference, the callback string is used. If it is empty, the data is
            // resolved and the dial string is used instead.
            if (conferenceData != null && conferenceData.matchesNumber(destination)) {
                destination = conferenceData.getCallbackString();
                if (TextUtils.isEmpty(destination)) {
                    conferenceData.resolve();
                    destination = conferenceData.getDialString();
                }
            }

            // Same splitting as the VoIP task: the first part is the pilot, the second the room
            // ID, the third the conference ID, each without a trailing '#'.
            final String[] parts = destination.replace(",", ";").split(";");
            //Invalid input
            if (parts.length < 1) {
                ToastUtil.show(activity, activity.getString(R.string.mandatory_calledparty_empty));
                return null;
            }

            String pilotUri = parts[0];

            String rid = parts.length > 1 ? parts[1] : null;
            //Remove eventual trailing # in rid input
            if (!TextUtils.isEmpty(rid) && rid.endsWith("#")) {
                rid = rid.substring(0, rid.length() - 1);
            }

            String confId = parts.length > 2 ? parts[2] : null;
            //Remove eventual trailing # in confId input
            if (!TextUtils.isEmpty(confId) && confId.endsWith("#")) {
                confId = confId.substring(0, confId.length() - 1);
            }

            //Don't strip for URLs
            if (!pilotUri.contains("@")) {
                pilotUri = CallUtils.getUserPart(pilotUri);
                pilotUri = PhoneNumberUtils.stripSeparators(pilotUri);
            }

            try {
                ConferenceData conferenceData1 = conferenceData;
                // Conference data is fetched only when none was given and a room ID exists. A
                // missing or empty type counts as "Other".
                if (conferenceData1 == null && !TextUtils.isEmpty(rid)) {
                    conferenceData1 = controller.getConferenceData(pilotUri, rid, confId);
                }

                String conferenceType = (conferenceData1 == null || TextUtils.isEmpty(conferenceData1.getConferenceType()))
                        ? "Other"
                        : conferenceData1.getConferenceType();

                // No room ID gives a plain callback. A room ID with a known type, on a server
                // version newer than 20 per CallSettings, gives a conference callback, flagged
                // when the type is "UVS". Otherwise it falls back to a plain callback to the
                // pilot, with a different toast.
                if (TextUtils.isEmpty(rid)) {
                    controller.getXsiRequestManager().makeCallBack(pilotUri);
                    ToastUtil.show(activity, activity.getString(R.string.shared_call_appr_call_initiated));
                } else {
                    CallSettings callSettings = CallSettings.getInstance();
                    if (!"Other".equalsIgnoreCase(conferenceType) &&
                            callSettings.isBroadWorksVersionAbove20()) {
                        controller.getXsiRequestManager().makeConferenceCallBack(pilotUri, rid, confId, "UVS".equalsIgnoreCase(conferenceType));
                        ToastUtil.show(activity, activity.getString(R.string.shared_call_appr_call_initiated));
                    } else {
                        controller.getXsiRequestManager().makeCallBack(pilotUri);
                        ToastUtil.show(activity, activity.getString(R.string.toast_call_back));
                    }
                }
            } catch (SearchError e) {
                ToastUtil.show(activity, activity.getString(R.string.call_back_search_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }

    }

    //AsyncTask
    private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Code from the calling-ID dialog: 0 business, 1 mobile, 2 personal.
         */
        private int dualPersonaCallOption;

        private PhoneNumber phoneNumber;

        private int callOption;

        private XsiService xsiRequestManager;

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.start_voip_call);
        }

        /**
         * The XSI manager is taken once, on the thread that builds the task, and used for every
         * request in doInBackground.
         */
        private DualPersonaCallTask(PhoneNumber phoneNumber, int callOption, int dualCallPersona) {
            this.phoneNumber = phoneNumber;
            this.callOption = callOption;
            this.dualPersonaCallOption = dualCallPersona;
            this.xsiRequestManager = CallController.getInstance().getXsiRequestManager();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //CHECK selected Calling ID and ROUTING Options
                if (2
                        == dualPersonaCallOption) {
                    setEnabledCallingIdBlocking(true);
                    return true;
                } else {
                    //Always disable Calling ID Blocking
                    String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
                    //Get the mobile identity url
                    String mobileIdentityUrl = getMobileIdentityUrl(ownPhoneNumber);
                    //If this fails, the user is told in onPostExecute and the call goes on
                    if (TextUtils.isEmpty(mobileIdentityUrl)) {
                        // No stored identity matches the own number. onPostExecute then shows the
                        // failure toast but still places the call.
                        return false;
                    }
                    //Disable Call Blocking
                    setEnabledCallingIdBlocking(false);
                    //Persona boolean toggle
                    boolean isBusinessEnabled = 1
                            == dualPersonaCallOption;
                    xsiRequestManager.updateMobileIdentity(mobileIdentityUrl, isBusinessEnabled);
                    return true;
                }
            } catch (SearchError searchError) {
                Logger2.error(TAG, "Error while trying to configure dual persona call options.");
                return true;
            }
        }

        /**
         * The call resumes whatever the result, going straight to the route handler for the saved
         * option. Only 0 and 2 reach here from makeVoiceCall, and any other code does nothing.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();

            if (!result) {
                Toast.makeText(activity, R.string.toast_unable_to_make_dual_persona_call, Toast.LENGTH_LONG).show();
            }

            //Continue with the calling
            switch (callOption) {
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                default:
                    //Do-nothing
            }
        }

        //Helper methods

        private String getMobileIdentityUrl(String ownPhoneNumber) throws SearchError {
            // Returns the URL of the first mobile identity whose number NumberUtils counts as the
            // same as the own number, or "" when none matches.
            for (a phoneNumberInfo : xsiRequestManager.getMobileIdentities()) {
                if (NumberUtils.isSameNumber(phoneNumberInfo.getNumber(), ownPhoneNumber)) {
                    return phoneNumberInfo.getUrl();
                }
            }
            return "";
        }

        /**
         * Sends an i_2 built from the enabled flag and fixed arguments under service id 206, the
         * same id the dialog checks in the cached settings.
         */
        private void setEnabledCallingIdBlocking(boolean enabled) throws SearchError {
            i_2 callingIdBlocking =
                    new i_2(enabled, null, false, -1);
            xsiRequestManager.updateService(206, callingIdBlocking);
        }

    }
}
