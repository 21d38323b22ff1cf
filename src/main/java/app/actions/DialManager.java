/*
 * Turns phone numbers, contacts and conference details into CallRequest objects and carries each
 * one to a placed call, a native-dialer launch, a server callback or an explanatory dialog. Public
 * entry points build the request from CallSettings' outgoing option, from "number,room,pin" text,
 * or from vCard and bridge data. They hand it to dialCall, which checks existing calls, VoIP
 * availability, the last dialed number and prompts, and may first show the call option, dual
 * persona or voice/video menus. CallTask then settles the final dial string on a background thread
 * and, back on the main thread, places the call through CallingModuleManager or the native dialer.
 * DualPersonaConfigTask updates the calling identity over XSI before starting CallTask. The
 * singleton shares three things across calls: the Context from the latest dialCall, one waiting
 * dialog, and a phone state listener that registers for native and callback calls and unregisters
 * once a call returns to idle.
 */
package app.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.calls.prefs.AppPreferences;
import app.logging.Logger2;
import app.xsi.XsiService;
import app.xsi.contacts.ContactInfo;
import app.xsi.error.CancelledException;
import app.xsi.error.EmptyResponseException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;
import app.xsi.error.ServerException;
import app.xsi.calllog.CallLogEntry;
import app.xsi.conference.ConferenceData;
import app.xsi.conference.TokenRegistrar;

import com.belrito.android.common.activity.ActionDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.ItemAdapter;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.xsilibrary.core.y;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.v;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.analytics.Analytics;
import app.call.callbacks.CallingModuleManager;
import app.http.HttpManager;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.dialogs.LoadingDialog;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.fragments.CallOptionDialog;
import org.belrito.iris.util.ContactSyncHelper;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.RegistrationState;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Lazily built singleton; every dial path goes through one instance, so the context,
 * lastDialedNumber and the waiting dialog are shared between all of them.
 */
public class DialManager {
    private static final String TAG = "DialManager";
    /**
     * Monitor for the double-checked creation in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Created on the first getInstance call; reset() sets it back to null so the next call builds
     * a fresh manager.
     */
    private static DialManager instance;
    /**
     * Application context from getInstance; used for strings, list views and adapters in place of
     * the caller's context.
     */
    private final Context appContext;
    /**
     * Registered for call-state updates in launchNativeDialer and after a callback request;
     * CallStateListener unregisters itself when a call goes from off-hook back to idle.
     */
    PhoneStateListener phoneStateListener;
    /**
     * Context of the latest request that reached the call path in dialCall; CallTask casts it to
     * Activity for its dialogs and the native dialer, so it must be an Activity there.
     */
    private Context context;
    /**
     * Set only through setLastDialedNumber; dialCall compares a request's dialString against it,
     * ignoring case.
     */
    private String lastDialedNumber;
    private TelephonyManager telephonyManager;
    /**
     * The one waiting dialog this manager shows; showProgressDialog does not open a second while
     * this one is showing.
     */
    private LoadingDialog progressDialog;

    /**
     * Gets the telephony service and creates the listener from the given context; the listener is
     * not registered until a call needs it.
     */
    private DialManager(Context context) {
        this.appContext = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CallStateListener();
    }

    /**
     * Fallback for the chat-room lookup in dialContactWithRouting; the throwable that caused the
     * fallback is not used. A non-empty vCard conference entry is split on ";" into target number,
     * conference number (used as room) and conference id (used as pin): "5551234;777;42" gives
     * number 5551234, room 777, pin 42. Without that entry it dials a bridge id for the contact's
     * user id. If no distinct bridge id is found it returns an error Observable, which sends the
     * subscriber to onDialError.
     */
    private ObservableSource<CallRequest> buildCallFromVCardInfo(VCardBean vCardBean, Context context, int callType, ContactInfo contactInfo, Throwable throwable) throws Exception {
        String targetNumber = null;
        String conferenceNumber = null;
        String conferenceID = null;
        if (!TextUtils.isEmpty(vCardBean.getConfCall())) {
            String[] confCallInfo = vCardBean.getConfCall().split(";");
            // A value made only of separators, such as ";;", splits to an empty array and leaves
            // all three parts null.
            if (confCallInfo.length > 0) {
                targetNumber = confCallInfo[0];
                conferenceNumber = confCallInfo.length > 1 ? confCallInfo[1] : null;
                conferenceID = confCallInfo.length > 2 ? confCallInfo[2] : null;
            }
            CallRequest callRequest = createCallRequestWithPin(context, targetNumber, conferenceNumber, conferenceID, callType);
            return Observable.just(callRequest);
        } else {
            // A bridge id equal to the user id counts as no bridge, so cacheBridgeId is asked for
            // one in that case as well as on null.
            String bridge = XsiSessionManager.getBridgeIdFor(contactInfo.getUserId());
            if (bridge == null || bridge.equalsIgnoreCase(contactInfo.getUserId()))
                bridge = XsiSessionManager.getInstance().cacheBridgeId(contactInfo.getUserId());
            // Only a bridge id that differs from the user id is dialed, with the contact's
            // conference id as room.
            if (bridge != null && !bridge.equalsIgnoreCase(contactInfo.getUserId())) {
                return Observable.just(createCallRequest(context, bridge, contactInfo.getConferenceId(), callType));
            }
        }
        return Observable.error(new Exception("vcard chatid/info not availble"));
    }

    /**
     * Success path of the vCard chain; it runs on the main thread because of observeOn.
     */
    private void onDialSuccess(Context context, CallRequest callRequest) throws Exception {
        startDial(context, callRequest);
    }

    /**
     * Any failure of the chain ends here; the error itself is dropped, and startDial with null
     * shows the number-not-available toast.
     */
    private void onDialError(Context context, Throwable throwable) throws Exception {
        startDial(context, null);
    }

    /**
     * Offers voice and video for a request whose identity option is already chosen. Both rows
     * carry the same optionType code, so onCallTypeChosen tells them apart by label text, not by
     * code. The choice then goes through DualPersonaConfigTask with that option.
     */
    private void showCallTypeMenu(final Context context, final CallRequest callRequest, final int optionType) {
        ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(context.getString(R.string.contextmenu_voicecall), optionType));
        items.add(new ListItem(context.getString(R.string.contextmenu_videocall), optionType));

        final ItemAdapter adapter = new ItemAdapter(appContext, items);
        final ListView listView = new ListView(appContext);

        listView.setDivider(ContextCompat.getDrawable(appContext, R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(DynamicBrandingUtil.getBrandedColor(appContext, R.color.PrimaryBackground));
        listView.setAdapter(adapter);

        final ActionDialog.Builder builder = new ActionDialog.Builder(new ContextThemeWrapper(context, R.style.AppThemedAlertDialogTheme));
        builder.setCustomView(listView);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);

        final ActionDialog dlg = builder.create();

        // The dialog is passed along so the handler can dismiss it after acting on the choice.
        listView.setOnItemClickListener((parent, view, position, id) ->
                onCallTypeChosen(adapter, context, callRequest, optionType, dlg, parent, view, position, id));

        dlg.show();
    }

