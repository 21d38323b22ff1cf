/*
 * Singleton that connects the app's screens to the calling module. It builds and configures the
 * call controller from a config XML, keeps the XSI request manager and the license flags in step
 * with stored preferences, and places voice, VoIP, video and conference calls after activity,
 * capability and permission checks. Every UI path (call screen, call bar, fragment refresh,
 * voicemail badge) goes through the weak activity reference that attachActivity stores, and calls
 * can only be placed after attachActivity has created the CallHelper. Caller numbers are resolved
 * to contacts by lookupContact, and background enterprise searches report back through the
 * ContactsCallback methods at the end, which fan the results out to pending listeners.
 * Initialization does real work only once initWithConfig has stored a non-empty config XML, and
 * release(true) drops the singleton so the next getInstance builds a fresh one.
 */
package app.call.callbacks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.actions.AutomaticUpgradeManager;
import app.actions.CallCapabilityManager;
import app.actions.ContactFinder;
import app.actions.ContactsManager;
import app.actions.DialManager;
import app.actions.PermissionManager;
import app.actions.RoomManager;
import app.actions.XsiSessionManager;
import app.call.callbacks.CallLookupQuery.ContactSearchRequest;
import app.call.callbacks.calldialog.CallDialogFragment;
import app.calls.prefs.AppPreferences;
import app.calls.prefs.CallPreferences;
import app.http.HttpManager;
import app.logging.Logger2;
import app.util.NumberUtils;
import app.xsi.Config;
import app.xsi.RequestListener;
import app.xsi.XsiService;
import app.xsi.calllog.AccountInfo;
import app.xsi.calllog.CallLogEntry;
import app.xsi.conference.ConferenceData;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;

import com.belrito.android.common.activity.DialogHelper;
import com.belrito.android.common.activity.dialog.ActiveCallFragment;
import com.belrito.android.common.activity.dialog.CallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.notification.NotificationCallback;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.BridgePhoneNumber;
import com.belrito.android.xsilibrary.core.ConferenceBridgeInfo;
import com.belrito.android.xsilibrary.core.h_2;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.d_2;
import com.belrito.android.xsilibrary.core.u;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.v;
import com.belrito.android.xsilibrary.core.l;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.swisscom.businesstelephony.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.util.ClientMode;
import app.util.ColorProvider;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestorePrefs;

/**
 * Connects the application and the calling module
 */

public class CallingModuleManager implements ContactsCallback {
	
	private static final String TAG = "CallingModuleManager";
	/**
	 * Created lazily by getInstance and cleared only by release(true); destroyInstance
	 * deinitializes it but leaves it in place.
	 */
	private static CallingModuleManager instance;
	/**
	 * Static, so it outlives a single instance until release(true) resets it; initializeController
	 * uses it to choose between the first full configure and a later configuration update.
	 */
	private static boolean initialized;

	/**
	 * Logs out SIP and XSI and ends calls through deinit without clearing the singleton, so a
	 * later getInstance returns the same, deinitialized object.
	 */
	public static void destroyInstance() {
		if (instance != null)
			instance.deinit();
	}

	/**
	 * Weak, so the long-lived singleton does not keep a finished activity alive; isActivityGone
	 * treats a null reference, a collected activity and a finishing one alike.
	 */
	private WeakReference<FragmentActivity> activityRef;
	/**
	 * Dialog helper bound to the attached activity; attachActivity stops the previous one before
	 * replacing it, and release removes it from the controller's active-call updates.
	 */
	private DialogHelper callActivityHelper;
	private CallFragment callUiHelperListener;
	private ICallController callController;
	private Context context;
	/**
	 * Created only in attachActivity; the private place* methods and callVoicemail dial through
	 * it, so no call can be placed before an activity is attached.
	 */
	private CallHelper callHelper;
	/**
	 * Unread count from the last voicemail response or notification; getVoicemailCount hides it
	 * while voicemail is disabled, and deinit resets it to 0.
	 */
	private int unreadVoicemailCount = 0;
	/**
	 * Epoch milliseconds of the last non-null voicemail response, 0 until the first one;
	 * refreshVoicemailIfStale measures staleness against it.
	 */
	private long lastVoicemailCheck;
	private ConfigDetailsBean configDetails;
	private EndCallListenerList endCallListeners;
	private CallDialogFragment callDialogFragment;
	/**
	 * Set through setCallActive; while true, callVoicemail refuses to dial and hasMatchingCall and
	 * hasConflictingCall look at the running calls.
	 */
	private boolean callScreenActive;
	/**
	 * When true, initWithConfig skips SIP setup, a waiting CallUiThread stops early and resumed
	 * activities do not reopen the native call UI; showChooser sets it.
	 */
	private boolean suppressCallUi = false;
	/**
	 * Config XML from initWithConfig; initialize does nothing while it is empty, and deinit clears
	 * it.
	 */
	private String configXml;
	private int missedCallCount = 0;
	private CallCallbacksImpl sipEnvironment;
	private UserProfileData userProfile;
	private XsiService xsiRequestManager;
	private List<d_2> userServices;
	private ArrayList<AccountInfo> conferenceRooms;
	private ActiveCallFragment contactHelper;
	/**
	 * Receivers waiting for an enterprise search; onResults and onSearchError notify a copy of
	 * this list and then clear it.
	 */
	private ArrayList<ContactsCallback> pendingListeners = new ArrayList<>();
	/**
	 * Numbers with an enterprise search in flight, so repeated lookups for the same number start
	 * only one search.
	 */
	private Map<String, Boolean> pendingLookups = new HashMap<>();
	private CallUiThread callUiThread;
	private AsyncTask<Void, Void, HashMap<String, String>> voicemailTask;
	/**
	 * Subscription of the latest voicemail-count request; refreshVoicemailIfStale disposes it
	 * before starting another.
	 */
	private io.reactivex.disposables.Disposable voicemailSubscription;
	private v uvsInfo;
	/**
	 * Meet-me room chosen by initWithConfig through findMeetMeRoom; audio and video availability,
	 * isMyRoomProvisioned and getConferenceInfo depend on it, and release clears it.
	 */
	private CallLogEntry selectedRoom;

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Uses the application context rather than an activity, because the instance lives as long as
	 * the process or until release(true).
	 */
	public static CallingModuleManager getInstance() {
		if (instance == null)
			instance = new CallingModuleManager(IrisUtils.getAppContext());

		return instance;
	}

	private CallingModuleManager(Context context) {
		Logger2.info(TAG, "Constructor Called");
		this.context = context;

		sipEnvironment = new CallCallbacksImpl(context);
		// CallingModule.init may return null; the controller then stays null and
		// initializeController tries to create it again later.
		callController = CallingModule.init(context, sipEnvironment);
		if (callController != null) {
			callController.setColorProvider(new ColorProvider());
			// configXml is still null at this point, so initialize logs and returns at once; the
			// real setup happens in initWithConfig.
			initialize(false, false);
		}
	}
	
	/**
	 * Fetches the user's services through the controller's XSI manager; any failure is only logged
	 * and leaves userServices null, so lookupUserName tries again on its next call.
	 */
	private void loadServiceList() {
		try {
			XsiService xsiRequestManager = CallController.getInstance().getXsiRequestManager();
			if (xsiRequestManager != null) {
				// get all the services for the user
				userServices = xsiRequestManager.getAvailableServices();
			}
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Initialize the interface with the Calling module.
	 */
	public void initWithConfig(String configXml, boolean doInit) {
		// SIP is connected only when call UI is not suppressed at the moment of this call.
		boolean doSipInit = !suppressCallUi;
		// Stored before initialize because initialize returns early on an empty configXml.
		this.configXml = configXml;
		
		Logger2.info(TAG, "XSI-Call-In-Progress" + doSipInit);

		this.initialize(doInit, doSipInit);
		
		CallPreferences ucConfig = CallController.getInstance().getUCConfiguration();

		// Rooms and UVS info have to be loaded before findMeetMeRoom, which searches
		// conferenceRooms.
		loadConferenceRooms();

		// picks the selected room from the config
		if (RoomManager.getInstance().isMeetMeEnabled()) {
			// Passes the configured room name and room pin in that order; a null result leaves no
			// selected room, which turns audio and video calls off in meet-me mode.
			selectedRoom = findMeetMeRoom(ucConfig.getRoomName(), ucConfig.getRoomPin());
		}
		RoomManager.getInstance().fetchMyRoomBridgeInfo();
	}
	
	/**
	 * Picks the enabled room whose id equals roomId, otherwise the first enabled room, and
	 * resolves it through XsiSessionManager. Example: rooms [A id "7" disabled, B id "8" enabled]
	 * with roomId "7" skip A and resolve B. Returns null without rooms, without any enabled room,
	 * or when resolution throws SearchError.
	 */
	private CallLogEntry findMeetMeRoom(String showOption, String roomId) {
		if (conferenceRooms != null) {
			AccountInfo prefAdminHttpAcc = null;

			// see if the configured room exists in the conference rooms fetched
			// through XSI
			for (AccountInfo acctInfo : conferenceRooms) {
				if (roomId != null && roomId.equals(acctInfo.getId())) {
					if (acctInfo.isEnabled()) {
						prefAdminHttpAcc = acctInfo;
						break;
					}
				}
			}

			// if no configured room found, take the first enabled room
			if (prefAdminHttpAcc == null) {
				for (AccountInfo acctInfo : conferenceRooms) {
					if (acctInfo.isEnabled()) {
						prefAdminHttpAcc = acctInfo;
						break;
					}
				}

				// no enabled room, no room to select
				if (prefAdminHttpAcc == null) {
					return null;
				}
			}

			try {
				return XsiSessionManager.getInstance().resolveBridge(prefAdminHttpAcc, showOption);
			} catch (SearchError e) {
				Logger2.error(TAG, "Error while resolving the meet-me bridge", e);
			}
		}

		return null;
	}

	/**
	 * Classifies showOption against the UVS info first, then against every room's number and
	 * alternate number, and fills ConferenceData as type "UVS" with an owner, "Meet-me" with the
	 * pin, or "Other". An empty showOption returns a ConferenceData with nothing set. getCallType
	 * applies the same order, so a number matching both UVS and a room counts as UVS.
	 */
	public ConferenceData buildRoomInfo(String showOption, String displayName, String invitationNumber, String callOwner) {
		ConferenceData confData = new ConferenceData();

		if (!TextUtils.isEmpty(showOption)) {

			boolean createConfCall = false;

			if (uvsInfo != null &&
					( NumberUtils.isSameNumber(showOption, uvsInfo.b()) ||
							NumberUtils.isSameNumber(showOption, uvsInfo.c()))) {
				confData.setNumber(showOption);
				confData.setType("UVS");

				// Without an explicit call owner, uvsInfo.a() becomes the owner id.
				if (TextUtils.isEmpty(callOwner)) {
					String bridgeId = uvsInfo.a();
					confData.setOwnerId(bridgeId);
				} else {
					confData.setOwnerId(callOwner);
				}

				confData.setDisplayName(displayName);

				return confData;

			} else if (conferenceRooms != null && !conferenceRooms.isEmpty()) {
				// validate the dialed number with my room numbers from XSI
				for (AccountInfo accountInfo : conferenceRooms) {

					if (accountInfo != null && (NumberUtils.isSameNumber(showOption, accountInfo.getNumber()) ||
							NumberUtils.isSameNumber(showOption, accountInfo.getAltNumber()))) {

						createConfCall = true;
						confData.setNumber(showOption);
						confData.setType("Meet-me");
						confData.setDisplayName(displayName);

						// meet me needs the pin value
						if (!TextUtils.isEmpty(invitationNumber)) {
							confData.setPin(invitationNumber);
						}

						break;
					}

				}
			}

			// Reached when no room number matched, or when the room list was empty or null.
			if (!createConfCall) {
				confData.setNumber(showOption);
				confData.setType("Other");
				confData.setOwnerId(callOwner);
				confData.setDisplayName(displayName);
			}
		}

		return confData;
	}

	/**
	 * Looks up the number in the native address book.
	 *
	 * @param number
	 * @return
	 */
	private ContactInfo findNativeContact(String number) {
		ContactInfo contactInfo = null;

		ContactFinder.Result nativeContact = ContactFinder.getInstance().findContact(number);

		// A native result without an id counts as no match, so the method returns null.
		if (nativeContact != null && nativeContact.getId() != null) {
			Logger2.info(TAG, "Finding contact from native");
			contactInfo = new ContactInfo();
			contactInfo.setNumber(number);
			// the id of the contact in the native phonebook is stored as full name
			contactInfo.setFullName("" + nativeContact.getId());
			contactInfo.setEmail(nativeContact.getEmail());
			contactInfo.setOrganization(nativeContact.getOrganization());
			contactInfo.setSource(2);
		}

		return contactInfo;
	}

	/**
	 * Try to find the caller id/display name from current calls queue using the
	 * original number to compare with.
	 *
	 * @param originalNumber
	 * @return
	 */
	private String findCallDisplayName(String originalNumber, boolean forHuntGroup) {
		if (!TextUtils.isEmpty(originalNumber)) {
			// The controller's call list is copied into a new ArrayList so the loop works on a
			// snapshot.
			ArrayList<Call> activeCalls = null;
			if (getCallController() != null)
				activeCalls = new ArrayList<Call>(getCallController().getAllCalls());

			if (getCallController() != null && activeCalls != null && activeCalls.size() > 0) {
				// Only the first active call whose display number equals originalNumber, ignoring
				// case, decides the answer; a name is returned only for an incoming call with a
				// non-empty display name.
				for (Call call : activeCalls) {
					if (call != null && originalNumber.equalsIgnoreCase(call.getDisplayNumber())) {
						// Hunt-group lookups accept only redirected calls; a match without a
						// redirecting number ends the search with null.
						if (forHuntGroup && TextUtils.isEmpty(call.getRedirectingNumber())) {
							return null;
						}

						if (!call.isOutgoing() && !TextUtils.isEmpty(call.getDisplayName())) {
							return call.getDisplayName();
						}

						// only the first matching call is considered
						return null;
					}
				}
			}
		}

		return null;
	}

	/*
	 * Builds the dial string of a conference: number;pin#;extension#
	 */
	private String buildConferenceNumber(ConferenceData conferenceData) {
		// Example: number "bridge", pin "1234" and extension "55" give "bridge;1234#;55#", while a
		// pin already ending in "#" gets no second one. Numbers that IrisUtils.isNumeric accepts
		// lose their separators through PhoneNumberUtils.stripSeparators; other numbers are kept
		// as given.
		StringBuilder number = new StringBuilder();

		if (IrisUtils.isNumeric(conferenceData.getNumber())) {
			number.append(PhoneNumberUtils.stripSeparators(conferenceData.getNumber()));
		} else {
			number.append(conferenceData.getNumber());

		}

		if (!TextUtils.isEmpty(conferenceData.getPin())) {
			number.append(";").append(conferenceData.getPin());

			if (Character.isDigit(number.charAt(number.length() - 1)))
				number.append("#");
		}

		// An extension without a pin follows the number directly, e.g. "bridge;55#".
		if (!TextUtils.isEmpty(conferenceData.getExtension())) {
			number.append(";").append(conferenceData.getExtension());

			if (Character.isDigit(number.charAt(number.length() - 1)))
				number.append("#");
		}

		return number.toString();
	}

	/**
	 * @param item
	 */
	private void placeVoiceCall(String item) {
		// No checks here: the guarded public variant has already tested the activity, the
		// permission to call and the audio permission.
		callHelper.makeVoiceCall(item);
	}

	/**
	 * check calling-allowed check done in calling screen
	 * 
	 * @param item
	 */
	public void placeVoiceCallGuarded(final String item) {
		// Checks run in order: an attached activity, CallCapabilityManager's permission to call,
		// then the record-audio permission, whose callback places the call; if a check fails
		// nothing is dialed and this method reports nothing.
		if (!isActivityGone() && /* Not in process of calling or no running calls */
				CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			PermissionManager.checkRecordAudioPermission(activityRef.get(), () -> placeVoiceCall(item));
		}
	}

	private void startVoiceConference(String room, String pin, String bridgeId) {
		// The call-callback environment turns room, pin and bridge id into ConferenceData; its
		// dial number is used as-is when the room is numeric.
		ConferenceData conferenceData = sipEnvironment.getConferenceData(room, pin, bridgeId);
		String number = conferenceData.getDialNumber();// purely dialing number

		// A non-numeric room is dialed as the composed "number;pin#;extension#" string built from
		// the ConferenceData.
		if (!IrisUtils.isNumeric(room)) {
			number = buildConferenceNumber(conferenceData);
		}

		// hasConflictingCall already shows the cannot-call toast, so returning is all that is left
		// to do here.
		boolean activeCall = hasConflictingCall(number);
		if (activeCall) {
			Logger2.info(TAG, "already exist in room");
			return;
		}

		callHelper.makeVoiceCall(number, conferenceData);
	}

	/**
	 * check calling-allowed check done in calling screen
	 */
	public void placeConferenceCallGuarded(final String room, final String pin, final String bridgeId) {
		if (!isActivityGone() && CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			PermissionManager.checkRecordAudioPermission(activityRef.get(), () -> startVoiceConference(room, pin, bridgeId));
		}
	}

	/**
	 * @param item
	 */
	private void placeVoipCall(String item) {
		callHelper.makeVoIPCall(item);
	}

	/**
	 * @param item
	 */
	public void placeVoipCallGuarded(final String item) {
		if (!isActivityGone() && CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			PermissionManager.checkRecordAudioPermission(activityRef.get(), () -> placeVoipCall(item));
		}
	}

	/**
	 * Unlike the voice and video conference paths, this one neither composes the dial string nor
	 * checks for a call to the same number.
	 */
	private void placeVoipConference(String room, String pin, String bridgeId) {
		ConferenceData conferenceData = sipEnvironment.getConferenceData(room, pin, bridgeId);
		String number = conferenceData.getDialNumber();
		callHelper.makeVoIPCall(number, conferenceData);
	}

	public void placeVoipConferenceGuarded(final String room, final String pin, final String bridgeId) {
		if (!isActivityGone() && CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			PermissionManager.checkRecordAudioPermission(activityRef.get(), () -> placeVoipConference(room, pin, bridgeId));
		}
	}

	/**
	 * this method effectively checks if the number to be dialed is same as
	 * current number
	 * 
	 * @param number
	 * @return
	 */
	public boolean hasMatchingCall(String number) {

		// Only checks while the call screen is active; each call is compared by its original
		// dialed number, else its display number, using libphonenumber, where exact,
		// national-significant and short national-significant matches all count. A match shows the
		// cannot-call toast and returns true.
		if (!TextUtils.isEmpty(number)) {
			if (isCallActive() && getCallController() != null) {
				ArrayList<Call> activeCalls = getCallController().getAllCalls();

				if (activeCalls != null && activeCalls.size() > 0) {

					for (Call call : activeCalls) {
						String currentNumber = "";
						if (!TextUtils.isEmpty(call.getOriginalDialedNumber()))
							currentNumber = call.getOriginalDialedNumber();
						else if (!TextUtils.isEmpty(call.getDisplayNumber()))
							currentNumber = call.getDisplayNumber();

						// Comparing through libphonenumber lets numbers that differ only in
						// formatting, such as spaces, still count as the same.
						PhoneNumberUtil.MatchType numberMatch = PhoneNumberUtil.getInstance().isNumberMatch(number, currentNumber);
						boolean equal = PhoneNumberUtil.MatchType.EXACT_MATCH.equals(numberMatch)
								|| PhoneNumberUtil.MatchType.NSN_MATCH.equals(numberMatch)
								|| PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.equals(numberMatch);

						if (equal) {
							Toast.makeText(IrisUtils.getAppContext(),
									IrisUtils.getAppContext().getString(R.string.cannot_call), Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * this method effectively checks if the number to be dialed is same as
	 * current number
	 * 
	 * @param number
	 * @return
	 */
	private boolean hasConflictingCall(String number) {

		// Same walk as hasMatchingCall but with a plain case-insensitive string comparison, so
		// "1001" and "10 01" do not conflict here.
		if (!TextUtils.isEmpty(number)) {
			if (isCallActive() && getCallController() != null) {
				ArrayList<Call> activeCalls = getCallController().getAllCalls();

				if (activeCalls != null && activeCalls.size() > 0) {

					for (Call call : activeCalls) {
						String currentNumber = "";
						if (!TextUtils.isEmpty(call.getOriginalDialedNumber()))
							currentNumber = call.getOriginalDialedNumber();
						else if (!TextUtils.isEmpty(call.getDisplayNumber()))
							currentNumber = call.getDisplayNumber();

						if (number.equalsIgnoreCase(currentNumber)) {
							Toast.makeText(IrisUtils.getAppContext(),
									IrisUtils.getAppContext().getString(R.string.cannot_call), Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param item
	 */
	private void placeUrlSchemeCall(String item) {
		// Audio deep links from placeCallFromDeepLink end here, after the record-audio permission
		// check.
		callHelper.makeUrlSchemeCall(item, 3);
	}

	/**
	 * @param item
	 */
	private void placeUrlSchemeCallAlt(String item) {
		// Video deep links from placeCallFromDeepLink end here, after the audio and camera
		// permission check.
		callHelper.makeUrlSchemeCall(item, 5);
	}

	/**
	 * @param item
	 */
	private void placeVideoCall(String item) {
		callHelper.makeVideoCall(item);
	}

	/**
	 * @param item
	 */
	public void placeVideoCallGuarded(final String item) {
		if (!isActivityGone() && /* Not in process of calling or no running calls */
				CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			// Video needs both audio and camera permissions before the callback places the call.
			PermissionManager.checkAudioAndCameraPermissions(activityRef.get(), () -> placeVideoCall(item));
		}
	}

	/**
	 * @param room
	 * @param pin
	 * @param bridgeId
	 */
	private void placeVideoConference(String room, String pin, String bridgeId) {
		ConferenceData confData = sipEnvironment.getConferenceData(room, pin, bridgeId);
		String number = confData.getDialNumber();
		if (!IrisUtils.isNumeric(room))
			number = buildConferenceNumber(confData);

		boolean activeCall = hasConflictingCall(number);
		if (activeCall) {
			Logger2.info(TAG, "already exist in room");
			return;
		}
		callHelper.makeVideoCall(number, confData);
	}

	/**
	 * check calling-allowed check done in calling screen
	 * 
	 * @param room
	 * @param pin
	 * @param bridgeId
	 */
	public void placeVideoConferenceGuarded(final String room, final String pin, final String bridgeId) {
		if (!isActivityGone() && CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			PermissionManager.checkAudioAndCameraPermissions(activityRef.get(), () -> placeVideoConference(room, pin, bridgeId));
		}
	}

	/**
	 * Runs on the thread started by deinit; a SearchError from the logout request is logged and
	 * otherwise ignored.
	 */
	private void logoutSip(XsiService xsiService) {
		try {
			Logger2.info(TAG, "Perform logoutSIP call JLogout");
			xsiService.sendLogoutRequest();
		} catch (SearchError e) {
			Logger2.error(TAG, "[looutSIP] Error while JLogout", e);
		}
	}

	/**
	 * This method should be called when the application is being closed. This
	 * disconnects SIP.
	 */
	private void deinit() {
		// SIP is logged out only in VoIP mode or with dial tone configured, and only if a SIP
		// connection manager exists.
		boolean isVoipEnabled = getInstance().isVoipEnabled();
		Logger2.info(TAG, "VoIP mode enabled: " + isVoipEnabled);

		if ((isVoipEnabled || CallController.getInstance().getUCConfiguration().isDialTone())
				&& CallController.getInstance().getSipConnectionManager() != null) {
			Logger2.info(TAG, "logoutSIP");
			CallController.getInstance().getSipConnectionManager().logout();

		}

		// The lambda captures this local reference because the field is set to null a few lines
		// below, possibly before the thread has run.
		XsiService xsiService = xsiRequestManager;
		if (xsiService != null) {
			new Thread(() -> logoutSip(xsiService)).start();
		}

		// deinitialize module components
		terminateAllCalls();
		// Calls are ended before the controller is deinitialized, since terminateAllCalls goes
		// through the controller.
		if (callController != null)
			callController.deinit();

		// reset global state variables
		configXml = null;
		xsiRequestManager = null;
		unreadVoicemailCount = 0;
		lastVoicemailCheck = 0L;
	}

	private void initialize(final boolean recreateXsi, boolean doSipInit) {
		// With no config XML there is nothing to configure.
		if (TextUtils.isEmpty(configXml)) {
			Logger2.info(TAG, "No Config xml");
			return;
		}

		boolean restoreSession = false;
		// A restore is needed when stored restore data exists but the session has no capabilities
		// yet; the stored settings then supply both the capabilities and the config.
		if (RestorePrefs.hasRestoreInfo() && XsiSessionManager.getInstance().getCapabilities() == null) {
			restoreSession = true;
		}

		Logger2.info(TAG, "CM Initialize restore the session " + restoreSession);

		if (restoreSession) {
			// The restore path finishes asynchronously: restoreCallSettings posts
			// initFromStoredConfig to the main looper.
			restoreCallSettings(doSipInit);

		} else {
			// configXml is non-empty here, so this passes recreateXsi as true.
			initializeController(!TextUtils.isEmpty(configXml), doSipInit, configXml);
		}
	}

	private void initializeController(boolean recreateXsi, boolean doSipInit, String xmlString) {
		// Recreates the controller if needed, decides the four license flags, then either performs
		// the first configure (registering notifications and setting the static initialized flag)
		// or updates the existing configuration, and finally connects SIP, refreshes the home
		// screen slider, defaults the UCaaS SIP address and starts XSI in the background.
		// recreateXsi matters only on the update path.
		if (callController == null) {
			Logger2.info(TAG, "call controller is null start init VOIP environment");
			sipEnvironment = new CallCallbacksImpl(context);
			callController = CallingModule.init(context, sipEnvironment);
			if (callController != null) {
				callController.setColorProvider(new ColorProvider());
			} else {
				Logger2.info(TAG, "Failed to init VoIP environment");
				// Without a controller nothing below can run, so initialization stops here and is
				// attempted again on a later call.
				return;
			}
		}

		Logger2.info(TAG, "Initialize with params RecreateXSI - " + recreateXsi + ", doSipInit - " + doSipInit);

		// License checkup
		boolean audioLicensed;
		boolean videoLicensed;
		boolean uvsAudioLicensed;
		boolean uvsVideoLicensed;

		m capabilities = XsiSessionManager.getInstance().getCapabilities();
		// With live capabilities the license flags come from the client SKU and are saved for
		// later starts; without them the saved values are used, each defaulting to true when
		// nothing was stored.
		if (capabilities != null) {
			boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
			String sku = ClientMode.getInstance().getClientName(isTablet, true);
			uvsVideoLicensed = ClientMode.getInstance().isUvsVideoLicensed();
			uvsAudioLicensed = ClientMode.getInstance().isUvsAudioLicensed();
			videoLicensed = "broadtouch business communicator mobile - video".equalsIgnoreCase(sku);
			// The video SKU implies audio: audioLicensed is true for either of the two SKU names.
			audioLicensed = videoLicensed || "broadtouch business communicator mobile - audio".equalsIgnoreCase(sku);

			PreferenceUtil.putUserBoolean("audio_licensed", audioLicensed);
			PreferenceUtil.putUserBoolean("video_licensed", videoLicensed);
			PreferenceUtil.putUserBoolean("uvs_audio_licensed", uvsAudioLicensed);
			PreferenceUtil.putUserBoolean("uvs_video_licensed", uvsVideoLicensed);

			Logger2.info(TAG, "License enabled -> Audio :: " + audioLicensed + ", Video :: " + videoLicensed + ", UvsAudio :: " + uvsAudioLicensed + ", UvsVideo :: " + uvsVideoLicensed);
		} else {
			audioLicensed = PreferenceUtil.getUserBoolean("audio_licensed", true);
			videoLicensed = PreferenceUtil.getUserBoolean("video_licensed", true);
			uvsAudioLicensed = PreferenceUtil.getUserBoolean("uvs_audio_licensed", true);
			uvsVideoLicensed = PreferenceUtil.getUserBoolean("uvs_video_licensed", true);

			Logger2.info(TAG, "Stored License enabled -> Audio :: " + audioLicensed + ", Video :: " + videoLicensed + ", UvsAudio :: " + uvsAudioLicensed + ", UvsVideo :: " + uvsVideoLicensed);
		}
		

		final boolean firstInitialize;
		// First configure in this process, or the first one after release(true) reset the flag.
		if (!initialized) {
			// Initialize with new config
			Logger2.info(TAG, "CM initialize");
			XsiService xsiRequestManager;
			// needsXsiReconfigure returns true only when configDetails is non-null, so
			// configDetails can be read below; the new root and action path are stored before the
			// request manager is built and the session reset.
			if (needsXsiReconfigure()) {
				PreferenceUtil.putGlobalString("KEY_CONFIG_XSI_ROOT", IrisUtils.withTrailingSlash(configDetails.getXsiRoot()));
				PreferenceUtil.putGlobalString("KEY_CONFIG_XSI_ACTION_PATH", IrisUtils.withSlashes(configDetails.getXsiActionPath()));

				xsiRequestManager = getXsiRequestManager2();

				((IrisApp) context).getAppComponent().resetXsi();
				XsiSessionManager.getInstance().disconnectAsync();
				// The session is rebuilt in this order: app component reset, old session
				// disconnected, new request manager from the stored credentials, version resent.
				XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials());
				XsiSessionManager.getInstance().resendVersion();
			} else {
				xsiRequestManager = getXsiRequestManager2();
			}

			Logger2.info(TAG, "Set CallController config xml :: is file empty " + TextUtils.isEmpty(xmlString));

			// Uses the XML passed in, which on the restore path may differ from configXml.
			callController.configure(
					xmlString,
					videoLicensed,
					uvsVideoLicensed,
					audioLicensed,
					uvsAudioLicensed,
					true,
					context.getResources().getBoolean(R.bool.ignoreRemoteOffice),
					new CallLookupQuery(),
					xsiRequestManager,
					HomeScreenActivity.class
			);
			applyPersonaConfig();
			registerNotifications();
			// Set only after configure and notification registration, so an exception above leaves
			// the next call on the first-configure path.
			initialized = true;
			firstInitialize = true;

		} else {
			// Just update config for existing instance
			Logger2.info(TAG, "CM initialize update config");

			// By operator precedence this reads: no XSI manager yet, or (recreation requested and
			// call UI not suppressed).
			if (!((CallController) callController).hasXSIRequestManager() || recreateXsi && !this.suppressCallUi) {
				// With a manager already present and changed XSI paths, the managers are rebuilt
				// and the session reset as on the first configure; otherwise the existing or newly
				// created request manager is handed to the controller.
				if (((CallController) callController).hasXSIRequestManager() && needsXsiReconfigure()) {
					recreateXsiManagers(true);

					((IrisApp) context).getAppComponent().resetXsi();
					XsiSessionManager.getInstance().disconnectAsync();
					XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials());
					XsiSessionManager.getInstance().resendVersion();
				} else {
					XsiService xsiRequestManager = getXsiRequestManager2();

					if (xsiRequestManager != null) {
						callController.recreateXsiManagers(xsiRequestManager);
					}
				}

				if (((CallController) callController).hasXSIRequestManager()) {
					// let a waiting call UI thread continue
					CallUiThread thread = callUiThread;
					// Only a CallUiThread sleeping in its wait loop (TIMED_WAITING) is told XSI is
					// ready; it leaves the loop on its next wake-up, at most one second later.
					if (thread != null && thread.getState() == Thread.State.TIMED_WAITING) {
						callUiThread.xsiReady = true;
					}
				}
			}

			Logger2.info(TAG, "Update CallController config xml :: is file empty " + TextUtils.isEmpty(configXml));

			// The update path always passes the stored configXml, not the xmlString argument.
			callController.updateConfiguration(
					configXml,
					videoLicensed,
					uvsVideoLicensed,
					audioLicensed,
					uvsAudioLicensed
			);

			applyPersonaConfig();
			firstInitialize = false;
		}

		if (!TextUtils.isEmpty(configXml)) {
			// SIP connects only when requested and when VoIP is on or the client mode needs SIP.
			if (doSipInit && (this.isVoipEnabled() || ClientMode.getInstance().isSipRequired())) {
				Logger2.info(TAG, "Do SIP Initialization");
				callController.getSipConnectionManager().connect(configXml);

			}
		}

		if (!isActivityGone()) {
			Activity homeScreenActivity = activityRef.get();

			// The slider is refreshed only on the home screen with VoIP enabled; firstInitialize
			// tells it whether this was the first configure.
			if (homeScreenActivity instanceof HomeScreenActivity && IrisUtils.isVoipEnabled()) {
				Logger2.info(TAG, "update slider list");
				((HomeScreenActivity) activityRef.get()).updateSliderList(firstInitialize);
			}
		}

		CallPreferences preferences = CallController.getInstance().getUCConfiguration();

		if (IrisUtils.isUcaasMode() && preferences != null) {
			// the SIP address defaults to the voicemail center number
			if (TextUtils.isEmpty(preferences.getSipAddress())) {
				preferences.setSipAddress(
						getVoicemailCenterNumber()
				);
			}
		}

		// without capabilities Xsi is not initialized
		if (capabilities != null) {
			Logger2.info(TAG, "init Xsi");
			initXsiAsync();
		}

		preferences = CallController.getInstance().getUCConfiguration();

		if (preferences != null) {
			Logger2.info(TAG, "VoIP over cellular state " + preferences.getConnectionMode());
			Logger2.info(TAG, "VoIP over cellular network enabled " + AppPreferences.isVoipOverCellularEnabled());
		}
	}

	private void initXsiAsync() {
		// startXsi runs on a plain new thread so initialization does not wait for it; no handle is
		// kept.
		new Thread(this::initXsi).start();
	}

	private void initXsi() {
		Logger2.info(TAG, "initXsi");

		CallController.getInstance().getSipConnectionManager().startXsi();
	}

	private void restoreCallSettings(boolean doSipInit) {
		Logger2.info(TAG, "start decrypt call settings");

		String xmlString = null;

		// Restores capabilities from stored call settings and puts them into the session, even
		// when the stored value is null.
		m capabilities = RestorePrefs.getStoredCallSettings(null);
		XsiSessionManager.getInstance().setCapabilities(capabilities);

		if (capabilities != null) {
			Logger2.info(TAG, "start init call settings data");
			// The stored config XML is read only when capabilities were restored and a default
			// client name exists.
			if (ClientMode.getInstance().getDefaultClientName(context.getResources().getBoolean(R.bool.isTablet)) != null) {
				Logger2.info(TAG, "start decrypt config");

				xmlString = RestorePrefs.getStoredUCConfig();
				Logger2.info(TAG, "end decrypt config");

			}
		}

		RestorePrefs.restoreSession();

		// Falls back to the current configXml, which initialize has already found to be non-empty.
		if (TextUtils.isEmpty(xmlString)) {
			Logger2.info(TAG, "restore config is empty");
			xmlString = this.configXml;
		}

		final String configXMLString = xmlString;
		final boolean doSipInitValue = doSipInit;

		// Posting to the main looper runs the controller setup on the main thread after the
		// current call has returned.
		new Handler(Looper.getMainLooper()).post(() -> initFromStoredConfig(configXMLString, doSipInitValue));
	}

	private void initFromStoredConfig(final String finalXmlString, final boolean doSipInit) {
		Logger2.info(TAG, "CM Initialize from the stored CM Preference Config");
		initializeController(!TextUtils.isEmpty(finalXmlString), doSipInit, finalXmlString);

	}

	private void recreateXsiRequestManager() {

		// Logs out the previous manager in the background, works out the XSI root and action path
		// from stored values overridden by configDetails, and builds a new XsiService only when
		// the resulting server URL is non-empty; otherwise the field keeps its previous manager.
		h_2 broadWorksVersion = null;

		if (xsiRequestManager != null) {

			broadWorksVersion = XsiSessionManager.getInstance().getBroadWorksVersion();

			final XsiService oldXsiService = xsiRequestManager;
			// The old manager is copied to a local before the field is replaced below, so the
			// logout acts on the old session.
			new Thread() {
				@Override
				public void run() {
					if (oldXsiService != null) {
						final XsiService xsiService = oldXsiService;
			
						new Thread(() -> {
							try {
								Logger2.info(TAG, "Recreate XsiRequestManager & call JLogout");
								xsiService.sendLogoutRequest();
							} catch (SearchError e) {
								Logger2.error(TAG, "Error while doJLogout", e);
							}
						}).start();
					}
				}
			}.start();
		}

		if (XsiSessionManager.getInstance() != null) {
			broadWorksVersion = XsiSessionManager.getInstance().getBroadWorksVersion();
		}

		// Stored server address and action path are the base; non-empty, different values from
		// configDetails replace them and are also written to the KEY_CONFIG_* preferences. Both
		// sides pass through the same slash helpers before the case-insensitive comparison.
		String xsiRoot = PreferenceUtil.getGlobalString("uServerAdd", "");
		String xsiActionPath = PreferenceUtil.getGlobalString("uAction", "");

		if (configDetails != null) {
			String givenXsiRoot = configDetails.getXsiRoot();
			String givenXsiActionPath = configDetails.getXsiActionPath();

			xsiRoot = IrisUtils.withTrailingSlash(xsiRoot);
			givenXsiRoot = IrisUtils.withTrailingSlash(givenXsiRoot);

			if (!TextUtils.isEmpty(givenXsiRoot) && !givenXsiRoot.equalsIgnoreCase(xsiRoot)) {
				PreferenceUtil.putGlobalString("KEY_CONFIG_XSI_ROOT", givenXsiRoot);
				xsiRoot = givenXsiRoot;
			}

			xsiActionPath = IrisUtils.withSlashes(xsiActionPath);
			givenXsiActionPath = IrisUtils.withSlashes(givenXsiActionPath);

			if (!TextUtils.isEmpty(givenXsiActionPath) && !givenXsiActionPath.equalsIgnoreCase(xsiActionPath)) {
				PreferenceUtil.putGlobalString("KEY_CONFIG_XSI_ACTION_PATH", givenXsiActionPath);
				xsiActionPath = givenXsiActionPath;
			}
		}

		Config loginInfo = createLoginCredentials(xsiRoot, xsiActionPath);

		if (!TextUtils.isEmpty(loginInfo.getServerUrl())) {
			Logger2.info(TAG, "Recreate XsiRequestManager");
			xsiRequestManager = new XsiService(context, loginInfo, createAuthListener(), IrisUtils.getUserAgent());

			// The session version, when known, is handed to the new manager and to CallSettings.
			if (broadWorksVersion != null) {
				xsiRequestManager.setSessionListener(broadWorksVersion);
				CallSettings.getInstance().setBroadWorksVersion(broadWorksVersion);
			}
		}
	}

	/**
	 * prepare login-credentials
	 * 
	 * @return
	 */
	private Config createLoginCredentials(String serverUrl, String serverPath) {
		// A missing password becomes an empty string; a missing token type is -1, the value
		// needsXsiReconfigure treats as none stored.
		String serverPassword = PreferenceUtil.getPassword();

		int tokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);

		return new Config(
				PreferenceUtil.getGlobalString("uName", ""),
				serverPassword == null ? "" : serverPassword,
				tokenType,
				serverUrl,
				serverPath,
				false);
	}

	/**
	 * @return
	 */
	private RequestListener createAuthListener() {
		// Both callbacks only send a local broadcast; the receivers of the two sign-out actions do
		// the actual sign-out.
		RequestListener authListener = new RequestListener() {
			
			@Override
			public void onAccountDisabled() {
				Logger2.info(TAG, "onAccountDisabled");

				LocalBroadcastManager.getInstance(IrisUtils.getAppContext())
						.sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
			}

			@Override
			public void onAuthenticationFailed() {
				Logger2.info(TAG, "onAuthenticationFailed");

				LocalBroadcastManager.getInstance(IrisUtils.getAppContext()).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
			}

		};
		return authListener;
	}

	/**
	 * refresh fragment tree starting from the root
	 */
	public void refreshFragments() {

		if (isActivityGone()) {
			return;
		}

		final FragmentActivity currentActivity = activityRef.get();

		// Check if current activity is HomeScreenActivity
		if (currentActivity instanceof HomeScreenActivity) {
			// The walk refreshes BaseDialogFragment instances at the top level and one level down;
			// for other children of a BaseFragment it recurses into that fragment's child manager,
			// reaching deeper levels.
			final Runnable fragmentTraverse = new Runnable() {
				@Override
				public void run() {
					refreshFragmentTree(currentActivity.getSupportFragmentManager());

					((HomeScreenActivity) currentActivity).refreshFragmentsUi();
				}

				/**
				 * Send a callback to the Base Dialogs for a refresh.
				 * 
				 */
				void refreshFragmentTree(FragmentManager fragmentManager) {
					if (fragmentManager == null) {
						return;
					}

					List<Fragment> fragmentList = fragmentManager.getFragments();

					for (Fragment fragment : fragmentList) {
						if (fragment != null && fragment.isAdded()) {
							List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();

							for (Fragment chld : childFragments) {
								if (chld != null && chld.isAdded()) {
									if (chld instanceof BaseDialogFragment) {
										((BaseDialogFragment) chld).refreshContent();
									} else if (fragment instanceof BaseFragment) {
										refreshFragmentTree(fragment.getChildFragmentManager());
									}
								}
							}

							if (fragment instanceof BaseDialogFragment) {
								((BaseDialogFragment) fragment).refreshContent();
							} else if (fragment instanceof BaseFragment) {
								refreshFragmentTree(fragment.getChildFragmentManager());
							}

						}
					}

				}


			};
			// If no calls are left, refresh with a delay
			if (getCallController() != null) {
				List<Call> allCalls = getCallController().getAllCalls();
				// With no calls left the refresh waits 200 ms on the home screen's handler;
				// otherwise it is posted to the UI thread right away.
				if (allCalls != null && allCalls.size() == 0) {
					((HomeScreenActivity) currentActivity).postDelayedOnHandler(fragmentTraverse, 200L);
					return;
				}
			}
			currentActivity.runOnUiThread(fragmentTraverse);
		}

	}

	public void stopCallUi() {
		if (callActivityHelper != null)
			callActivityHelper.stop();
	}

	/**
	 * Update the call bar with the current call status
	 * 
	 * @param callStatus
	 *            - String
	 */
	void updateCallBar(final String callStatus) {
		if (isActivityGone())
			return;

		// With no current call there is no text to build, so the fragments are refreshed instead.
		Call currentCall = getCallController().getCurrentCall();
		if (currentCall == null) {
			refreshFragments();
			return;
		}

		String displayName = ((CallController) getCallController()).getDisplayName(currentCall);

		// An on-hold call always shows the on-hold label instead of the given status.
		final String callbarStatus = currentCall.isOnHold() ? IrisUtils.getAppContext().getString(
				R.string.onhold_uppercase) : callStatus;

		// callbar_format receives the display name and the status, in that order.
		final String callBarText = String.format(this.context.getString(R.string.callbar_format), displayName,
				callbarStatus);

		final FragmentActivity currentActivity = activityRef.get();

		// Check if current activity is HomeScreenActivity
		if (currentActivity instanceof HomeScreenActivity) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same two-level walk as refreshFragments, pushing the text to every
					// BaseDialogFragment it finds.
					updateCallBarRecursive(currentActivity.getSupportFragmentManager(), callBarText);

					((HomeScreenActivity) currentActivity).updateCallBarText(callBarText);
				}

				/**
				 * Update the call bar with the current call status recursively
				 * in the current fragment hierarchy.
				 * 
				 * @param callStatus
				 *            - the call status to be set on the call bar.
				 */
				void updateCallBarRecursive(FragmentManager fragmentManager, String callStatus) {
					if (fragmentManager == null) {
						return;
					}

					List<Fragment> fragmentList = fragmentManager.getFragments();

					for (Fragment fragment : fragmentList) {
						if (fragment != null && fragment.isAdded()) {
							List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();

							for (Fragment chld : childFragments) {
								if (chld != null && chld.isAdded()) {
									if (chld instanceof BaseDialogFragment) {
										((BaseDialogFragment) chld).setCallBarText(callStatus);
									} else if (fragment instanceof BaseFragment) {
										updateCallBarRecursive(fragment.getChildFragmentManager(), callStatus);
									}
								}
							}

							if (fragment instanceof BaseDialogFragment) {
								((BaseDialogFragment) fragment).setCallBarText(callStatus);
							} else if (fragment instanceof BaseFragment) {
								updateCallBarRecursive(fragment.getChildFragmentManager(), callStatus);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * This method should be called to end any ongoing calls
	 */
	public void terminateAllCalls() {
		// Each call is ended by id through the controller; the voicemail task is cancelled
		// afterwards whether or not a controller exists.
		if (callController != null) {
			ArrayList<Call> activeCalls = callController.getAllCalls();

			for (Call call : activeCalls) {
				Logger2.info(TAG, "Terminating call " + call.getId());
				callController.endCall(call.getId());

			}

		}

		if (voicemailTask != null) {
			voicemailTask.cancel(true);
			voicemailTask = null;
		}
	}

	public ICallController getCallController() {
		return callController;
	}

	public void onActivityResumed(FragmentActivity activity) {
		// Reopens the call UI for a running native call after an activity resumes, unless call UI
		// is suppressed.
		if (callController != null && callController.isNativeCallInProgress() && !suppressCallUi) {
			Logger2.info(TAG, "Call CallUIHelper onPostResume");
			CallingModuleManager.getInstance().getCallActivityHelper(activity).onResume();
		}
	}

	public void startPostResumeCheck(FragmentActivity activity) {
		// callUiThread is assigned only here and never cleared in this class, so at most one such
		// thread is started per manager.
		if (callUiThread == null) {
			if (callController != null && callController.isNativeCallInProgress() && !suppressCallUi) {
				this.callUiThread = new CallUiThread(activity);
				this.callUiThread.start();
			}
		}
	}

	/**
	 * Waits in one-second sleeps until initializeController reports XSI ready, 15 seconds pass, or
	 * call UI gets suppressed, then reopens the call UI if a native call is still running, the
	 * activity is alive and the dialer is not shown. Example: without a signal the loop sleeps 15
	 * times and gives up at 15 000 ms.
	 */
	private class CallUiThread extends Thread {

		/**
		 * Written by initializeController on another thread when the controller has an XSI request
		 * manager.
		 */
		public boolean xsiReady;
		private long timeout = 15000L;
		private long elapsed = 0L;
		private WeakReference<FragmentActivity> activityRef;

		CallUiThread(FragmentActivity activity) {
			this.activityRef = new WeakReference<FragmentActivity>(activity);
		}

		@Override
		public void run() {
			super.run();
			// wait up to the timeout for the XSI manager before showing the call UI
			while (!xsiReady && elapsed < timeout && !suppressCallUi) {
				try {
					Thread.sleep(1000L);
					// elapsed counts only completed sleeps; an interrupted sleep adds nothing and
					// the loop carries on.
					elapsed += 1000L;
				} catch (InterruptedException e) {
					Logger2.debug(TAG, "show xsi call interrupted");
				}
			}

			// isActivityGone and getActivity read the manager's activity reference, cast here to
			// HomeScreenActivity, while the helper below uses the activity this thread captured.
			if (!isActivityGone() && !((HomeScreenActivity) getActivity()).isDialerShown()
					&& callController != null && callController.isNativeCallInProgress() && !suppressCallUi
					) {
				Logger2.info(TAG, "Call CallUIHelper onPostResume");
				CallingModuleManager.getInstance().getCallActivityHelper(activityRef.get()).onResume();
			}
		}

	}

	public void initializeVoip() {
		Logger2.info(TAG, "initializeML");
		// No config XML and no XSI recreation; SIP init is requested, and the connect step uses
		// the stored configXml if there is one.
		initializeController(false, true, null);
	}

	public void reinitialize() {
		// Only with a stored config; forces XSI recreation and SIP init.
		if (!TextUtils.isEmpty(configXml)) {
			Logger2.info(TAG, "ReInitialize");
			initializeController(true, true, configXml);
		}
	}

	public DialogHelper getCallActivityHelper(FragmentActivity context) {
		// With an activity already attached, a missing helper is built for it; otherwise the given
		// activity is attached, which also creates the CallHelper. Returns null if no activity was
		// attached and context is null.
		if (callActivityHelper == null && activityRef != null) {
			FragmentActivity activity = activityRef.get();
			callActivityHelper = new DialogHelper(activity);
		}
		else if (callActivityHelper == null && context != null) {
			attachActivity(context);
		}

		return callActivityHelper;
	}

	/**
	 * This method should be called in the context of the activity where call to
	 * be initiated.
	 * 
	 * @param activity
	 */
	public void attachActivity(FragmentActivity activity) {
		activityRef = new WeakReference<FragmentActivity>(activity);
		// The old helper is detached from call updates, and its call dialog closed, before it is replaced.
		if (callActivityHelper != null) {
			callActivityHelper.stop();
		}
		// Both helpers are bound to the new activity; callHelper is what every call-placing path
		// uses.
		callHelper = new CallHelper(activity);
		callActivityHelper = new DialogHelper(activity);
	}

	/**
	 * Resolves the contact for the number of the query in the background.
	 */
	void lookupContact(final ContactSearchRequest query, final ContactsCallback receiver,
			final boolean lookupActiveCalls) {
		// Lookup order, stopping at the first hit: hunt-group name from a redirected active call,
		// local contact cache filtered to one result, native address book, display name of a
		// matching active call (when lookupActiveCalls), anonymous caller labels, XSI directory
		// and user-id search, and finally a background enterprise search. Each source marks the
		// request's state, which onPostExecute and onResults read.
		AsyncTask<ContactSearchRequest, Void, ArrayList<ContactInfo>> asyncTask = new AsyncTask<ContactSearchRequest, Void, ArrayList<ContactInfo>>() {
			// make this variable accessible even after the task is completed
			private ContactSearchRequest searchRequest;
			// Keeps the active-call display name so onPostExecute can fall back to it when several
			// enterprise results cannot be narrowed down.
			private ContactInfo anonymousContact;

			@Override
			protected ArrayList<ContactInfo> doInBackground(ContactSearchRequest... params) {
				ArrayList<ContactInfo> results = new ArrayList<>();
				searchRequest = params[0];
				String origNumber = searchRequest.getNumber();
				Logger2.info(TAG, "[Call-Contact-lookup]Calling Number " + origNumber);
				String numberPart = origNumber;
				// <user>@domain
				int domainIndex = origNumber.indexOf('@');
				// Example: "sip:1001@host" gives paramIndex 0 + 4 and number "1001"; "1001@host"
				// has no "sip:" and also gives "1001"; a number without '@' is used whole.
				if (domainIndex != -1) {
					// sip:<user>@<server>
					int paramIndex = numberPart.indexOf("sip:");
					paramIndex = paramIndex == -1 ? 0 : paramIndex + 4;
					numberPart = origNumber.substring(paramIndex, domainIndex);
				}

				Logger2.info(TAG, "[Call-Contact-lookup]Resolve contact for " + numberPart);
				// search for hunt group first
				String huntGroupName = findCallDisplayName(numberPart, true);
				if (!TextUtils.isEmpty(huntGroupName)) {
					Logger2.info(TAG, "[Call-Contact-lookup]Return HuntGroup name " + huntGroupName);
					ContactInfo huntGroupContactInfo = new ContactInfo();
					huntGroupContactInfo.setDisplayName(huntGroupName);
					results.add(huntGroupContactInfo);
					// A hunt-group name skips every other source.
					searchRequest.addState(ContactSearchRequest.HUNT_GROUP);
					return results;
				}

				Logger2.info(TAG, "[Call-Contact-lookup]Search contact from local cache " + numberPart);
				List<Contact2> localCacheList = ContactsManager.getInstance().findContactsById(numberPart);
				ContactInfo fullMatch = null;
				if (localCacheList != null) {
					Logger2.info(TAG, "[Call-Contact-lookup]search results from either DB or local cache unfiltered "
							+ numberPart);
					for (Contact2 chatContact : localCacheList) {
						// After the loop fullMatch holds the last converted cache entry; when it
						// is non-null and the filtered result is not unique, the native
						// address-book lookup below is skipped.
						fullMatch = ContactsManager.getInstance().toContactInfo(chatContact);
						if (fullMatch != null) {
							results.add(fullMatch);
						}
					}
					// filter the local results with the search params
					if (results.size() > 0) {
						Logger2.info(TAG,
								"[Call-Contact-lookup]filtering the search results with search params " + numberPart);
						// filterSearchResults narrows the list to a single best match or none.
						ContactInfo tmp = ContactsManager.getInstance().filterSearchResults(results, searchRequest);
						results.clear();

						if (tmp != null) {
							results.add(tmp);
						}
					}
					// if the bridge id matches, use the bridge details
					if (results.size() == 1) {
						ContactInfo contactInfo = results.get(0);
						// When the number equals the contact's bridge id, an exact-match cached
						// bridge entry replaces the contact.
						if (numberPart.equalsIgnoreCase(contactInfo.getBridgeId())) {
							Logger2.info(TAG,
									"[Call-Contact-lookup]filtering the search result bridgeId is matching with the number "
											+ numberPart);
							ContactInfo cachedBridgeInfo = XsiSessionManager.getInstance()
									.getCachedBridgeNumber(numberPart, false);// check for only exact match

							if (cachedBridgeInfo != null) {
								Logger2.info(TAG,
										"[Call-Contact-lookup]fetched the bridgeInfo " + numberPart);
								contactInfo = cachedBridgeInfo;
							}
						}
						if (contactInfo != null) {
							results.clear();
							results.add(contactInfo);
						}
						Logger2.info(TAG,
								"[Call-Contact-lookup]returning the local cache filtered results " + numberPart);
						searchRequest.addState(ContactSearchRequest.LOCAL_CACHE);
						return results;
					}
				}
				// Reached with no cache hit or with a cache result that was not unique.
				if (fullMatch == null) {
					Logger2.info(TAG, "[Call-Contact-lookup]Search contact from native address book " + numberPart);
					fullMatch = findNativeContact(numberPart);

					if (fullMatch != null) {
						searchRequest.addState(ContactSearchRequest.NATIVE_BOOK);
					}
				}

				if (fullMatch == null && lookupActiveCalls) {
					Logger2.info(TAG, "[Call-Contact-lookup]Search contact from CALL object " + numberPart);
					// collect the name from the active calls
					String displayName = findCallDisplayName(numberPart, false);

					// A display name that is itself an anonymous label is not used here.
					if (!TextUtils.isEmpty(displayName) && buildAnonymousContact(displayName) == null) {
						fullMatch = new ContactInfo();
						fullMatch.setDisplayName(displayName);
						anonymousContact = fullMatch;
						searchRequest.addState(ContactSearchRequest.CALL_OBJECT);

					}
				}

				// check for anonymousName if the full match has not found
				// yet
				if (fullMatch == null) {
					Logger2.info(TAG, "[Call-Contact-lookup]Check number is anonymous " + numberPart);
					// Checks the number itself against Unavailable, Unknown, Anonymous and
					// Private, ignoring case.
					fullMatch = buildAnonymousContact(numberPart);

					if (fullMatch != null) {
						results.add(fullMatch);
						Logger2.info(TAG, "[Call-Contact-lookup]Returning the anonymous contactInfo " + numberPart);
						searchRequest.addState(ContactSearchRequest.ANONYMOUS);
						return results;
					}

				}

				// Numbers that ContactsManager lists as pending lookups (onResults adds numbers
				// whose search found nothing) skip every enterprise step below.
				if (!ContactsManager.getInstance().getPendingLookups().contains(numberPart)) {
					Logger2.info(TAG,
							"[Call-Contact-lookup]Contact is being searched in Enterprise search " + numberPart);
					// Only numbers IrisUtils.isNumeric accepts are searched in the XSI directory;
					// a null directory result falls back to the user-id search on the first search
					// parameter.
					if (IrisUtils.isNumeric(numberPart)) {
						ArrayList<ContactInfo> xsiContacts = XsiSessionManager.getInstance().searchDirectory(
								numberPart);
						if (xsiContacts == null) {
							xsiContacts = CallingModuleManager.this.lookupEnterpriseContact(searchRequest);
						}
						if (xsiContacts != null) {
							searchRequest.addState(ContactSearchRequest.ENTERPRISE_RESULTS);
							Logger2.info(TAG,
									"[Call-Contact-lookup]return the XSI enterprise results " + numberPart);
							return xsiContacts;
						}
					}

					// Without credentials no enterprise search can start, so whatever was
					// collected so far is returned.
					if (XsiSessionManager.getInstance().getCredentials() == null) {
						Logger2.info(TAG, "[Call-Contact-lookup]Login credentials is empty not set "
								+ numberPart);
						return results;
					}

					// Add the caller requesting this info, and send him a
					// callback once search result comes
					pendingListeners.add(receiver);

					// perform a search if it is not performed yet
					if (!pendingLookups.containsKey(numberPart)) {
						Logger2.info(TAG, "[Call-Contact-lookup]Contact is being searched in Enterprise search "
								+ numberPart);
						// The number is marked before searching, so later lookups for it only add
						// their receivers; onResults or onSearchError remove the mark.
						pendingLookups.put(numberPart, Boolean.TRUE);
						searchRequest.addState(ContactSearchRequest.ENTERPRISE_SEARCH);
						searchRequest.setSources(ContactsManager.getInstance().getEnabledSources());
						// Results arrive later through this manager's ContactsCallback methods,
						// not through this task's return value.
						ContactsManager.getInstance().searchContacts(true,
								IrisUtils.stripNumberSeparators(numberPart), null,
								CallingModuleManager.this, -1, true);
					}
				} else {
					Logger2.info(TAG, "[Call-Contact-lookup]Enterprise search in progress or unresolved number "
							+ numberPart);
				}

				// A non-unique cache hit or an active-call name found earlier is appended to the
				// list returned.
				if (fullMatch != null && !results.contains(fullMatch)) {
					Logger2.info(TAG,
							"[Call-Contact-lookup]adding the contactinfo that was searched earlier " + numberPart);
					results.add(fullMatch);
				}

				return results;
			}

			@Override
			protected void onPostExecute(ArrayList<ContactInfo> result) {
				// The request stays registered while an enterprise search runs, because
				// onResults finds it again by number through CallLookupQuery.lookupFor.
				if (!searchRequest.hasState(ContactSearchRequest.ENTERPRISE_SEARCH))
					CallLookupQuery.release(searchRequest.getNumber());

				// Enterprise results with more than one entry are narrowed to a best match, which
				// is cached with a timestamp; without a best match the active-call name, if any,
				// is used instead. A single result is passed on unchanged.
				if (searchRequest.hasState(ContactSearchRequest.ENTERPRISE_RESULTS)) {
					ContactInfo fullMatch = null;

					// more than one match needs additional validation
					if (result != null && result.size() > 1) {
						ContactInfo bestMatch = ContactsManager.getInstance()
								.filterSearchResults(result, searchRequest);
						result.clear();

						if (bestMatch != null) {
							// Store new contact to the local cache
							ContactsManager.getInstance().cacheContactInfo(bestMatch, searchRequest.getNumber());
							ContactsManager.getInstance().saveContactTimestamp(
									ContactsManager.getInstance().toContact(bestMatch));

							fullMatch = bestMatch;
						} else {
							fullMatch = anonymousContact;
						}
					}

					if (fullMatch != null)
						result.add(fullMatch);
				}

				if (result != null) {
					// Whenever there is a result list, the receiver gets it with the query's
					// original number, even when only the user part was searched.
					receiver.onResults(result, null, query.getNumber());
				}
			}

		};

		asyncTask.execute(query);
	}

	private ContactInfo buildAnonymousContact(String number) {
		ContactInfo anonymousContact = null;
		// The matching label is turned into a display name by IrisUtils.normalizeCallerName.
		if ("Unavailable".equalsIgnoreCase(number) || "Unknown".equalsIgnoreCase(number)
				|| "Anonymous".equalsIgnoreCase(number) || "Private".equalsIgnoreCase(number)) {
			anonymousContact = new ContactInfo();
			anonymousContact.setDisplayName(IrisUtils.normalizeCallerName(number));
		}
		return anonymousContact;
	}

	/**
	 * refresh the voicemail indicator if stale
	 * 
	 * @param sinceLastCheckInMillisec
	 */
	public void refreshVoicemailIfStale(long sinceLastCheckInMillisec) {

		// Example: lastVoicemailCheck 1 000 000 and an interval of 60 000 request again only after
		// 1 060 000 ms; while lastVoicemailCheck is 0, any interval smaller than the current time
		// triggers a request. Skipped while the call screen is active or voicemail is disabled.
		if (isVoicemailEnabled() && !isCallActive()
				&& lastVoicemailCheck + sinceLastCheckInMillisec < System.currentTimeMillis()) {

			// The previous request is disposed so only the newest response updates the count.
			if (voicemailSubscription != null) {
				voicemailSubscription.dispose();
			}

			requestVoiceMessages();
		}
	}

	public ArrayList<ContactInfo> lookupEnterpriseContact(ContactSearchRequest searchRequest) {
		ArrayList<ContactInfo> results = null;
		String searchParam = null;
		if (searchRequest != null  && searchRequest.getSearchParams() != null && searchRequest.getSearchParams().length > 0) {
			Logger2.info(TAG, "[Call-Contact-lookup]no matching found for the given number "
					+ searchRequest.getNumber());
			searchParam = searchRequest.getSearchParams()[0];
			if (!TextUtils.isEmpty(searchParam)) {
				// Only the first search parameter is used, and only if it has a part after '@' and
				// a user part that is not numeric. Example: "user@host" is searched, "1001@host"
				// and "user" are not.
				String userIds[] = searchParam.split("@");
				// only search with a non numeric user id
				if (userIds.length > 1 && !IrisUtils.isNumeric(userIds[0])) {
					Logger2.info(TAG,
							"[Call-Contact-lookup]search the enterprise contact with the search param userId "
									+ searchParam);
					ContactInfo enterpriseContact = null;
					try {
						enterpriseContact = XsiSessionManager.getInstance().findFirstEnterpriseContact(
								searchParam);
					} catch (SearchError e) {
						Logger2.error(TAG, "[Call-Contact-lookup]enterprise lookup failed", e);
					}
					if (enterpriseContact != null) {
						results = new ArrayList<>();
						results.add(enterpriseContact);
						Logger2.info(TAG, "[Call-Contact-lookup]added the userId contact " + searchRequest.getNumber());
					}
				}
			}
		} else {
			Logger2.info(TAG,
					"[Call-Contact-lookup]either searchParam is empty or alternativeUri is empty");
		}
		return results;
	}

	/**
	 * Creates the xsi request manager only once
	 */
	private XsiService getXsiRequestManager2() {

		// Creation is guarded by the XsiService class lock; recreateXsiRequestManager may still
		// leave the field null when no server URL is configured.
		if (xsiRequestManager == null) {
			synchronized (XsiService.class) {
				if (xsiRequestManager == null) {
					recreateXsiRequestManager();
				}
			}
		}
		return xsiRequestManager;

	}

	private void requestVoiceMessages() {
		// No request while the voicemail screen is shown or the activity is gone; the fetch runs
		// on the IO scheduler and the result is handled on the main thread.
		if (!isActivityGone() && !((HomeScreenActivity) activityRef.get()).isVoicemailScreenShown()) {
			Logger2.info(TAG, "Requesting for voice message");

			voicemailSubscription = XsiSessionManager.getInstance().observeVoiceMailSettings()
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(
							response -> onVoiceMessageCounts(response),

							error -> onVoiceMessageError(error)
					);
		}

	}

	private void onVoiceMessageCounts(HashMap response) throws Exception {
		if (response != null) {
			// Only a non-null response moves the timestamp, so failed requests are retried on the
			// next stale check.
			lastVoicemailCheck = System.currentTimeMillis();
			if (response.containsKey("newVM")) {
				// An unparsable value becomes 0; a response without the "newVM" key leaves the
				// count unchanged.
				this.unreadVoicemailCount = IrisUtils.parseIntOrDefault((String) response.get("newVM"), 0);
				Logger2.info(TAG, "unread voice message count " + unreadVoicemailCount);
				if (activityRef != null && activityRef.get() != null) {
					((HomeScreenActivity) activityRef.get()).refreshVoicemailBadge();
				}
			}
		}
	}

	private void onVoiceMessageError(Throwable error) throws Exception {
		Logger2.info(TAG, "unread voice message count error " + error.getMessage());

	}

	public void recreateXsiManagers(boolean recreateXsi) {

		if (recreateXsi) {
			recreateXsiRequestManager();
		}

		// The controller receives the current manager whether or not it was rebuilt just now.
		callController.recreateXsiManagers(xsiRequestManager);
	}

	/**
	 * False while the session has no capabilities; otherwise the client name has to equal sku,
	 * ignoring case.
	 */
	private boolean isBroadtouchSkuMatch(String sku) {
		m capabilities = XsiSessionManager.getInstance().getCapabilities();
		boolean matches = false;
		if (capabilities != null) {
			boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
			String skuName = ClientMode.getInstance().getClientName(isTablet, true);
			if (!TextUtils.isEmpty(skuName) && skuName.equalsIgnoreCase(sku)) {
				matches = true;
			}
		}

		return matches;
	}

	public boolean isBroadtouchVideoSku() {
		return isBroadtouchSkuMatch("broadtouch business communicator mobile - video");
	}

	private boolean isUvsVideoEnabled() {
		boolean uvsVideoEnabled = false;

		if (callController != null) {
			uvsVideoEnabled = callController.isUvsVideoEnabled();
		}

		return uvsVideoEnabled;
	}

	public boolean isUvsAudioEnabled() {
		boolean uvsAudioEnabled = false;

		if (callController != null) {
			uvsAudioEnabled = callController.isUvsAudioEnabled();
		}

		return uvsAudioEnabled;
	}

	public boolean isBroadtouchAudioSku() {
		return isBroadtouchSkuMatch("broadtouch business communicator mobile - audio");
	}

	/**
	 * call this method after initialization
	 * 
	 * @return
	 */
	public boolean isAudioCallAvailable() {
		// UCaaS mode always allows audio; meet-me mode needs a selected room; otherwise UVS audio
		// or UVS video must be enabled on the controller.
		if (IrisUtils.isUcaasMode())
			return true;

		// with meet me a selected room is needed
		if (RoomManager.getInstance().isMeetMeEnabled()) {
			boolean isEnabled = true;

			if (selectedRoom == null)
				isEnabled = false;

			return isEnabled;
		}

		return (isUvsAudioEnabled() || isUvsVideoEnabled());
	}

	/**
	 * call this method after initialization
	 * 
	 * @return
	 */
	public boolean isVideoCallAllowed() {
		// UCaaS mode never allows video here; meet-me mode needs a selected room and
		// isVoipConfigEnabled returning false; otherwise UVS video decides.
		if (IrisUtils.isUcaasMode())
			return false;

		// with meet me the user needs a selected room
		if (RoomManager.getInstance().isMeetMeEnabled()) {
			return selectedRoom != null && !isVoipConfigEnabled();
		}

		return isUvsVideoEnabled();
	}

	public void callVoicemail(int callType) {
		// Only while no call screen is active and after an activity has been attached; an empty
		// voicemail number dials nothing. callType 2 dials a video call, any other value a voice
		// call.
		if (!callScreenActive && callHelper != null) {
			Logger2.info(TAG, "Make voice mail call");

			if (!TextUtils.isEmpty(getVoicemailCenterNumber())) {
				if (callType == 2) {
					callHelper.makeVideoCall(getVoicemailCenterNumber());
				} else {
					callHelper.makeVoiceCall(getVoicemailCenterNumber());
				}
			}
		}
	}

	private void registerNotifications() {
		// Registration goes through the controller's notification manager; unregisterNotifications
		// removes the same callback object.
		if (callController != null && callController.getAppNotificationManager() != null) {
			callController.getAppNotificationManager().register(notificationCallback);

		}
	}

	private void unregisterNotifications() {
		if (callController != null && callController.getAppNotificationManager() != null) {
			callController.getAppNotificationManager().unregister(notificationCallback);

		}
	}

	public void refreshCallBar() {
		if (isActivityGone())
			return;

		// Only on a device IrisUtils.isArcDevice accepts, and only while a current call exists.
		if (IrisUtils.isArcDevice() && getCallController().getCurrentCall() != null) {
			refreshFragments();
		}
	}

	public void removeCallFragment() {
		Logger2.info(TAG, "[CallScreen] remove call frament");
		if (isActivityGone()) {
			return;
		}

		final FragmentActivity activity = activityRef.get();

		if (activity != null) {
			// dismissCallScreen works on fragments, so it is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissCallScreen(activity);
				}
			});
		}
	}

	/**
	 * The call intents that CallIntentHelper and the call notifications send to the call activity:
	 * a call's screen, answering the ringing call (audio or video), or the remote (XSI) call screen.
	 *
	 * @return true when the intent was a call intent
	 */
	public boolean handleCallIntent(FragmentActivity activity, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		// Intents whose action does not start with "action_", or that arrive before the controller
		// exists, are left to the caller.
		if (action == null || !action.startsWith("action_") || callController == null) {
			return false;
		}
		// A gone or different activity is attached first so the call screen opens in the activity
		// that received the intent.
		if (isActivityGone() || activityRef.get() != activity) {
			attachActivity(activity);
		}
		CallController controller = (CallController) callController;
		switch (action) {
			case CallIntentHelper.ACTION_ACCEPT_AUDIO_CALL:
			case CallIntentHelper.ACTION_ACCEPT_VIDEO_CALL:
				Call incoming = controller.getIncomingCall();
				if (incoming != null) {
					// The video flag follows which accept action arrived; the call screen is shown
					// even if no incoming call was found.
					controller.acceptIncomingCall(incoming.getId(),
							CallIntentHelper.ACTION_ACCEPT_VIDEO_CALL.equals(action));
				}
				showCallScreenOnUi();
				return true;
			case CallIntentHelper.ACTION_VOICE_CALL:
			case CallIntentHelper.ACTION_VOICE_CALL_UPDATE:
			case CallIntentHelper.ACTION_VOICE_CALL_SELECTED:
				if (controller.getCurrentCall() != null) {
					showCallScreenOnUi();
				}
				return true;
			case CallIntentHelper.ACTION_XSI_CALL:
				if (controller.hasXsiCall()) {
					activity.runOnUiThread(() -> showCallDialog(activity));
				}
				return true;
			default:
				return false;
		}
	}

	public void showCallScreenOnUi() {
		FragmentActivity activity = null;
		if (activityRef != null) {
			activity = activityRef.get();
		}

		if (activity != null) {

			FragmentActivity activity2 = activity;

			// showCallScreen works on fragments, so it runs on the UI thread.
			activity.runOnUiThread(() -> showCallScreen(activity2));
		}
	}

	private void showCallScreen(FragmentActivity activity) {
		Logger2.info(TAG, "[CallScreen] Show calling screen");
		// A call fragment still creating its view is left alone so no second one is added.
		if (callDialogFragment != null && callDialogFragment.isWaitingForView()) {
			Logger2.info(TAG, "[CallScreen] waitCreatingView");
			return;
		}
		callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
				"calldialogfragment");
		// A fragment that needs recreating is dismissed and the removal executed at once, so the
		// tag is free before a new fragment is created.
		if (callDialogFragment != null && callDialogFragment.needsRecreate()) {
			callDialogFragment.dismissAllowingStateLoss();
			try {
				activity.getSupportFragmentManager().executePendingTransactions();
			} catch (Exception ignore) {
			}
			callDialogFragment = null;
		}

		Bundle bundle = new Bundle();

		if (callDialogFragment == null) {
			Logger2.info(TAG, "[CallScreen] create call dialog instace");
			callDialogFragment = new CallDialogFragment();
			bundle.putInt("CALL_TYPE", 2);
			callDialogFragment.setArguments(bundle);
		}

		List<Fragment> allFragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment fragment : allFragments) {
			if (fragment instanceof BaseDialogFragment) {
			}
		}

		Dialog calldialog = callDialogFragment.getDialog();
		// A dialog that is showing, or whose decor view is GONE, is reused by calling
		// showCallScreen on it; otherwise a fragment that is neither visible nor added is added
		// under the "calldialogfragment" tag.
		if (calldialog != null && (calldialog.isShowing() || (calldialog.getWindow() != null && calldialog.getWindow().getDecorView().getVisibility() == View.GONE))) {
			Logger2.info(TAG, "[CallScreen] show call dialog");
			callDialogFragment.showCallScreen();
		} else if (!callDialogFragment.isVisible() && !callDialogFragment.isAdded()) {
			Logger2.info(TAG, "[CallScreen] call fragment added");
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.add(callDialogFragment, "calldialogfragment");
			ft.commitAllowingStateLoss();
			Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
			// The pending add is executed at once on phones, and on tablets only while no
			// "CommonDialogFragment" is present; exceptions there are ignored.
			if (!activity.getResources().getBoolean(R.bool.isTablet) || fragment2 == null) {
				try {
					activity.getSupportFragmentManager().executePendingTransactions();
				} catch (Exception ignore) {
				}
			}
		}
	}

	private void showCallDialog(FragmentActivity activity) {
		callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
				"calldialogfragment");

		Bundle bundle = new Bundle();

		// Same reuse logic as showCallScreen, but a new fragment gets CALL_TYPE 1 and is shown
		// through the BaseActivity dialog helper when the activity is a BaseActivity.
		if (callDialogFragment == null) {
			callDialogFragment = new CallDialogFragment();
			bundle.putInt("CALL_TYPE", 1);
			callDialogFragment.setArguments(bundle);
		}

		List<Fragment> allFragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment fragment : allFragments) {
			if (fragment instanceof BaseDialogFragment) {
			}
		}

		Dialog calldialog = callDialogFragment.getDialog();
		if (calldialog != null && (calldialog.isShowing() || (calldialog.getWindow() != null && calldialog.getWindow().getDecorView().getVisibility() == View.GONE))) {
			// An existing dialog is simply shown again.
			callDialogFragment.getDialog().show();
		} else if (!callDialogFragment.isVisible()) {
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).getDialogHelper().showDialog(callDialogFragment,
						activity.getSupportFragmentManager(), "calldialogfragment");
			} else {
				callDialogFragment.show(activity.getSupportFragmentManager(), "calldialogfragment");
			}
			Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
			if (!activity.getResources().getBoolean(R.bool.isTablet) || fragment2 == null) {
				activity.getSupportFragmentManager().executePendingTransactions();
			}
		}
	}

	private void dismissCallScreen(FragmentActivity activity) {
		// The dial pad dialog is closed together with the call screen, and only when it exists are
		// the pending transactions executed at once.
		if (callDialogFragment != null && !isActivityGone() && activity.getFragmentManager() != null) {
			Logger2.info(TAG, "[CallScreen] dismiss calling screen");
			callDialogFragment.dismissAllowingStateLoss();
			DialogFragment dialPadDialogFragment = (DialPadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
			if (dialPadDialogFragment != null) {
				dialPadDialogFragment.dismissAllowingStateLoss();
				activity.getSupportFragmentManager().executePendingTransactions();
			}
		}
	}

	private void refreshMissedCalls() {
		if(activityRef == null || activityRef.get() == null) {
			return ;
		}
		FragmentActivity activity = activityRef.get();
		if (activity instanceof HomeScreenActivity) {
			// Missed-call badges are refreshed on the UI thread because the notification callbacks
			// arrive on a background thread.
			activity.runOnUiThread(((HomeScreenActivity) activity)::refreshMissedCallsUi);
		}

	}

	/**
	 * Returns current activity from weak ref.
	 * 
	 * @return FragmentActivity, can be null!
	 */
	public Activity getActivity() {
		// Requires attachActivity to have run; before that activityRef is null.
		return activityRef.get();
	}

	void refreshNewCallScreen() {
		if (!isActivityGone()) {
			// Refreshes the new-call screen only if it is currently in the fragment manager.
			NewCallFragment newCallFragment = (NewCallFragment) activityRef.get().getSupportFragmentManager()
					.findFragmentByTag(NewCallFragment.TAG);
			if (newCallFragment != null) {
				newCallFragment.refresh();
			}
		}
	}

	/**
	 * Opens what the call screen asks for (CallController.REQUEST_*): the number picker for a new
	 * call (1), a transfer (2) or a conference (3) in place of the call screen, the room
	 * participants (4), or the dial pad that sends tones over the call screen (5).
	 */
	void openHomeScreenSection(int reason) {
		final FragmentActivity activity = activityRef != null ? activityRef.get() : null;
		if (!(activity instanceof HomeScreenActivity)) {
			return;
		}
		final HomeScreenActivity home = (HomeScreenActivity) activity;
		activity.runOnUiThread(() -> {
			FragmentManager fragmentManager = home.getSupportFragmentManager();
			// The dial pad opens over the call screen; every other request closes the call screen
			// first.
			if (reason == CallController.REQUEST_DIALPAD) {
				DialPadDialogFragment.show(fragmentManager, DialPadDialogFragment.TYPE_TONES);
				return;
			}
			dismissCallScreen(home);
			if (reason == CallController.REQUEST_ROOM_PARTICIPANTS) {
				// The participants screen lists the current call's remote parties.
				Call call = ((CallController) callController).getCurrentCall();
				Bundle participants = new Bundle();
				// Without a current call the participants screen gets an empty list.
				participants.putSerializable("participantlist",
						call != null ? call.getRemoteContactInfosList() : new java.util.Vector<ContactInfo>());
				home.showParticipants(participants, fragmentManager);
			} else {
				Bundle args = new Bundle();
				// The request code itself is passed to the contact picker as its "type".
				args.putInt("type", reason);
				home.openContactPicker(args, fragmentManager);
			}
		});
	}

	void showCallNotice(int noticeType) {
		final FragmentActivity activity = activityRef.get();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				// The activity is cast to HomeScreenActivity; values other than 1, 2 and 3 show
				// nothing.
				if (noticeType == 1) {
					((HomeScreenActivity) activity).showFirstCallNotice();
				} else if (noticeType == 2) {
					((HomeScreenActivity) activity).showSecondCallNotice();
				} else if (noticeType == 3) {
					((HomeScreenActivity) activity).showThirdCallNotice();
				}
			});
		}
	}

	void refreshHomeScreen() {
		FragmentActivity activity = activityRef.get();
		if (activity instanceof HomeScreenActivity) {
			((HomeScreenActivity) activity).refreshContent(true);
		}
	}

	/**
	 * Caution: callback is in background thread
	 */
	private NotificationCallback notificationCallback = new NotificationCallback() {

		@Override
		public void onVoiceMailRead() {
			Logger2.info(TAG, "on voice mail read");
			if (callController != null) {
				// The controller's count is stored before the refresh request, so the badge
				// reflects it until the server answers.
				unreadVoicemailCount = callController.getVMCount();

				requestVoiceMessages();

				// Notify Voice messages observers
				ContentObservable observable = ((IrisApp) IrisUtils.getAppContext()).getContentObserver();

				if (observable != null) {
					observable.dispatchChange(false, Uri.parse(context.getString(R.string.voicemailcountupdate)));
				}

			}
		}

		@Override
		public void onVoiceMailArrived(int count) {
			Logger2.info(TAG, "on voice mail Arrived");
			if (callController != null) {
				// Notify Voice messages observers
				ContentObservable observable = ((IrisApp) IrisUtils.getAppContext()).getContentObserver();

				if (observable != null) {
					// Example: stored count 2 and controller count 3 dispatch the voicemail-update
					// URI; 3 then 1 dispatch the count-update URI; equal counts dispatch nothing.
					if (callController.getVMCount() > unreadVoicemailCount) {
						observable.dispatchChange(false, Uri.parse(context.getString(R.string.voicemailupdate)));
					} else if (callController.getVMCount() < unreadVoicemailCount) {
						observable.dispatchChange(false, Uri.parse(context.getString(R.string.voicemailcountupdate)));
					}
				}

				unreadVoicemailCount = callController.getVMCount();
				requestVoiceMessages();
			}

		}

		@Override
		public void onMissedCallArrived() {
			Logger2.info(TAG, "on miss call notification Arrived");
			if (callController != null) {
				// refresh missed calls dots
				missedCallCount = callController.getNewMissedCallsCount();
				refreshMissedCalls();
			}

		}

		@Override
		public void onMissedCallRead() {
			Logger2.info(TAG, "on miss call read notification Arrived");
			if (callController != null) {
				// refresh missed calls dots
				missedCallCount = callController.getNewMissedCallsCount();
				refreshMissedCalls();
			}
		}
	};

	public boolean isCallActive() {
		return callScreenActive;
	}

	void setCallActive(boolean active) {
		// The home screen is refreshed only when the state actually changes, and on the UI thread.
		boolean hasStatusChanged = callScreenActive != active;
		callScreenActive = active;

		if (!isActivityGone() && hasStatusChanged) {

			final FragmentActivity activity = activityRef.get();

			if (activity instanceof HomeScreenActivity) {

				activity.runOnUiThread(() -> {
					((HomeScreenActivity) activity).refreshCallStatus();

					((HomeScreenActivity) activity).refreshCallerInfo();
				});

			}
		}
	}

	public boolean isSuppressed() {
		return this.suppressCallUi;
	}

	/**
	 * current need - show the bridge-Info or call-info
	 * 
	 * @param call
	 * @return
	 */
	public String getRoomCallName(Call call) {
		// Delegates to the call-callback environment created in the constructor or in
		// initializeController.
		return sipEnvironment.getRoomCallName(call);
	}

	/**
	 * @return boolean - true if outgoing calls can be placed
	 */
	public boolean hasAudioEnabled() {
		if (callController != null)
			return callController.isAudioEnabled();

		return false;
	}

	public boolean isVideoEnabled() {
		if (callController != null)
			return callController.isVideoEnabled();

		return false;
	}

	/**
	 * external app can initialize module as well as initiate call
	 */
	public void startCallWithConfig(String configXML) {
		initWithConfig(configXML, true);
	}

	public boolean isActivityGone() {
		// The null checks come first so isFinishing is never called on a missing activity.
		return activityRef == null || activityRef.get() == null || activityRef.get().isFinishing();
	}

	/**
	 * Returns the call type for the number selected.
	 * 
	 * @param number
	 * @return call-type
	 */
	public String getCallType(String number) {
		// Same order as buildRoomInfo: UVS match first, then any room number or alternate number,
		// else "Other".
		String callType = "Other";

		if (uvsInfo != null &&
				( NumberUtils.isSameNumber(number, uvsInfo.b()) || NumberUtils.isSameNumber(number, uvsInfo.c()))) {
			callType = "UVS";
		} else if (conferenceRooms != null && !conferenceRooms.isEmpty()) {
			for (AccountInfo accountInfo : conferenceRooms) {
				if (accountInfo != null && ( NumberUtils.isSameNumber(number, accountInfo.getNumber()) || NumberUtils.isSameNumber(number, accountInfo.getAltNumber()))) {
					callType = "Meet-me";
					break;
				}
			}
		}

		return callType;
	}

	/**
	 * List of UI callbacks for end call
	 *
	 */
	public static class EndCallListenerList implements EndCallListener {

		private ArrayList<EndCallListener> listeners = new ArrayList<EndCallListener>();

		EndCallListenerList() {
			// disabled direct instantiation
		}

		void addListener(EndCallListener listener) {
			// A listener is stored once even if added repeatedly.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public boolean hasNoListeners() {
			return listeners.isEmpty();
		}

		void removeListener(EndCallListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void onCallEnded() {

			// Iterates over an array copy so a listener may remove itself from within onCallEnded.
			EndCallListener[] array = new EndCallListener[listeners.size()];
			array = listeners.toArray(array);

			for (EndCallListener listener : array) {
				if (listener != null) {
					listener.onCallEnded();
				}
			}
		}

	}

	public void removeEndCallListener(EndCallListener listener) {
		// When the last listener goes, the aggregate is unregistered from the controller and
		// dropped, but only while an XSI call manager exists.
		if (endCallListeners != null) {
			if (listener != null)
				endCallListeners.removeListener(listener);

			// Remove if no more listeners
			if (endCallListeners.hasNoListeners() && CallController.getInstance().getXsiCallManager() != null) {
				if (callController != null) {
					callController.removeEndCallListener(endCallListeners);
					endCallListeners = null;
				}
			}
		}
	}

	/**
	 * Ask callController to inform when calls have ended
	 */
	public void setEndCallListener(EndCallListener listener) {
		// The aggregate listener is created and registered once, and only when the controller has
		// an XSI call manager; until then listeners passed in are not kept.
		if (endCallListeners == null && CallController.getInstance().getXsiCallManager() != null) {
			endCallListeners = new EndCallListenerList();

			if (callController != null) {
				callController.setEndCallListener(endCallListeners);
			}
		}

		if (endCallListeners != null && listener != null) {
			endCallListeners.addListener(listener);
		}
	}

	public void notifyAppBackground() {
		if (callController != null) {
			Logger2.info(TAG, "call notifyApplicationOnBackground on application goes background");
			if (!isActivityGone()) {
				// The attached activity is cast to HomeScreenActivity whenever it is alive.
				HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
				homeScreenActivity.onAppBackground();
			}
		}
	}

	public int getVoicemailCount() {
		// Returns 0 while voicemail is disabled, whatever count was received.
		if (isVoicemailEnabled()) {
			return unreadVoicemailCount;
		}
		return 0;
	}

	public String lookupUserName(String number) {
		// Services load lazily on first use; a failed load returns "" and is tried again on the
		// next call.
		if (userServices == null)
			// loads user services from XSI
			loadServiceList();

		if (userServices == null) {
			return "";
		}

		for (d_2 dirEntry : userServices) {
			// The first service whose b() is the same number as the argument wins, and its a() is
			// returned.
			if (NumberUtils.isSameNumber(dirEntry.b(), number)) {
				return dirEntry.a();
			}
		}

		return "";
	}

	/**
	 * Store user profile data
	 * 
	 * @param userProfile
	 */
	public void setUserProfile(UserProfileData userProfile) {
		this.userProfile = userProfile;
	}

	public void setConfigDetails(ConfigDetailsBean configDetails) {
		this.configDetails = configDetails;
	}

	public CallFragment getCallUiHelper() {
		if (callUiHelperListener == null) {
			callUiHelperListener = new CallFragment();
		}
		return callUiHelperListener;
	}

	public void setSuppressCallUi(boolean suppress) {
		suppressCallUi = suppress;
	}

	/**
	 * Suppress call ui and show the call dialog
	 */
	public void showChooser() {
		// Suppressing call UI also stops a waiting CallUiThread and keeps SIP from connecting in a
		// later initWithConfig.
		suppressCallUi = true;

		final FragmentActivity activity = activityRef != null ? activityRef.get() : null;
		if (activity != null) {
			activity.runOnUiThread(() -> showCallDialog(activity));
		}
	}

	public void release(boolean onDestroy) {
		// Exceptions, such as one from a controller that is already null, are only logged.
		try {
			((CallController) callController).removeActiveCallsUpdateListener(callActivityHelper);
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage(), e);
		}

		selectedRoom = null;

		if (onDestroy) {
			// Notifications are unregistered before the controller reference is dropped, because
			// unregistering goes through the controller.
			unregisterNotifications();

			// lets destroy the manager
			callController = null;
			initialized = false;
			// The next getInstance creates a new manager and a new controller.
			instance = null;
		}
	}

	/**
	 * Show chooser to proceed with call request
	 * 
	 * @return
	 */
	public boolean tryShowChooser() {
		boolean handled = false;
		if (callController != null) {
			// Only a chooser mode with call type 1 is handled here; for anything else the method
			// returns false.
			ICallRequestMode requestMode = callController.getChooserMode();

			if (requestMode != null && requestMode.getCallType() == 1) {
				showChooser();
				handled = true;
			}
		}

		return handled;
	}

	public void loadConferenceRooms() {
		// Rooms are loaded only when CallSettings reports a server version above the checked one;
		// the reads use a request manager created from the stored credentials.
		if (!CallSettings.getInstance().isBroadWorksVersionAbove20())
			return;

		XsiService xsiService = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials());

		try {
			// A SearchError keeps the previous room list.
			conferenceRooms = xsiService.getCallLogs();
		} catch (SearchError e) {
			Logger2.error(Logger2.tagOf(CallingModuleManager.class), "", e);
		}

		// load only if the SKU is audio/video sku
		if (CallingModuleManager.getInstance().isBroadtouchAudioSku() || CallingModuleManager.getInstance().isBroadtouchVideoSku()) {
			try {
				uvsInfo = xsiService.getVoiceMailSettings();
				if (uvsInfo != null && !TextUtils.isEmpty(uvsInfo.b())) {
					XsiSessionManager.putBridgeId(uvsInfo.a(), uvsInfo.b());
				}
			} catch (SearchError e) {
				Logger2.error(Logger2.tagOf(CallingModuleManager.class), "", e);
			}
		}

	}

	public CallLogEntry getSelectedRoom() {
		return selectedRoom;
	}

	public void setLoggingInfo(boolean enable, boolean enablePacketLoss, String logFolderPath) {

		if (callController != null) {
			// App logging preferences change only when a controller exists.
			AppPreferences.setLoggingEnabled(enable);
			AppPreferences.setLogWritingEnabled(enable);

			this.callController.setLoggingInfo(enable, enablePacketLoss, logFolderPath);
		}

	}

	public v getUvsInfo() {
		return uvsInfo;
	}

	public int getMissedCallCount() {
		return missedCallCount;
	}

	public UserProfileData getUserProfile() {
		return userProfile;
	}

	public boolean hasConfig() {
		return !TextUtils.isEmpty(configXml);
	}

	public int countUnreadMessages(List<l> messages) {
		int unreadCount = 0;
		if (messages != null && messages.size() > 0) {
			for (l message : messages) {
				// A message counts as unread when its E() returns false.
				if (!message.E()) {
					unreadCount++;
				}
			}
		}
		return unreadCount;
	}

	public void saveSubscriptionIds() {
		List<AccessDevice> remoteOfficePhoneNumbers = XsiSessionManager.getInstance().getDevices();
		// Nothing is saved without a device list.
		if (remoteOfficePhoneNumbers == null) {
			return;
		}

		CallPreferences ucConfig = CallController.getInstance().getUCConfiguration();
		List<String> sharedCallAppearanceIndexingList = new ArrayList<>();
		List<String> busyLampFieldIndexingList = new ArrayList<>();

		Gson gson = new Gson();

		// When isMnoSca() is false both lists stay empty and are still saved as "[]", replacing
		// earlier values.
		if (ucConfig.isMnoSca() && remoteOfficePhoneNumbers != null) {
			for (AccessDevice remoteOfficePhoneNumber : remoteOfficePhoneNumbers) {
				// Devices are matched by id against the alternate number for the incoming list and
				// against the short number for the outgoing list; one device can land in both.
				if (remoteOfficePhoneNumber.getId().equals(ucConfig.getAlternateNumber())) {
					sharedCallAppearanceIndexingList.add(remoteOfficePhoneNumber.getLabel());
				}

				if (remoteOfficePhoneNumber.getId().equals(ucConfig.getShortNumber())) {
					busyLampFieldIndexingList.add(remoteOfficePhoneNumber.getLabel());
				}
			}
		}

		RestorePrefs.saveScaIncomingLinePort(gson.toJson(sharedCallAppearanceIndexingList));
		RestorePrefs.saveScaOutgoingLinePort(gson.toJson(busyLampFieldIndexingList));
	}


	/**
	 * Checks if the configured XSI root or action path differ from the stored ones.
	 * If so, XSI reconfigure is done in initializeController method.
	 */
	public boolean needsXsiReconfigure() {

		int uTokenType = PreferenceUtil.getGlobalInt("uTokenType", -1);
		// only checked while no token type is stored
		if (uTokenType != -1) {
			return false;
		}

		// Stored KEY_CONFIG_* values win; the uServerAdd and uAction values serve only as their
		// defaults.
		String xsiRoot = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getGlobalString("uServerAdd", ""));
		String xsiActionPath = PreferenceUtil.getGlobalString("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getGlobalString("uAction", ""));

		boolean reconfigure = false;

		if (configDetails != null) {
			String newXsiRoot = configDetails.getXsiRoot();
			String newXsiActionPath = configDetails.getXsiActionPath();
			// paths given without trailing slash
			xsiRoot = IrisUtils.withTrailingSlash(xsiRoot);
			newXsiRoot = IrisUtils.withTrailingSlash(newXsiRoot);

			// Values that differ only in letter case do not trigger a reconfigure, and an empty
			// configured value never does.
			if (!TextUtils.isEmpty(newXsiRoot) && !newXsiRoot.equalsIgnoreCase(xsiRoot)) {
				reconfigure = true;
			}

			// slashes around the action-path
			xsiActionPath = IrisUtils.withSlashes(xsiActionPath);
			newXsiActionPath = IrisUtils.withSlashes(newXsiActionPath);

			if (!TextUtils.isEmpty(newXsiActionPath) && !newXsiActionPath.equalsIgnoreCase(xsiActionPath)) {
				reconfigure = true;
			}
		}

		return reconfigure;
	}

	public boolean isVoipEnabled() {
		return AppPreferences.isVoipModeActive();
	}

	/**
	 * Refresh visual voicemails once a day
	 */
	public void refreshVoicemails() {
		if (!isVisualVoicemailEnabled() || XsiSessionManager.getInstance().getCredentials() == null) {
			return;
		}

		Logger2.info(TAG, "refreshVoiceMails");

		boolean refreshEnabled = true;
		// Example: a last refresh at 09:00 today skips the refresh, one at 23:00 yesterday allows
		// it; day, month and year are compared in the default calendar.
		long lastRefreshTime = PreferenceUtil.getVisualVmLastRefreshedTime();

		if (lastRefreshTime > 0L) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(lastRefreshTime));

			// A refresh on the same day as the last one is skipped.
			int lastDay = cal.get(Calendar.DAY_OF_MONTH);
			Calendar now = Calendar.getInstance();
			if (now.get(Calendar.DAY_OF_MONTH) == lastDay && now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
					&& now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
				refreshEnabled = false;
			}
		}

		// Without a known server version a session is opened first and verification runs only if a
		// version arrives; with a version, verification runs directly. Success and failure both
		// store the current time, so a failed attempt is not repeated on the same day.
		if (refreshEnabled) {
			(XsiSessionManager.getInstance().getBroadWorksVersion() == null
					? XsiSessionManager.getInstance().observeSession(false).flatMap(versionResponse -> {
						if ((h_2) versionResponse.get() != null) {
							return XsiSessionManager.getInstance().observeVerification()
									.flatMap(verified -> io.reactivex.Flowable.just(Boolean.TRUE));
						}
						return io.reactivex.Flowable.just(Boolean.FALSE);
					})
					: XsiSessionManager.getInstance().observeVerification())
					.subscribeOn(((IrisApp) context).getAppComponent().getScheduler())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(result -> PreferenceUtil.putUserLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", System.currentTimeMillis()),
							throwable -> onVisualVoicemailError(throwable));

		}

	}

	private void onVisualVoicemailError(Throwable t) throws Exception {
		Logger2.error(TAG, "Error while calling Visual VoiceMail Refresh", t);
		// save last time of call to shared preference
		PreferenceUtil.putUserLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", System.currentTimeMillis());
	}

	private boolean isVoicemailEnabled() {
		// Voicemail counts as enabled only in client modes that need SIP: without config details
		// it follows the restriction flag, in UCaaS mode the UCaaS voicemail config decides,
		// otherwise the other voicemail config; with neither config, false.
		if (ClientMode.getInstance().isSipRequired()) {
			ConfigDetailsBean detailsBean = HttpManager.getInstance().getConfigDetails();
			if (detailsBean == null) {
				return !IrisUtils.isVoicemailRestricted();
			}

			if (IrisUtils.isUcaasMode() && detailsBean.getuCaaSVMConfigDetail() != null) {
				Logger2.info(TAG, "uCaaS VM Enabled ::" + detailsBean.getuCaaSVMConfigDetail().isVmEnabled());
				return detailsBean.getuCaaSVMConfigDetail().isVmEnabled();
			}

			if (detailsBean.getBkwsVMConfigDetail() != null) {
				Logger2.info(TAG, "BkWS VM Enabled ::" + detailsBean.getBkwsVMConfigDetail().isVmEnabled());
				return detailsBean.getBkwsVMConfigDetail().isVmEnabled();
			}
		}

		return false;
	}

	public boolean isVisualVoicemailEnabled() {
		// Requires voicemail to be enabled; missing config details mean visual voicemail is on.
		if (isVoicemailEnabled()) {
			ConfigDetailsBean detailsBean = HttpManager.getInstance().getConfigDetails();
			if (detailsBean == null) {
				return true;
			}

			if (IrisUtils.isUcaasMode() && detailsBean.getuCaaSVMConfigDetail() != null) {
				return detailsBean.getuCaaSVMConfigDetail().isVisualVMEnabled();
			} else if (detailsBean.getBkwsVMConfigDetail() != null) {
				return detailsBean.getBkwsVMConfigDetail().isVisualVMEnabled();
			}
		}

		return false;
	}

	/**
	 * get the voicemail center number for the current user
	 * 
	 * @return voice mail center number
	 */
	public String getVoicemailCenterNumber() {
		// Order: UCaaS voicemail config in UCaaS mode, otherwise the other voicemail config, then
		// the user's own number, then the extension; null when all are missing.
		String vmCenterNumber = null;
		ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();

		if (configDetailsBean != null) {
			if (IrisUtils.isUcaasMode() && configDetailsBean.getuCaaSVMConfigDetail() != null) {
				vmCenterNumber = configDetailsBean.getuCaaSVMConfigDetail().getVmCenterNumber();
			} else if (configDetailsBean.getBkwsVMConfigDetail() != null) {
				vmCenterNumber = configDetailsBean.getBkwsVMConfigDetail().getVmCenterNumber();
			}
		}

		if (TextUtils.isEmpty(vmCenterNumber) && getUserProfile() != null) {
			// fall back to the own number or the extension
			vmCenterNumber = getUserProfile().getOwnPhoneNumber();
			if (TextUtils.isEmpty(vmCenterNumber)) {
				vmCenterNumber = getUserProfile().getExtension();
			}
		}

		return vmCenterNumber;
	}

	public void applyPersonaConfig() {
		// Each setting is applied only when its preference key exists; otherwise the current
		// values stay.
		if (PreferenceUtil.hasKey("config_persona_enabled")) {
			ConfigDetailsBean detailsBean = HttpManager.getInstance().getConfigDetails();
			if (detailsBean != null) {
				detailsBean.setDualPersonaEnabled(String.valueOf(PreferenceUtil.getUserBoolean("config_persona_enabled", false)));
			}
			CallController.getInstance().getUCConfiguration().setPersonaEnabled(PreferenceUtil.getUserBoolean("config_persona_enabled", false));
		}

		if (PreferenceUtil.hasKey("config_deploymenttype")) {
			CallController.getInstance().getUCConfiguration().setDeploymentType(PreferenceUtil.getUserString("config_deploymenttype", "ott"));
		}
	}

	/**
	 * @return true if meet me rooms were loaded
	 */
	public boolean hasMeetMeRooms() {
		return conferenceRooms != null && conferenceRooms.size() > 0;
	}

	/**
	 * @return true if the user's own conference room is known: the selected meet-me room or the
	 * UVS bridge with a number
	 */
	public boolean isMyRoomProvisioned() {
		return selectedRoom != null || (uvsInfo != null && !TextUtils.isEmpty(uvsInfo.b()));
	}

	/**
	 * The selected meet-me room as bridge info: its conference ids and its dial-in numbers (type
	 * "MyRoom"); null without a selected room.
	 */
	public ConferenceBridgeInfo getConferenceInfo() {
		if (selectedRoom == null) {
			return null;
		}
		ConferenceBridgeInfo info = new ConferenceBridgeInfo(selectedRoom.getConferenceId(), selectedRoom.getOwnConferenceId());
		AccountInfo bridge = selectedRoom.getBridge();
		if (bridge != null) {
			// Empty numbers are skipped, so the list holds zero to two entries.
			if (!TextUtils.isEmpty(bridge.getNumber())) {
				info.getPhoneNumbers().add(new BridgePhoneNumber("MyRoom", bridge.getNumber()));
			}
			if (!TextUtils.isEmpty(bridge.getAltNumber())) {
				info.getPhoneNumbers().add(new BridgePhoneNumber("MyRoom", bridge.getAltNumber()));
			}
		}
		return info;
	}

	/**
	 * @return true if the user's mobility (mobile number) service is known to the call settings
	 */
	public boolean isMobileInformationEnabled() {
		return callController != null && CallSettings.getInstance().hasMobility();
	}

	/**
	 * After a login the shared call appearance ports of the user's devices are stored and the
	 * visual voicemails refreshed (once a day).
	 */
	public void onLoginCompleted() {
		saveSubscriptionIds();
		refreshVoicemails();
	}

	/**
	 * this is to decide if the voip mode is enabled
	 * 
	 * @return
	 */
	private boolean isVoipConfigEnabled() {
		CallPreferences ucConfig = CallController.getInstance().getUCConfiguration();

		// Without a UC configuration this reports true, which disallows video in meet-me mode.
		if (ucConfig != null) {
			return ucConfig.isAudioMedia();
		}
		return true;
	}

	public void sendDtmf(char item) {
		if (callController != null) {
			Logger2.info(TAG, "Sending DTMF : " + item);
			callController.sendDTMF(item);
		}
	}

	public void handleDeepLink(final String action, final List<String> recipients) {
		if (isActivityGone()) {
			return;
		}

		// Only the first recipient is used, and nothing happens without recipients or an attached
		// activity. The action is lowercased with Locale.ROOT so matching does not depend on the
		// device language; unknown actions fall back to dialPhoneNumber.
		if (recipients != null && recipients.size() > 0) {
			String number = recipients.get(0);

			Logger2.info(TAG, "handleDeepLink, action : " + action + "\t recipients : " + number);
			switch (action.toLowerCase(java.util.Locale.ROOT)) {
				case "callvoipvideo": {
					placeCallFromDeepLink(number, false);
					break;
				}
				case "callback": {
					DialManager.getInstance().dialNumberDirect(getActivity(), number, 1, 1);
					break;
				}
				case "callvoip": {
					placeCallFromDeepLink(number, true);
					break;
				}
				case "callthrough": {
					DialManager.getInstance().dialNumberDirect(getActivity(), number, 1, 0);
					break;
				}
				default: {
					DialManager.getInstance().dialPhoneNumber(getActivity(), number, 1);
					break;
				}
			}
		}
	}
	
	/**
	 * Place call from deep link
	 * 
	 * @param recipient
	 * @param isAudioCall
	 */
	private void placeCallFromDeepLink(String recipient, boolean isAudioCall) {
		// Audio deep links need the record-audio permission, video ones audio and camera
		// permissions.
		if (!isActivityGone() && CallCapabilityManager.getInstance().isCallAllowed(activityRef.get())) {
			if (isAudioCall)
				PermissionManager.checkRecordAudioPermission(activityRef.get(), () -> placeUrlSchemeCall(recipient));
			else
				PermissionManager.checkAudioAndCameraPermissions(activityRef.get(), () -> placeUrlSchemeCallAlt(recipient));
		}
	}

	/**
	 * Fetch the dual persona option from the server
	 */
	public void fetchDualPersonaOption() {
		// The task's result is stored in its onPostExecute, which AsyncTask runs on the main
		// thread.
		new DualPersonaTask().execute(new Void[0]);
	}

	/**
	 * Fetch dual persona call option details from XSI and broadcast it to app
	 */
	private class DualPersonaTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... voids) {

			try {
				// Cleared so lookupUserName reloads the services from the server instead of using
				// the cached list.
				userServices = null;

				String userName = lookupUserName(CallSettings.getInstance().getOwnPhoneNumber());

				XsiService xsiService = CallController.getInstance().getXsiRequestManager();
				if (xsiService != null) {
					// The result is 2 when this service option is enabled, 1 when it exists but is
					// disabled and the directory entry for the user's own name is enabled,
					// otherwise 0; a SearchError also gives 0.
					i_2 hcsService = xsiService.getCallServiceOption(206);

					if (hcsService != null) {
						if (hcsService.isEnabled()) {
							return 2;
						}
						if (!TextUtils.isEmpty(userName)) {
							d_2 serviceInstance = xsiService.getDirectoryEntry(userName);
							if (serviceInstance != null && serviceInstance.isEnabled()) {
								return 1;
							}
						}
					}
				}
			} catch (SearchError sre) {
				Logger2.error(TAG, "Error while get dual persona", sre);
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer checkBoxVisiblity) {
			Logger2.info(TAG, "Dual Persona Call Option " + checkBoxVisiblity);
			// Store the dual persona option to preferences
			AppPreferences.setPersonaManagement(checkBoxVisiblity);

			// Listeners learn of the change through a local broadcast; the notification service is
			// started only when call-control notifications or the widget are on.
			LocalBroadcastManager.getInstance(context)
					.sendBroadcast(new Intent("dual_persona_call_option_update"));

			if (IrisUtils.isCallControlNotificationEnabled() || IrisUtils.isCallControlWidgetEnabled()) {
				IrisUtils.startNotificationService(context, "notification_update_call_from");
			}
		}
	}

	public ActiveCallFragment getContactHelper() {
		if (contactHelper == null) {
			contactHelper = new ActiveCallFragment();
		}

		return contactHelper;
	}

	public void showNativeCallUi() {
		// The home screen is told a native call started; pending upgrade actions run only while no
		// call screen is active.
		if (!isActivityGone()) {
			((HomeScreenActivity) activityRef.get()).onNativeCallStarted();
			if (!callScreenActive) {
				AutomaticUpgradeManager.getInstance().processPendingAction((BaseActivity) activityRef.get());
			}
		}
	}

	/* Callbacks from CallingModule for contacts */

	@Override
	public void onSearchResults(ArrayList<ContactInfo> results, String number, u lookupResult, int resultCount) {
		// A copy of the listener list is iterated so callbacks can change the original.
		for (ContactsCallback lcb : new ArrayList<ContactsCallback>(pendingListeners)) {
			lcb.onSearchResults(results, number, lookupResult, resultCount);
		}
	}

	@Override
	public void onResults(ArrayList<ContactInfo> results, List<u> lookupList, String number) {

		// Picks the best of several results and caches it with a timestamp, takes a single result
		// as is, or marks the number as a pending lookup when there are none. The registered
		// request then merges the lookup list; once it is done, merged results trigger the user-id
		// search, and an empty outcome is replaced by a contact carrying the request's fallback
		// name.
		ContactSearchRequest searchRequest = CallLookupQuery.lookupFor(number);

		// use this variable to aggregate all the results for enterprise search
		ArrayList<ContactInfo> bestResults = new ArrayList<ContactInfo>();

		if (results != null && results.size() > 0) {

			// consolidate search results
			if (results.size() > 1) {
				ContactInfo bestMatch = ContactsManager.getInstance().filterSearchResults(results, searchRequest);
				results.clear();

				if (bestMatch != null) {
					ContactsManager.getInstance().cacheContactInfo(bestMatch, number);

					// Store new contact to the local cache
					ContactsManager.getInstance().saveContactTimestamp(
							ContactsManager.getInstance().toContact(bestMatch));
					bestResults.add(bestMatch);
				}
			} else {
				bestResults.add(results.get(0));
			}
		} else {
			// Add to the pending lookup for search in future for this Number.
			ContactsManager.getInstance().addPendingLookup(number);
		}

		// update the searchRequest
		boolean hasResults = false;

		if (searchRequest != null) {
			// mergeResults reports whether the merged lookup list gave results; that value decides
			// the user-id search and the release below.
			hasResults = searchRequest.mergeResults(lookupList);

			if (bestResults.size() > 0) {
				int newCount = searchRequest.getCount() + bestResults.size();
				searchRequest.setCount(newCount);
			}

			// Check if Enterprise search finished or not.
			if (searchRequest.isDone()) {
				if (hasResults) {
					// This replaces bestResults, even a non-empty one, and may return null.
					bestResults = lookupEnterpriseContact(searchRequest);
				}
				// No results from Enterprise search, use the fallback name
				if (bestResults == null || bestResults.size() == 0) {

					ContactsManager.getInstance().addPendingLookup(number);

					if (searchRequest != null) {
						ContactInfo tmp = new ContactInfo();
						tmp.setDisplayName(searchRequest.getFallbackName());

						if (bestResults == null) {
							bestResults = new ArrayList<ContactInfo>();
						}

						bestResults.add(tmp);
					}
				}
			}
		}

		for (ContactsCallback lcb : new ArrayList<ContactsCallback>(pendingListeners)) {
			lcb.onResults(bestResults, lookupList, number);
		}

		if (searchRequest != null && hasResults) {
			searchRequest.addState(ContactSearchRequest.ENTERPRISE_RESULTS);
			CallLookupQuery.release(searchRequest.getNumber());
		} else {
			// Without merged results the request is not released, and clearing below then depends
			// only on bestResults.
			searchRequest = null;
		}

		// If both are missing, listeners and the pending mark stay, so a later onResults for the
		// number still reaches them.
		if (searchRequest != null || bestResults.size() > 0) {
			pendingListeners.clear();
			pendingLookups.remove(number);
		}

	}

	@Override
	public void onSearchError(SearchError error) {
		for (ContactsCallback lcb : new ArrayList<ContactsCallback>(pendingListeners)) {
			lcb.onSearchError(error);
		}

		// An error ends every lookup: all registered requests, listeners and pending numbers are
		// dropped.
		CallLookupQuery.releaseAll();
		pendingListeners.clear();
		pendingLookups.clear();
	}
}