    /**
     * Shown by dialCall when VoIP cannot be used. With no network it only explains that calling is
     * impossible. Outside an OTT deployment, or when no BroadworksPortalNumber is stored, Call
     * dials the requested number through the native dialer. In an OTT deployment with that number
     * stored, Call dials the stored portal number instead of the requested one.
     */
    private void showCellularCallDialog(final Activity activity, final String number) {
        if (CallCapabilityManager.isNetworkAvailable(activity)) {
            if (!IrisUtils.isOttDeployment() ||
                    TextUtils.isEmpty(PreferenceUtil.getUserString("BroadworksPortalNumber", null))) {
                Logger2.debug(TAG, "MNO Deployment");
                IrisUtils.showDialog(activity,
                        activity.getString(R.string.personal_cellular_call),
                        activity.getString(R.string.ott_with_out_broadworks),
                        activity.getString(R.string.call),
                        activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Logger2.debug(TAG, "MNO-Onclick of Call");
                                    if (!TextUtils.isEmpty(number)) {
                                        DialManager.getInstance().dialNumber(activity, number);
                                    }
                                } else {
                                    Logger2.debug(TAG, "MNO-Onclick of Cancel");
                                    dialog.dismiss();
                                }
                            }
                        });
            } else {
                Logger2.debug(TAG, "OTT Deployment");
                IrisUtils.showDialog(activity,
                        activity.getString(R.string.cellular_call),
                        activity.getString(R.string.ott_with_broadworks),
                        activity.getString(R.string.call),
                        activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Logger2.debug(TAG, "OTT - Onclick of Call");
                                    // The portal number is read again at click time, so the value
                                    // stored at that moment is the one dialed.
                                    String phoneNumber = PreferenceUtil.getUserString(
                                            "BroadworksPortalNumber", null);
                                    if (!TextUtils.isEmpty(phoneNumber)) {
                                        DialManager.getInstance().dialNumber(activity, phoneNumber);
                                    }
                                } else {
                                    Logger2.debug(TAG, "OTT - Onclick of Cancel");
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        } else {
            IrisUtils.showDialog(activity,
                    activity.getString(R.string.cannot_call),
                    activity.getString(R.string.call_no_network),
                    activity.getString(R.string.ok),
                    null, null);
        }
    }

    /**
     * Central gate for every request built here. In order, it drops a type-3 numeric request
     * already matched by a call in CallingModuleManager and sends non-type-2 requests to the
     * cellular dialog when VoIP is unavailable. It then refuses repeats of the last dialed number,
     * explains that VoIP is off, and shows the home-screen prompt for types -1 and 4. Finally it
     * chooses between the call option dialog, the dual persona dialog and CallTask.
     */
    private void dialCall(Context context, CallRequest callRequest) {
        // Returns without any message, so dialing a number that already has a matching call does
        // nothing.
        if (callRequest != null && callRequest.callType == 3 && IrisUtils.isNumeric(callRequest.dialString) && CallingModuleManager.getInstance().hasMatchingCall(callRequest.dialString)) {
            Logger2.debug(TAG, "Already in call");
            return;
        }

        // When VoIP is unavailable, type-2 requests skip the cellular dialog and carry on below;
        // other types stop here after it.
        if (!CallCapabilityManager.getInstance().isVoipAvailable(context)) {
            if (callRequest != null && callRequest.callType != 2) {
                // The cast means this path needs a HomeScreenActivity context; the raw number, not
                // the processed dial string, is offered.
                showCellularCallDialog((HomeScreenActivity) context, callRequest.rawNumber);
                return;
            }
        }

        // Continues when the dial string differs from lastDialedNumber, when the type is not 2, or
        // when isPhoneNumberMatched agrees. So only a type-2 repeat of the last dialed number
        // without a phone number match reaches the toast. For example, with lastDialedNumber
        // "5551234", a type-2 request for "5551234" is refused unless the numbers match, while a
        // type-3 request for it proceeds.
        if (callRequest.dialString != null &&
                (!callRequest.dialString.equalsIgnoreCase(lastDialedNumber)
                        || callRequest == null
                        || callRequest.callType != 2
                        || this.isPhoneNumberMatched())) {

            // Applies only to non-numeric destinations, such as SIP addresses or names, that are
            // not the last dialed number, and only when the VoIP option is offered but VoIP is
            // switched off.
            if (!IrisUtils.isNumeric(callRequest.dialString)
                    && !callRequest.dialString.equalsIgnoreCase(lastDialedNumber)
                    && IrisUtils.isVoipOptionEnabled()
                    && !CallingModuleManager.getInstance().isVoipEnabled()) {
                ((HomeScreenActivity) context).showInfoDialog(
                        context.getString(R.string.voip_is_off), context.getString(R.string.voip_off_make_call));
                return;
            }

            // Types -1 and 4 stop here only when VoIP calls are not to be used and
            // showHomeScreenPrompt actually showed its prompt, which happens only on
            // HomeScreenActivity for non-emergency requests.
            if ((callRequest.callType == -1 || (callRequest.callType == 4 && !IrisUtils.shouldUseVoipCall()))
                    && showHomeScreenPrompt(context, callRequest)) {
                return;
            }

            // Stored before any dialog or task starts, because CallTask and the callbacks below
            // read this field rather than taking a context.
            this.context = context;

            // The call option dialog is only offered for non-emergency calls of type 3 or 8
            boolean doContinue = (callRequest.emergency
                    || IrisUtils.isMlMode()
                    || !(callRequest.callType == 3
                    || callRequest.callType == 8))
                    || CallOptionDialog.showCallOptionsIfNeeded(appContext, (BaseActivity) context,
                    v -> {
                        // Runs when the user confirms in the call option dialog: the request takes
                        // the stored last outgoing call option, or the default option when none is
                        // stored, replacing the type it was built with.
                        int newCallType = PreferenceUtil.getUserInt("lastOutgoingCallOption",
                                CallSettingsStore.getInstance().getDefaultCallOption());
                        callRequest.callType = newCallType;

                        // Unlike the direct path below, this callback does not check emergency;
                        // emergency requests never open the call option dialog, because the
                        // emergency test short-circuits first.
                        if (IrisUtils.isDualPersonaEnabled() && (callRequest.flags & 0x1000) == 0x1000
                                && callRequest.callType != 2) {
                            showDualPersonaDialog(context, callRequest);
                        } else {
                            new CallTask().execute(callRequest);
                        }
                    });

            // doContinue is true when no call option dialog applies (emergency, Ml mode, or a type
            // other than 3 and 8) or when showCallOptionsIfNeeded returns true. A false return
            // leaves the request to the dialog's callback above. Because of short-circuit
            // evaluation, the dialog helper is called only for non-emergency type 3 or 8 requests
            // outside Ml mode.
            if (doContinue) {
                // Requests carrying the 0x1000 flag bit go to the dual persona dialog when dual
                // persona is on and the type is not 2, or when VoIP calls are in use; emergency
                // requests never do.
                if (IrisUtils.isDualPersonaEnabled()
                        && !callRequest.emergency
                        && (callRequest.flags & 0x1000) == 0x1000
                        && callRequest.callType != 2) {
                    showDualPersonaDialog(context, callRequest);
                } else if (!callRequest.emergency && (callRequest.flags & 0x1000) == 0x1000
                        && IrisUtils.shouldUseVoipCall()) {
                    showDualPersonaDialog(context, callRequest);
                } else if (!(callRequest.callType == -1 || callRequest.callType == 4)
                        || !showHomeScreenPrompt(context, callRequest)) {
                    new CallTask().execute(callRequest);
                }
            }
        } else {
            // Reached when the dial string is null or the repeat check above refuses the request.
            Toast.makeText(context, R.string.dialing_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates and shows the shared waiting dialog for an activity. If one is already showing, it
     * is left as it is and the new message is ignored. A null message shows as empty text, and a
     * null activity shows nothing. Touch outside never cancels it, while canCancel controls
     * cancelling with the back button.
     */
    private void showProgressDialog(Activity activity, boolean canCancel, boolean cancelOnTouch,
                                    String message) {

        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        dismissProgressDialog();

        String progressMessage = message;
        if (progressMessage == null) {
            progressMessage = "";
        }
        if (activity != null) {
            progressDialog = new LoadingDialog(activity);
            progressDialog.setTitle(null);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.copyFrom(progressDialog.getWindow().getAttributes());

            progressDialog.getWindow().setBackgroundDrawableResource(R.color.ContentBackground);
            progressDialog.setMessage(progressMessage);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(canCancel);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            progressDialog.show();

            // The message view is looked up after show(); its colour follows the branding colour
            // for primary content text.
            TextView progressMessageTextView = (TextView) progressDialog.findViewById(R.id.progressMessage);
            progressMessageTextView.setTextColor(DynamicBrandingUtil.getBrandedColor(activity, R.color.PrimaryContentText));

            progressDialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * The reference is cleared only when the dialog was showing; a dialog dismissed some other way
     * stays referenced until the next showProgressDialog replaces it. Failures while dismissing
     * are logged and swallowed, so callers such as onPostExecute keep running.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e.getMessage(), e);
        }
    }

    /**
     * Normalises a request's destination before dialCall. When dialString is empty or the raw
     * number is not numeric, dialString becomes the raw number. A leading "sip:" in any case is
     * then removed from both, and roomId is cleared: raw "Sip:alice" becomes raw and dial string
     * "alice" with an empty room. Numeric requests with a dial string pass through unchanged, and
     * displayNumber keeps its value from construction. The same object is changed and returned.
     */
    private CallRequest stripSipPrefix(CallRequest callRequest) {
        String phone = callRequest.rawNumber;
        if (TextUtils.isEmpty(callRequest.dialString) || !IrisUtils.isNumeric(phone)) {
            callRequest.dialString = phone;
            if (callRequest.dialString.toLowerCase().startsWith("sip:")) {
                callRequest.rawNumber = callRequest.rawNumber.replaceFirst("(?i)sip:", "");
                callRequest.dialString = callRequest.dialString.replaceFirst("(?i)sip:", "");
                callRequest.roomId = "";
            }
        }
        return callRequest;
    }

    /**
     * Only drops the shared reference; the next getInstance builds a new manager with empty state.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * The call type always comes from CallSettings' outgoing call option. The int passed as flags
     * is stored as the request's flags, and the constructor adds 0x100 unless the 0x1000 bit is
     * set. Callers such as dialContact pass their callType argument here, so that value ends up in
     * flags.
     */
    private CallRequest createCallRequest(Context context, String phone, String name, int flags) {
        int callType = CallSettings.getInstance().getOutgoingCallOption();
        CallRequest callRequest = new CallRequest(phone, name, null, callType, flags);
        // For option 3 in Ml mode, the config details are reloaded first and the option is read
        // again, so the reload can change the type; otherwise the option read above stays.
        if (callType == 3) {
            if (IrisUtils.isNotMlMode()) {
                callRequest.callType = callType;
            } else {
                XsiSessionManager.getInstance().loadConfigDetails(true);
                callRequest.callType = CallSettings.getInstance().getOutgoingCallOption();
            }
        }

        return callRequest;
    }

    /**
     * Same as createCallRequest, but also passes the pin. The pin becomes the request's
     * securityPin and is later appended to the dial string or passed with conference calls.
     */
    private CallRequest createCallRequestWithPin(Context context, String phone, String name, String pin, int flags) {
        int callType = CallSettings.getInstance().getOutgoingCallOption();
        CallRequest callRequest = new CallRequest(phone, name, pin, callType, flags);
        if (callType == 3) {
            if (IrisUtils.isNotMlMode()) {
                callRequest.callType = callType;
            } else {
                XsiSessionManager.getInstance().loadConfigDetails(true);
                callRequest.callType = CallSettings.getInstance().getOutgoingCallOption();
            }
        }

        return callRequest;
    }

    /**
     * Shared end of the routing paths. It closes the progress dialog kept by IrisUtils (not this
     * manager's waiting dialog), then either dials the request or, for null, shows the
     * number-not-available toast. Every non-null request is counted as a conference dial in
     * analytics.
     */
    private void startDial(Context context, CallRequest callRequest) {
        IrisUtils.dismissProgressDialog();
        if (callRequest != null) {
            Analytics.getInstance().onConferenceDial(null);
            dialCall(context, callRequest);
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the caller's own number its form for call-through requests. Null and "+"-prefixed
     * numbers are returned as they are; others are parsed with the US region. A number starting
     * with "1" whose parse gives a country code gets a "+" in front, so "15551234567" becomes
     * "+15551234567"; other numbers are returned unchanged. A parse failure is logged and the
     * input is returned.
     */
    static String toDialableNumber(String number) {
        if (number != null && !number.startsWith("+")) {
            try {
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance()
                        .parse(number, Locale.US.getCountry());
                if (number.startsWith("1")) {
                    if (phoneNumber.getCountryCode() > 0) {
                        return "+" + number;
                    }
                } else {
                    return number;
                }
            } catch (NumberParseException e) {
                Logger2.exception(TAG, e.getMessage(), e);
            }
        }
        return number;
    }

    /**
     * Double-checked creation under lock; the instance always uses the application context from
     * IrisUtils, never a caller's context.
     */
    public static DialManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DialManager(IrisUtils.getAppContext());
                }

            }
        }
        return instance;
    }

    /**
     * Starts the platform ACTION_CALL intent for the number. The state listener is registered
     * first, so the off-hook and idle states of this call are seen. Uri.encode escapes characters
     * such as "#", which would otherwise start a URI fragment and be cut off, so pin digits stay
     * in the number. dialNumber wraps this in the CALL_PHONE permission check.
     */
    private void launchNativeDialer(String phoneNumber, Context context) {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Intent i = new Intent(Intent.ACTION_CALL);
        i.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
        context.startActivity(i);
        Logger2.info(TAG, "Launching Native Dialer with Intent option" + i.toString());
    }

    /**
     * Handles a row of showCallTypeMenu. The video label sets flags to 2 and anything else sets 1,
     * replacing the whole flags value, including the 0x100 and 0x1000 bits. CallTask later reads
     * bit 1 for voice and bit 2 for video. The identity option then goes through
     * DualPersonaConfigTask, which starts CallTask on success.
     */
    private void onCallTypeChosen(ItemAdapter adapter, Context context,
                                  final CallRequest callRequest, int optionType,
                                  ActionDialog dlg, AdapterView<?> parent, View v, int position, long id) {
        ListItem item = adapter.getItem(position);
        CharSequence selectedLabel = item.getLabel();
        if (context.getString(R.string.contextmenu_videocall).equals(selectedLabel)) {
            callRequest.flags = 2;
        } else {
            callRequest.flags = 1;
        }

        new DualPersonaConfigTask(context, callRequest, optionType).execute();
        dlg.dismiss();
    }

    /**
     * Builds a conference request from the chat room's config when it has a dial-in number or
     * conference id; otherwise it returns an error Observable, so the chain falls back to
     * buildCallFromVCardInfo. With a vCard entry, the config's values are used only when the
     * entry's target and conference number match the config's, ignoring case. Entry "100;200;9"
     * against config 100/200 with pin 5 dials 100, room 200, pin 5. Against config 100/300 it
     * dials 100, room 200, pin 9.
     */
    private ObservableSource<CallRequest> buildConferenceCall(VCardBean vCardBean, Context context, int callType, MUCRoomConfigResponse mucRoomConfigResponse) throws Exception {
        CallRequest callRequest;
        if (!TextUtils.isEmpty(mucRoomConfigResponse.getDialInNumber()) || !TextUtils.isEmpty(mucRoomConfigResponse.getConferenceId())) {
            if (!TextUtils.isEmpty(vCardBean.getConfCall())) {
                String[] confCallInfo = vCardBean.getConfCall().split(";");
                String targetNumber = null;
                String conferenceNumber = null;
                String conferenceID = null;
                if (confCallInfo.length > 0) {
                    targetNumber = confCallInfo[0];
                    conferenceNumber = confCallInfo.length > 1 ? confCallInfo[1] : null;
                    conferenceID = confCallInfo.length > 2 ? confCallInfo[2] : null;
                }
                if (!TextUtils.isEmpty(targetNumber) &&
                        targetNumber.equalsIgnoreCase(mucRoomConfigResponse.getDialInNumber())
                        && !TextUtils.isEmpty(conferenceNumber) &&
                        conferenceNumber.equalsIgnoreCase(mucRoomConfigResponse.getConferenceId())) {
                    callRequest = createCallRequestWithPin(context, mucRoomConfigResponse.getDialInNumber(), mucRoomConfigResponse.getConferenceId(), mucRoomConfigResponse.getSecurityPin(), callType);
                } else {
                    callRequest = createCallRequestWithPin(context, targetNumber, conferenceNumber, conferenceID, callType);
                }
            } else {
                callRequest = createCallRequestWithPin(context, mucRoomConfigResponse.getDialInNumber(), mucRoomConfigResponse.getConferenceId(), mucRoomConfigResponse.getSecurityPin(), callType);
            }
            return Observable.just(callRequest);
        }
        return Observable.error(new Exception("dialinfo not availble in config"));
    }

    /**
     * Only Activity contexts dial; any other context makes this do nothing. The native dialer
     * starts only when the CALL_PHONE permission check runs its callback.
     */
    public void dialNumber(Context context, String number) {
        if (context instanceof Activity) {
            PermissionManager.checkCallPhonePermission((Activity) context, () -> launchNativeDialer(number, context));
        }
    }

    /**
     * Passes a null request, so the task only changes the calling identity and then refreshes the
     * dual persona option; no call is placed.
     */
    public void configureDualPersona(Context context, final int newOptionType) {
        new DualPersonaConfigTask(context, null, newOptionType).execute();
    }

    public void setLastDialedNumber(String lastDialedNumber) {
        this.lastDialedNumber = lastDialedNumber;
    }

    /**
     * Returns true only when the prompt was actually shown, that is, on HomeScreenActivity for a
     * non-emergency request; callers stop dialing on true.
     */
    public Boolean showHomeScreenPrompt(final Context context, CallRequest callRequest) {
        if (context instanceof HomeScreenActivity && !callRequest.emergency) {
            CallOptionDialog.showDialingUnavailable(context, (BaseActivity) context, null);
            return true;
        }
        return false;
    }

    /**
     * Builds a menu of call identities and call kinds for a request. Row codes are 1001 VoIP
     * video, 1000 VoIP audio, 0 for business or, without dual persona, the outgoing option label,
     * 1 for personal and 2 for hidden number. With dual persona on but not registered, it returns
     * without a dialog even when VoIP rows were added, and with no rows it also shows nothing.
     */
    public void showDualPersonaDialog(final Context context, final CallRequest callRequest) {
        Logger2.debug(TAG, "showDualPersonaAskDialog called : " + callRequest.rawNumber);
        ArrayList<ListItem> items = new ArrayList<>();

        if (IrisUtils.shouldUseVoipCall()) {
            if (IrisUtils.isVideoCallAvailable())
                items.add(new ListItem(context.getString(R.string.voip_video_call), 1001));
            items.add(new ListItem(context.getString(R.string.voip_audio_call), 1000));
            if(!IrisUtils.isDualPersonaEnabled() && IrisUtils.getOutgoingCallOptionLabel() != null) {
                items.add(new ListItem(IrisUtils.getOutgoingCallOptionLabel(), 0));
            }
        }
        if (IrisUtils.isDualPersonaEnabled()) {

            if (!RegistrationState.getInstance().isRegistered()) {
                return;
            }

            CallSettings callSettings = CallSettings.getInstance();
            UserProfileData profileData = CallingModuleManager.getInstance().getUserProfile();
            String ownPhoneNumber = null;
            // The business row needs an own number, taken from the profile's phone number or, when
            // that is empty, its extension.
            if (profileData != null) {
                ownPhoneNumber = !TextUtils.isEmpty(profileData.getOwnPhoneNumber()) ?
                        profileData.getOwnPhoneNumber() : profileData.getExtension();
            }

            if (!TextUtils.isEmpty(ownPhoneNumber)) {
                items.add(new ListItem(context.getString(R.string.dual_persona_business_label), 0));
            }

            String mobileNumber = callSettings.getOwnPhoneNumber();

            // The personal row needs a stored own number, mobility, and a user name mapped from
            // that number; DualPersonaConfigTask looks up the same mapping again before using it.
            if (!TextUtils.isEmpty(mobileNumber) && callSettings.hasMobility()) {
                String mappedMobileNo = CallingModuleManager.getInstance().lookupUserName(mobileNumber);
                if (!TextUtils.isEmpty(mappedMobileNo)) {
                    items.add(new ListItem(context.getString(R.string.dual_persona_personal_label), 1));
                }
            }
            // The hidden-number row is added whenever dual persona is on and registered.
            items.add(new ListItem(appContext.getString(R.string.dual_persona_hidden_number), 2));
        }

        if (items.size() <= 0) {
            return;
        }

        final ItemAdapter adapter = new ItemAdapter(appContext, items);
        final ListView listView = new ListView(appContext);
        listView.setDivider(ContextCompat.getDrawable(appContext, R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(DynamicBrandingUtil.getBrandedColor(appContext, R.color.PrimaryBackground));
        listView.setAdapter(adapter);

        final ActionDialog.Builder builder = new ActionDialog.Builder(new ContextThemeWrapper(context, R.style.AppThemedAlertDialogTheme));
        builder.setCustomView(listView);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);

        final ActionDialog dlg = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // VoIP rows first pass the call option check; when showCallOptionsIfNeeded returns
            // false (called here with no callback), the menu closes and nothing is dialed. VoIP
            // choices then switch the request to type 8 with flags 1 for audio or 2 for video, and
            // reset the code to 0 so the identity update uses the business option.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListItem item = adapter.getItem(position);
                int optionType = item.getCode();

                if (optionType == 1000 || optionType == 1001) {
                    if (!CallOptionDialog.showCallOptionsIfNeeded(appContext, (BaseActivity) context, null)) {
                        dlg.dismiss();
                        return;
                    }
                }

                if (optionType == 1000) {
                    // Make Voip call
                    callRequest.callType = 8;
                    callRequest.flags = 1;
                    optionType = 0;
                } else if (optionType == 1001) {
                    // Make Voip call
                    callRequest.callType = 8;
                    callRequest.flags = 2;
                    optionType = 0;
                }

                // Types -1 and 4 can still be cut short here by the home-screen prompt.
                if (callRequest.callType == -1 || callRequest.callType == 4) {
                    if (showHomeScreenPrompt(context, callRequest)) {
                        dlg.dismiss();
                        return;
                    }
                }

                // Without a room, and when the dual persona state holds (checked here without the
                // VoIP network test), a voice/video menu follows; otherwise the identity update
                // and call start straight away.
                if (checkDualPersonaState(false) && TextUtils.isEmpty(callRequest.roomId)) {
                    showCallTypeMenu(context, callRequest, optionType);
                } else {
                    new DualPersonaConfigTask(context, callRequest, optionType).execute();
                }
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Shows the shared waiting dialog; the back button cancels it but touch outside does not, and
     * nothing happens while one is already showing.
     */
    public void showWaitingDialog(Activity activity, String message) {
        this.showProgressDialog(activity, true, false, message);
    }

    /**
     * The search key from IrisUtils is preferred and the plain phone number is the fallback; when
     * neither is set, the number-not-available toast shows. The callType argument goes into the
     * request's flags through createCallRequest, while the type itself comes from CallSettings.
     */
    public void dialContact(Context context, ContactInfo contactInfo, int callType) {
        if (contactInfo == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        CallRequest callRequest = null;
        if (contactInfo != null) {
            if (!TextUtils.isEmpty(IrisUtils.getSearchKey(contactInfo))) {
                callRequest = createCallRequest(context, IrisUtils.getSearchKey(contactInfo), null, callType);
            } else if (!TextUtils.isEmpty(contactInfo.getPhoneNumber())) {
                callRequest = createCallRequest(context, contactInfo.getPhoneNumber(), null, callType);
            }
        }
        if (callRequest != null) {
            Analytics.getInstance().onDirectDial(null);
            stripSipPrefix(callRequest);
            dialCall(context, callRequest);
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Text is parsed by createRequestFromText, so "number,room,pin" becomes a conference request;
     * SIP prefixes are stripped before dialCall.
     */
    public void dialPhoneNumber(Context context, String number, int callType) {
        if (!TextUtils.isEmpty(number)) {
            CallRequest callRequest = createRequestFromText(context, number, callType);
            if (callRequest != null) {
                Analytics.getInstance().onDirectDial(null);
                stripSipPrefix(callRequest);
                dialCall(context, callRequest);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like dialPhoneNumber, but after the request is built its call type is replaced with
     * useCallType, overriding the outgoing option from CallSettings; callType still goes into
     * flags.
     */
    public void dialPhoneNumberWithType(Context context, String number, int callType, int useCallType) {
        if (!TextUtils.isEmpty(number)) {
            CallRequest callRequest = createRequestFromText(context, number, callType);
            if (callRequest != null) {
                Analytics.getInstance().onDirectDial(null);
                stripSipPrefix(callRequest);
                callRequest.callType = useCallType;
                dialCall(context, callRequest);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A stored contact is converted through ContactsManager and dialed as a ContactInfo.
     */
    public void dialDbContact(Context context, Contact2 dbContact, int callType) {
        if (dbContact != null) {
            dialContact(context, ContactsManager.getInstance().toContactInfo(dbContact), callType);
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dials a contact's meeting or conference. UCaaS mode asks HttpManager to call the room with a
     * listener from HomeScreenActivity, so that path needs that activity. When MeetMe is off
     * outside Ml mode, or the contact is null, it tries the selected room or legacy bridge for the
     * user's own contact, then the chat-room/vCard chain. Otherwise it uses the vCard conference
     * entry, then the contact's bridge id, then the user's own UVS data.
     */
    public void dialContactWithRouting(Context context, ContactInfo cI, int callType) {
        ContactInfo contact;
        CallRequest callRequest = null;

        if (IrisUtils.isUcaasMode()) {
            contact = ContactsManager.getInstance().resolveSelfContact(cI);
            Analytics.getInstance().onConferenceDial(null);
            IrisUtils.setAppearanceMode(context, "");
            HttpManager.getInstance().callRoom(contact,
                    ((HomeScreenActivity) context).createRoomCallListener(true, contact));
        } else if ((!RoomManager.getInstance().isMeetMeEnabled() && !IrisUtils.isMlMode()) || cI == null) {
            // When none of UVS rooms, Ml mode and other UC applies, callRequest stays null and
            // startDial below shows the toast.
            if (RoomManager.getInstance().isUvsRoomsVisible() || IrisUtils.isMlMode() || RoomManager.getInstance().isOtherUcEnabled()) {
                if (ContactsManager.getInstance().isOwnContact(cI)) {
                    CallLogEntry callLogEntry = CallingModuleManager.getInstance().getSelectedRoom();

                    if ((callLogEntry != null) && (callLogEntry.getBridge() != null)) {
                        String displayName = ContactsManager.getInstance().isOwnContact(cI) ? callLogEntry.getOwnConferenceId() : callLogEntry.getConferenceId();
                        callRequest = createCallRequestWithPin(context, callLogEntry.getBridge().getNumber(), displayName, callLogEntry.getSecurityPin(), callType);
                    }

                    // Checked after the selected room, so when both apply, the other-UC bridge
                    // info replaces the room request.
                    if (RoomManager.getInstance().isOtherUcEnabled() && RoomManager.getInstance().getBridgeInfo() != null) {
                        TokenRegistrar lastLegacyCall = RoomManager.getInstance().getBridgeInfo();
                        String displayName = lastLegacyCall.getConfId();
                        callRequest = createCallRequestWithPin(context, lastLegacyCall.getDial(), displayName, lastLegacyCall.getSecurityPin(), callType);
                    }
                }

                // Reached for all other contacts, and for own contacts without a usable room or
                // bridge.
                if (callRequest == null) {
                    IrisUtils.setAppearanceMode(context, "");
                    VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(cI != null ? cI.getContactId() : null);

                    // The chain below runs the room config request and bridge lookups on an IO
                    // thread and delivers its result or error on the main thread, where startDial
                    // can show dialogs and toasts. A chat id is needed to ask for the room config;
                    // without one, the error goes straight to the vCard fallback.
                    if (vCardBean != null) {
                        // Dial-in info of the chat room first; on failure the vCard conference info or the XSI bridge
                        Observable.just(cI)
                                .flatMap(cInfo -> {
                                    if (!TextUtils.isEmpty(vCardBean.getChat())) {
                                        return RoomManager.getInstance().requestRoomConfig(cInfo.getContactId(), vCardBean.getChat());
                                    }
                                    return Observable.error(new Exception("vcard chatid/info not availble"));
                                })
                                .flatMap(mucRoomConfigResponse ->
                                        buildConferenceCall(vCardBean, context, callType, mucRoomConfigResponse))
                                .onErrorResumeNext((Throwable throwable) ->
                                        buildCallFromVCardInfo(vCardBean, context, callType, cI, throwable))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(callRequest1 -> onDialSuccess(context, callRequest1),
                                        throwable -> onDialError(context, throwable));
                    } else {
                        startDial(context, null);
                    }
                    // Returns so that the synchronous startDial below does not also run; the chain
                    // finishes the dial later.
                    return;
                }
            }

            startDial(context, callRequest);
        } else {
            String targetNumber = null;
            String conferenceNumber = null;
            String conferenceID = null;
            // In this branch the contact is non-null, since a null contact takes the branch above.
            VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(cI.getContactId());

            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getConfCall())) {
                String[] confCallInfo = vCardBean.getConfCall().split(";");
                if (confCallInfo.length > 0) {
                    targetNumber = confCallInfo[0];
                    conferenceNumber = confCallInfo.length > 1 ? confCallInfo[1] : null;
                    conferenceID = confCallInfo.length > 2 ? confCallInfo[2] : null;
                }
                // An entry without a target number leaves the request null, so the bridge lookup
                // below is tried.
                if (!TextUtils.isEmpty(targetNumber)) {
                    callRequest = createCallRequestWithPin(context, targetNumber, conferenceNumber, conferenceID, callType);
                }
            }

            if (callRequest == null) {
                String bridgeId = XsiSessionManager.getBridgeIdFor(cI.getUserId());
                // A stored bridge id for the user is dialed with the contact's conference id as
                // room.
                if (!TextUtils.isEmpty(bridgeId)) {
                    callRequest = createCallRequest(context, bridgeId, cI.getConferenceId(), callType);
                } else if (cI.getUserId().equalsIgnoreCase(ContactsManager.getInstance().getCurrentUser().getUserId())) {
                    v ownUvsData = CallingModuleManager.getInstance().getUvsInfo();
                    if (ownUvsData != null) {
                        String newBridgeId = XsiSessionManager.getBridgeIdFor(ownUvsData.a());
                        // A null bridge id makes equalsIgnoreCase throw; the catch logs it and
                        // leaves the request null, so startDial shows the toast.
                        try {
                            // A bridge id that differs from ownUvsData.a() is dialed; when they
                            // are equal, ownUvsData.b() is dialed if it is not empty. In both
                            // cases ownUvsData.a() is the room.
                            if (!newBridgeId.equalsIgnoreCase(ownUvsData.a())) {
                                callRequest = createCallRequest(context,
                                        XsiSessionManager.getBridgeIdFor(ownUvsData.a()),
                                        ownUvsData.a(), callType);
                            } else if (!TextUtils.isEmpty(ownUvsData.b())) {
                                callRequest = createCallRequest(context,
                                        ownUvsData.b(),
                                        ownUvsData.a(), callType);
                            }
                        } catch (Exception e) {
                            Logger2.exception(TAG, e.getMessage(), e);
                            Logger2.error(TAG, "Error in ownUvsData");
                        }
                    }
                }
            }

            startDial(context, callRequest);
        }
    }

    /**
     * Converts a stored contact, copies its UCaaS id in UCaaS mode, fills the conference details
     * through IrisUtils and dials through dialContactWithRouting; a null contact only shows the
     * toast.
     */
    public void dialEntryAndSave(Context ctx, Contact2 contact, int callType) {
        if (contact == null) {
            Toast.makeText(ctx, ctx.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        ContactInfo contactInfo = ContactsManager.getInstance().toContactInfo(contact);

        if (IrisUtils.isUcaasMode()) {
            contactInfo.setUcaasId(contact.getUcaasId());
        }

        IrisUtils.fillConferenceDetails(contactInfo);
        dialContactWithRouting(ctx, contactInfo, callType);
    }

    /**
     * Builds the request directly, so CallSettings' outgoing option and stripSipPrefix are not
     * applied: the type argument becomes the call type and callType becomes the flags. dialCall's
     * checks still run.
     */
    public void dialNumberDirect(Context context, String number, int callType, int type) {
        if (!TextUtils.isEmpty(number)) {
            Analytics.getInstance().onDirectDial(null);
            CallRequest callRequest = new CallRequest(number, null, null, type, callType);
            dialCall(context, callRequest);
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * VoIP is usable when VoIP over cellular is allowed in the preferences or a VoIP-capable
     * network is available.
     */
    public boolean canUseVoip() {
        return AppPreferences.isVoipOverCellularEnabled()
                || CallCapabilityManager.getInstance().isVoipNetworkAvailable(IrisUtils.getAppContext());
    }

    /**
     * Passes the contact id to isMobilityCallAllowed; a null contact is never dialable.
     */
    public boolean isDialableContact(ContactInfo contactInfo) {
        if (contactInfo == null || !isMobilityCallAllowed(contactInfo.getContactId())) {
            return false;
        }
        return true;
    }

    /**
     * True only when VoIP is available and enabled, the outgoing option is 3, mobile information
     * is enabled and RoomManager reports a conference call for the value; any failed condition
     * gives false.
     */
    public boolean isMobilityCallAllowed(String phoneNumber) {
        if (CallCapabilityManager.getInstance().isVoipAvailable(this.appContext)) {
            boolean checkMobilityEnabledAndCallType = CallingModuleManager.getInstance().isVoipEnabled() &&
                    CallSettings.getInstance().getOutgoingCallOption() == 3;
            if (checkMobilityEnabledAndCallType) {
                boolean checkMobileInformationEnabled = CallingModuleManager.getInstance().isMobileInformationEnabled();
                if (checkMobileInformationEnabled) {
                    return RoomManager.getInstance().hasConfCall(phoneNumber);
                }
            }
        }
        return false;
    }

    /**
     * The full check, including canUseVoip.
     */
    public boolean isDualPersonaEnabled() {
        return checkDualPersonaState(true);
    }

    /**
     * Dual persona applies when VoIP is available and enabled, the outgoing option is 3 and mobile
     * information is enabled; with shouldLoadVoipCheck, canUseVoip must also hold.
     * showDualPersonaDialog passes false, so a request can get the voice/video menu even without a
     * VoIP network.
     */
    public boolean checkDualPersonaState(boolean shouldLoadVoipCheck) {
        boolean result = false;
        boolean checkMobilityFeatureCapability = CallCapabilityManager.getInstance().isVoipAvailable(this.appContext);
        if (checkMobilityFeatureCapability) {
            result = CallingModuleManager.getInstance().isVoipEnabled() &&
                    CallSettings.getInstance().getOutgoingCallOption() == 3;
            if (shouldLoadVoipCheck) {
                result = result && CallingModuleManager.getInstance().isMobileInformationEnabled() && canUseVoip();
            } else {
                result = result && CallingModuleManager.getInstance().isMobileInformationEnabled();
            }
        }
        return result;
    }

    /**
     * Public name for dismissing the waiting dialog, used by CallTask and CallStateListener.
     */
    public void hideWaitDialog() {
        dismissProgressDialog();
    }

    // Text of the form "number,room[,pin]" becomes a conference request
    public CallRequest createRequestFromText(Context context, String phone, int callType) {
        // Text with a comma, unless it starts with "sip" in any case, is split at the first comma
        // into number and extras. A trailing "#" is removed from the extras, which then split at
        // their first comma into room and pin. "5551234,777,42#" gives room 777 and pin 42;
        // "5551234,777" gives no pin; "1,2,3,4" gives room 2 and pin "3,4". phone must not be
        // null.
        CallRequest callRequest;
        int index = phone.indexOf(',');
        if (index != -1 && !phone.toLowerCase().startsWith("sip")) {
            String extras = phone.substring(index + 1);
            if (extras.endsWith("#")) {
                extras = extras.substring(0, extras.length() - 1);
            }
            String number = phone.substring(0, index);
            String name, pin;
            index = extras.indexOf(',');
            if (index != -1) {
                name = extras.substring(0, index);
                pin = extras.substring(index + 1);
            } else {
                name = extras;
                pin = null;
            }
            callRequest = createCallRequestWithPin(context, number, name, pin, callType);
        } else {
            callRequest = createCallRequest(context, phone, null, callType);
        }
        return callRequest;
    }

    /**
     * Lets dialCall accept a type-2 repeat of the last dialed number. It applies only when the
     * deployment type starts with "mno" in any case and option 208 is enabled. If the config does
     * not enable the phone number it returns true; otherwise libphonenumber's isNumberMatch
     * compares the stored phone number with the option detail's number, and any exact, national or
     * short national match counts. Every other case returns false.
     */
    public boolean isPhoneNumberMatched() {
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            String deploymentType = configDetailsBean.getDeploymentType();
            if (deploymentType != null && deploymentType.toLowerCase().startsWith("mno")) {
                CallSettingsStore.Option dualPersonaOption = CallSettingsStore.getInstance().getOption(208);

                if (dualPersonaOption != null && dualPersonaOption.isEnabled()) {
                    String broadworksPhoneNumber = null;
                    boolean enablePhoneNumberEnabled = configDetailsBean.isPhoneNumberEnabled();
                    if (!enablePhoneNumberEnabled) {
                        return true;
                    } else {
                        broadworksPhoneNumber = PreferenceUtil.getPhoneNumber(null);
                    }
                    e_2 detail = (e_2) dualPersonaOption.getDetail();
                    if (detail != null && !TextUtils.isEmpty(broadworksPhoneNumber)) {
                        PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(broadworksPhoneNumber, detail.getPhoneNumber());
                        return !PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) &&
                                !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mutable description of one outgoing call. The same object passes through stripSipPrefix, the
     * dialogs, handleEmergency, CallTask and appendExtras, and each of them rewrites its fields in
     * place.
     */
    static public class CallRequest {
        /**
         * Number as the caller gave it; handleEmergency and the cellular dialog use it rather than
         * dialString.
         */
        private String rawNumber;
        /**
         * The string actually dialed; CallTask may replace it with a server number and append room
         * and pin.
         */
        private String dialString;
        /**
         * Separator-free form used as the number when onPostExecute places conference calls.
         */
        private String displayNumber;
        private boolean emergency;
        /**
         * CallTask handles 0, 1, 2, 3 and 8; dialCall also checks -1 and 4 for the home-screen
         * prompt.
         */
        private int callType;
        /**
         * 257 is 0x101. In onPostExecute bit 1 selects voice and bit 2 video, and dialCall sends
         * requests with 0x1000 to the dual persona dialog.
         */
        private int flags = 257;
        /**
         * Conference room, appended to the dial string or passed with conference calls; a
         * non-empty value keeps showDualPersonaDialog from opening the voice/video menu.
         */
        private String roomId;
        private String securityPin;

        /**
         * For input IrisUtils.isNumeric accepts, separators and dashes are stripped; if accepted,
         * "555-1234" becomes "5551234" as both dial string and display number. Other input is kept
         * as given. The request is marked emergency when a call controller exists and its
         * configuration lists the dial string as an emergency number. Empty input leaves
         * dialString and displayNumber null and the request non-emergency.
         */
        public CallRequest(String number) {
            rawNumber = number;

            if (!TextUtils.isEmpty(number)) {
                if (IrisUtils.isNumeric(number)) {

                    displayNumber = PhoneNumberUtils.stripSeparators(number);
                    dialString = displayNumber = displayNumber.replaceAll("-", "");

                } else {
                    dialString = number;
                    displayNumber = number;
                }

                CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();

                if (controller != null && controller.getUCConfiguration().isEmergencyNumber(dialString)) {
                    emergency = true;
                }
            }
        }

        /**
         * Adds the room; the longer constructors chain through here.
         */
        public CallRequest(String dest, String name) {
            this(dest);

            roomId = name;
        }

        public CallRequest(String dest, String name, int callType) {
            this(dest, name);

            this.callType = callType;
        }

        public CallRequest(String dest, String name, String pin, int callType) {
            this(dest, name, callType);

            this.securityPin = pin;
        }

        public CallRequest(String dest, String name, String pin, int callType, int flags) {
            this(dest, name, pin, callType);

            // Without the 0x1000 bit, 0x100 is always added
            if ((flags & 0x1000) != 0x1000) {
                // A flags value of 1 becomes 0x101 (257) and 2 becomes 0x102 (258). A value
                // carrying 0x1000 is kept exactly as given, and dialCall routes it to the dual
                // persona dialog when dual persona or VoIP calls are in use.
                flags |= 0x100;
            }

            this.flags = flags;
        }

        /**
         * Handles an emergency request that is not already type 3. False lets CallTask carry on;
         * true means the call was handed to the pre-filled native dialer or the emergency alert
         * activity. Options are tried in order: emergency over VoIP, controller emergency calling,
         * emergency VoIP call allowed, native-dialer behaviour, then the alert. Non-emergency or
         * type-3 requests return false at once.
         */
        public boolean handleEmergency(Activity activity) {
            CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();
            if (callType != 3 && emergency) {
                if (controller.getUCConfiguration().isEmergencyOverVoipEnabled()) {
                    callType = 3;

                    // The dial string is rebuilt from the raw number, so earlier changes to it are
                    // dropped; raw "5551234" with room "77" gives "5551234;77#".
                    if (!TextUtils.isEmpty(roomId)) {
                        dialString = rawNumber + ";" + roomId + "#";
                    } else {
                        dialString = rawNumber;
                    }

                    return false;
                } else if (controller.canCallEmergencyNumbers()) {
                    Call911Manager.prepopulateNativeDialer(activity, rawNumber);
                } else if (controller.getUCConfiguration().allowsEmergencyVoipCall()) {
                    // Unlike the first VoIP case, the dial string is left as it is.
                    callType = 3;
                    return false;
                } else if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyDialBehavior())) {
                    Call911Manager.prepopulateNativeDialer(activity, rawNumber);
                } else {
                    Intent intent = new Intent(activity, DialogActivity.class);
                    intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                    intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");

                    activity.startActivity(intent);
                }

                return true;
            }
            return false;
        }

        /**
         * Asks CallingModuleManager to build room info for the dial string, room and pin; true
         * when its type is UVS or Other in any case, false when no info comes back.
         */
        public boolean isUvsOrOther() {
            ConferenceData callLogInfo = CallingModuleManager.getInstance().buildRoomInfo(
                    dialString, roomId, securityPin, null);
            return callLogInfo != null
                    && ("UVS".equalsIgnoreCase(callLogInfo.getType()) ||
                    "Other".equalsIgnoreCase(callLogInfo.getType()));
        }

        /**
         * Appends room and pin to the dial string with the given separator, ending with "#" when
         * anything was added, except when the only addition is a room that already ends in "#".
         * With ";": "5551234", room "77", pin "42" gives "5551234;77;42#"; room "77#" alone gives
         * "5551234;77#"; neither room nor pin leaves the string unchanged.
         */
        public void appendExtras(String separator) {
            StringBuilder builder = new StringBuilder();
            builder.append(dialString);

            boolean separatorAppended = false;
            if (!TextUtils.isEmpty(roomId)) {
                builder.append(separator);
                builder.append(roomId);
                if (!roomId.endsWith("#")) {
                    separatorAppended = true;
                }
            }

            if (!TextUtils.isEmpty(securityPin)) {
                builder.append(separator);
                builder.append(securityPin);
                separatorAppended = true;
            }

            if (separatorAppended) {
                builder.append("#");
            }
            dialString = builder.toString();
        }
    }

    /**
     * Runs one request. onPreExecute shows the waiting dialog, doInBackground settles the dial
     * string (through the XSI request manager for types 0 and 1), and onPostExecute hides the
     * dialog and places the call. It reads the manager's context field, so the Context stored by
     * the latest dialCall is used.
     */
    class CallTask extends AsyncTask<CallRequest, Void, Integer> {
        /**
         * Filled by the background step and read in onPostExecute; a non-zero code marks the run
         * as failed.
         */
        public String errorMessage = null;
        public int errorCode = 0;

        CallRequest request = null;
        /**
         * ok places the call; prompt means handleEmergency handed the call elsewhere and nothing
         * more happens; error posts a notification.
         */
        int resultOk = 1;
        int resultPrompt = 2;
        int resultError = 3;

        /**
         * Emergency requests only go through handleEmergency. Otherwise type 1 asks the server for
         * a callback (conference or plain, by room) and leaves the dial string as it is. Type 0
         * replaces the dial string with the server's call-through number for the user's own
         * number, then appends room and pin. Types 3, 8 and 2 only append room and pin; other
         * types count as success but place nothing.
         */
        @Override
        protected Integer doInBackground(CallRequest... params) {
            int result = 0;
            request = params[0];

            if (request.emergency) {
                result = request.handleEmergency((Activity) context) ? resultPrompt : resultOk;
            } else {
                try {
                    Logger2.info(TAG, "Initiating the call with arguments::[type:" + request.callType + "],[number:" + request.dialString + "],[roomId:" + request.roomId + "]");
                    if (request.callType == 1) {
                        if (!TextUtils.isEmpty(request.roomId))
                            XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getServerConfig()).makeConferenceCallBack(request.dialString, request.roomId, request.securityPin, request.isUvsOrOther());
                        else
                            XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getServerConfig()).makeCallBack(request.dialString);
                    } else if (request.callType == 0) {
                        String myNumber = toDialableNumber(PreferenceUtil.getPhoneNumber(""));
                        if (!TextUtils.isEmpty(request.roomId))
                            request.dialString = XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getServerConfig()).queryDirectory(myNumber, request.dialString, request.roomId, request.securityPin, request.isUvsOrOther());
                        else
                            request.dialString = XsiSessionManager.getInstance().createRequestManager(HttpManager.getInstance().getServerConfig()).getCallThroughNumber(myNumber, request.dialString);

                        // Room and pin are separated with the conference pause string here and for
                        // type 2, but with ";" for types 3 and 8.
                        request.appendExtras(IrisUtils.getConferencePauseString());
                    } else if (request.callType == 3 || request.callType == 8) {
                        request.appendExtras(";");
                    } else if (request.callType == 2) {
                        request.appendExtras(IrisUtils.getConferencePauseString());
                    }
                } catch (InvalidResponseException e) {
                    // Takes code and message from the exception's error details; a detail code of
                    // 0 would count as success below.
                    y errorInfo = e.getErrorDetails();
                    errorMessage = errorInfo.b();
                    errorCode = errorInfo.a();

                } catch (CancelledException e) {
                    errorMessage = e.getMessage();
                    // Cancelled and not-ready both use -2, which onPostExecute records as a
                    // notification and then stops on.
                    errorCode = -2;

                } catch (NotReadyException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;

                } catch (EmptyResponseException e) {
                    errorMessage = e.getMessage();
                    errorCode = -1;

                } catch (SearchError e) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }

                // Any caught failure sets a non-zero code, which turns the result into an error.
                if (errorCode != 0) {
                    result = resultError;
                } else {
                    result = resultOk;
                }
            }

            return result;
        }

        /**
         * Runs on the main thread and hides the dialog first in every case. An error adds a
         * notification stamped with the current time. The ok result places the call by type,
         * testing flag bit 1 (voice) before bit 2 (video), so 0x103 gives voice. The default 257
         * gives voice and 258 gives video.
         */
        @Override
        protected void onPostExecute(Integer result) {

            hideWaitDialog();

            Logger2.info(TAG, "Initiating Call Results +" + result + "\t Error code" + errorCode + "\t Error Message " + errorMessage);

            if (result == resultError) {
                SyncNotification notification = new SyncNotification(
                        errorCode, errorMessage, System.currentTimeMillis());

                SystemNotificationManager.getInstance().addNotification(notification);

                // -2 returns here; other errors reach the end without a call as well.
                if (errorCode == -2) {
                    return;
                }
            } else if (result == resultOk) {
                if (request.callType == 8) {

                    // With a room, the conference call uses displayNumber, room and pin; without
                    // one, the dial string alone is called.
                    if (!TextUtils.isEmpty(request.roomId)) {
                        if ((request.flags & 1) == 1) {
                            CallingModuleManager.getInstance().placeVoipConferenceGuarded(request.displayNumber, request.roomId, request.securityPin);
                        } else if ((request.flags & 2) == 2) {
                            CallingModuleManager.getInstance().placeVideoConferenceGuarded(request.displayNumber, request.roomId, request.securityPin);
                        }
                    } else {
                        if ((request.flags & 1) == 1) {
                            CallingModuleManager.getInstance().placeVoipCallGuarded(request.dialString);
                        } else if ((request.flags & 2) == 2) {
                            CallingModuleManager.getInstance().placeVideoCallGuarded(request.dialString);
                        }
                    }
                } else if (request.callType == 1) {
                    // Type 1: the server calls the user back, so a waiting dialog shows until the
                    // phone rings, the activity's handler hides it after 25 seconds, or the user
                    // cancels it.
                    StringBuilder builder = new StringBuilder();
                    builder.append(appContext.getString(R.string.waiting_callback));
                    Activity curActivity = (Activity) context;
                    // The timed hide is scheduled only for BaseActivity screens, and it skips
                    // activities that are finishing.
                    if (curActivity instanceof BaseActivity) {
                        ((BaseActivity) curActivity).postDelayedOnHandler(new Runnable(){
                            @Override
                            public void run()
                            {
                                if(curActivity != null && !curActivity.isFinishing()) {
                                    hideWaitDialog();
                                }
                            }
                        }, 25000L);
                    }

                    builder.append('\n').append(appContext.getString(R.string.callback_on_primarynumber));

                    showWaitingDialog(curActivity, builder.toString());
                    // Listening lets the ringing of the incoming callback hide the waiting dialog
                    // through CallStateListener.
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else if (request.callType == 0) {
                    // Type 0: when the call-through number matches a known contact, the dialed
                    // contact is synced, then the native dialer calls that number.
                    if (request.dialString != null) {
                        ContactFinder.Match match = ContactFinder.getInstance().findMatch(request.dialString);
                        if (match != null) {
                            ContactSyncHelper.syncDialedContact(XsiSessionManager.getInstance(), match.getId(), request.dialString, match.getName());
                        }
                    }
                    dialNumber(context, request.dialString);
                } else if (request.callType == 2) {
                    dialNumber(context, request.dialString);
                } else if (request.callType == 3) {
                    CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();
                    // An emergency request is not placed over VoIP when SIP is not connected and
                    // emergency over VoIP is configured; the user is offered the native dialer
                    // pre-filled with the dial string instead.
                    if (request.emergency && !controller.isSipConnected() && controller.getUCConfiguration().isEmergencyOverVoipEnabled()) {
                        CallOptionDialog.showEmergencyVoipOnly(context, (BaseActivity) context,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Call911Manager.prepopulateNativeDialer((Activity) context,
                                                request.dialString);
                                    }
                                });
                        return;
                    }

                    if (!TextUtils.isEmpty(request.roomId)) {

                        if ((request.flags & 1) == 1) {
                            CallingModuleManager.getInstance().placeConferenceCallGuarded(request.displayNumber, request.roomId, request.securityPin);
                        } else if ((request.flags & 2) == 2) {
                            CallingModuleManager.getInstance().placeVideoConferenceGuarded(request.displayNumber, request.roomId, request.securityPin);
                        }
                    } else {
                        if ((request.flags & 1) == 1) {
                            CallingModuleManager.getInstance().placeVoiceCallGuarded(request.dialString);
                        } else if ((request.flags & 2) == 2) {
                            CallingModuleManager.getInstance().placeVideoCallGuarded(request.dialString);
                        }
                    }
                }
            }
        }

        /**
         * Clears the error state of an earlier run before showing the wait dialog; context must be
         * an Activity for the cast.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = 0;
            showWaitingDialog((Activity) context, appContext.getString(R.string.pleasewait));
        }
    }

    /**
     * Sets the calling identity for a row code from showDualPersonaDialog (0 business, 1 personal,
     * 2 hidden number) before a call. The background step returns an error message, or null on
     * success. onPostExecute then shows the message or starts CallTask for the request, and always
     * asks CallingModuleManager to fetch the dual persona option again.
     */
    class DualPersonaConfigTask extends AsyncTask<Boolean, Boolean, String> {
        private CallRequest request;
        private int optionType;
        private Context context;

        public DualPersonaConfigTask(Context c, CallRequest r, int option) {
            request = r;
            optionType = option;
            context = c;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Without an XSI request manager it returns an error message at once. Options 0 and 1 set
         * the mobility identity from the user name mapped to the own phone number, passing true
         * only for 1; with no mapping, option 1 fails with a message while option 0 carries on.
         * Both then send service update 206 with the same arguments, while option 2 sends 206 with
         * its first argument true. Other codes change nothing and return null.
         */
        @Override
        protected String doInBackground(Boolean... params) {

            String message = null;
            try {

                XsiService xsiRequestManager = CallController.getInstance()
                        .getXsiRequestManager();

                if (xsiRequestManager == null) {
                    Logger2.debug(TAG, "xsiRequestManager is null");
                    return context.getResources().getString(R.string.unable_to_process);
                }

                if (optionType == 0 || optionType == 1) {

                    String mappedMobileNumber = CallingModuleManager.getInstance().lookupUserName(
                            CallSettings.getInstance().getOwnPhoneNumber());

                    if (!TextUtils.isEmpty(mappedMobileNumber)) {
                        xsiRequestManager.setMobilityIdentity(mappedMobileNumber, optionType == 1);
                    } else if (optionType == 1) {
                        return context.getResources().getString(R.string.incorrect_my_telephone_number);
                    }

                    xsiRequestManager.updateService(206, new i_2(false, null, false, -1));
                    Logger2.debug(TAG, "Enable MobilityCallingId");

                } else if (optionType == 2) {

                    xsiRequestManager.updateService(206, new i_2(true, null, false, -1));

                    Logger2.debug(TAG, "Enable CallingBlockingId");
                }
            } catch (SearchError e) {
                // The message is chosen in order: the exception's message, then a
                // ServerException's server message, then the generic network error text.
                Logger2.error(TAG, "Error while trying to configure dual persona call options.");

                if (!TextUtils.isEmpty(e.getMessage())) {
                    message = e.getMessage();
                } else {
                    if (e instanceof ServerException) {
                        ServerException ex = (ServerException) e;
                        if (!TextUtils.isEmpty(ex.getServerMessage())) {
                            message = ex.getServerMessage();
                        } else {
                            message = context.getResources().getString(R.string.networkerror);
                        }
                    } else {
                        message = context.getResources().getString(R.string.networkerror);
                    }
                }
            }
            return message;
        }

        /**
         * An error message blocks the call and shows as a toast; a null request, as from
         * configureDualPersona, only refreshes the option.
         */
        @Override
        protected void onPostExecute(String errorMessage) {
            if (!TextUtils.isEmpty(errorMessage)) {
                Logger2.error(TAG, "error message :: " + errorMessage);
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            } else if (request != null) {
                // This CallTask reads the manager's context field, not the context held by this
                // task.
                new CallTask().execute(request);
            }
            CallingModuleManager.getInstance().fetchDualPersonaOption();
        }
    }

    /**
     * Follows the native or callback call started after registration. Ringing hides the waiting
     * dialog; off-hook is remembered, and the next idle after it unregisters the listener. An idle
     * state seen before any off-hook, such as the current state the platform reports right after
     * listen(), is ignored, so the listener stays registered for the real call.
     */
    class CallStateListener extends PhoneStateListener {
        /**
         * True between an off-hook state and the next idle; it is cleared before unregistering, so
         * a later registration starts fresh.
         */
        boolean offHook = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Logger2.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
                offHook = true;
            }
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Logger2.debug(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
                hideWaitDialog();
            }
            if (offHook && state == TelephonyManager.CALL_STATE_IDLE) {
                Logger2.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
                offHook = false;
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    }
}
