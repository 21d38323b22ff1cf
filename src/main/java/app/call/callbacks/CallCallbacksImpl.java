/*
 * Implements the calling module's callback interface for the app: configuration queries are
 * answered from stored preferences and app utilities, and call-state events switch the home
 * screen's call UI. Avatar requests turn a number into a contact lookup whose results go to
 * ContactImageCallback, which may fetch a vCard before drawing. Room calls are recognised in three
 * methods by parsing the second ';' segment of the dialed number into a room id. Call screen and
 * avatar updates are posted to the activity's or view's UI thread.
 */
package app.call.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.Analytics;
import app.calls.RingSplashNotification;
import app.logging.Logger2;
import app.util.IntentFactory;
import app.xsi.conference.ConferenceData;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.swisscom.businesstelephony.android.R;

import app.actions.ContactsManager;
import app.actions.MUCManager;
import app.actions.RoomManager;
import app.actions.XsiSessionManager;
import app.cache.AvatarCache;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestorePrefs;

public class CallCallbacksImpl implements ICallCallbacks {

    /**
     * Package-private so that ContactImageCallback can reach it for the avatar cache and drawable
     * generator. It also supplies string resources for getRoomCallName.
     */
    Context context;

    /**
     * A single Gson instance, reused to parse the JSON lists of SCA line ports.
     */
    private Gson gson;

    CallCallbacksImpl(Context context) {
        this.context = context;
        this.gson = new Gson();
    }

    @Override
    public String getFormFactor() {
        return null;
    }

    @Override
    public boolean isFipsEnabled() {
        return false;
    }

    @Override
    public int getMessageCount() {
        // The application context is cast to IrisApp. With no database manager, the unread count
        // reported is 0.
        DatabaseManager dbMgr = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (null != dbMgr) {
            return dbMgr.getUnreadCount();
        }
        return 0;
    }

    @Override
    public String getNameDisplayOrder() {
        return RestorePrefs.getDisplayNameOrder();
    }

    @Override
    public String getShortNameOrder() {
        return RestorePrefs.getShortName();
    }

    @Override
    public void storeCallSettings(m callSettings) {
        RestorePrefs.storeCallSettings(callSettings);
    }

    @Override
    public void clearRestoreInfo() {
        RestorePrefs.clearRestoreInfo();
    }

    @Override
    public void storeRestoreInfo(String key, m callSettings) {
        RestorePrefs.storeRestoreInfo(key, callSettings);
    }

    @Override
    public boolean hasFunctionChat() {
        return IrisUtils.isFullMode();
    }

    @Override
    public boolean areLogsDisabled() {
        return IrisUtils.getAppContext().getResources().getBoolean(R.bool.disable_logging);
    }

    @Override
    public boolean areAllHTTPCertificatesAllowed() {
        return false;
    }

    @Override
    public boolean isOldLoginProcedure() {
        return false;
    }

    @Override
    public String getOwnLinePort() {
        return RestorePrefs.getOwnLinePort();
    }

    @Override
    public List<String> getScaIncomingLinePort() {
        // The stored value is parsed as a JSON string array, so ["a","b"] yields a two-element
        // list. Gson returns null when the stored string is null.
        return gson.fromJson(RestorePrefs.getScaIncomingLinePort(), new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    @Override
    public List<String> getScaOutgoingLinePort() {
        return gson.fromJson(RestorePrefs.getScaOutgoingLinePort(), new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    @Override
    public void displayDefaultImage(ImageView avatarImageView) {
        // Posted to the view so the placeholder is drawn on its UI thread, even when this is
        // called from a background callback.
        avatarImageView.post(() -> showDefaultImage(avatarImageView));
    }

    @Override
    public void displayImage(String name, String phoneNumber, String[] contactIds, ImageView avatarImageView) {
        // Drawing is asynchronous: the number goes through a contact lookup and
        // ContactImageCallback sets the image later. An empty number leaves the view untouched.
        loadImageForNumber(name, phoneNumber, contactIds, avatarImageView);
    }

    @Override
    public void displayRoomImage(Call call, ImageView avatarImageView) {
        // The room id sits in the second ';' segment. For example, "123;roomid=abc#" gives
        // "roomid=abc#", removing '#' gives "roomid=abc", and the text after the first '=' gives
        // "abc". A segment without "roomid" is used whole.
        String[] usernames = call.getOriginalDialedNumber().split(";");
        if (usernames.length > 1) {
            String roomId = usernames[1].replaceAll("#", "");
            if (roomId.contains("roomid")) {
                roomId = roomId.substring(roomId.indexOf("=") + 1);
            }

            // With no matching contact, or no second segment, the default avatar is shown instead.
            Contact2 contact = ContactsManager.getInstance().findContactByPrivateId(roomId);
            if (contact != null) {
                loadImageForNumber(contact.getDisplayName(), contact.getNumber(), null, avatarImageView);
            } else {
                displayDefaultImage(avatarImageView);
            }
        } else {
            displayDefaultImage(avatarImageView);
        }
    }

    @Override
    public boolean hasJoinedRoom(Call call) {
        String[] usernames = call.getOriginalDialedNumber().split(";");
        if (usernames.length > 1) {
            String roomId = usernames[1].replaceAll("#", "");
            if (roomId.contains("roomid")) {
                roomId = roomId.substring(roomId.indexOf("=") + 1);
            }

            Contact2 contact = ContactsManager.getInstance().findContactByPrivateId(roomId);
            // A room with no owner IMP id cannot be mapped to a chat room JID, so it counts as not
            // joined.
            if (contact != null && !TextUtils.isEmpty(contact.getOwnerImpId())) {
                String rawRoomJID = RoomManager.getInstance().getChatRoomId(contact.getContactId(), contact.getOwnerImpId());
                // Check if room is active (i.e. if self has joined)
                return MUCManager.getInstance().isRoomActive(rawRoomJID);
            }
        }

        return false;
    }

    @Override
    public void onForceLogout() {
        forceLogout();
    }

    /**
     * With auto-login on and the activity alive, signOut runs on the main looper. With auto-login
     * on and no activity, a deregister intent starts the home screen up to API level 28; on newer
     * levels a force-logout notification is posted. With auto-login off, a login-failed action is
     * broadcast locally instead.
     */
    private void forceLogout() {
        if (IrisUtils.isAutoLoginEnabled()) {
            if (!CallingModuleManager.getInstance().isActivityGone()) {
                Logger2.debug("ICallCallbacksImpl", "called logout");
                // The cast assumes the tracked activity is a HomeScreenActivity.
                new Handler(IrisUtils.getAppContext().getMainLooper()).post(() -> ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).signOut(false));
            } else {
                // From API level 29 the platform restricts activity starts from the background,
                // which is why the notification path is used there.
                if (Build.VERSION.SDK_INT <= 28) {
                    Logger2.debug("ICallCallbacksImpl", "Send logout intent");
                    Intent intent = IntentFactory.newActivityIntent(IrisUtils.getAppContext(), HomeScreenActivity.class);
                    intent.setAction("action_de_register");
                    IrisUtils.getAppContext().startActivity(intent);
                } else {
                    // The logout state is updated before the notification is posted. Reusing id
                    // 1002 replaces any earlier notification posted with that id.
                    Logger2.debug("ICallCallbacksImpl", "Send logout through notification");
                    ((IrisApp) IrisUtils.getAppContext()).updateLogoutState(false, null);
                    ((IrisApp) IrisUtils.getAppContext()).getNotificationManager().notify(1002, ((IrisApp) IrisUtils.getAppContext()).getForceLogoutNotification());
                }
            }

        } else {
            Logger2.debug("ICallCallbacksImpl", "cancel logout process");
            Intent intent = new Intent();
            intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED");
            LocalBroadcastManager.getInstance(IrisUtils.getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onNewCallPushNotification() {
        // Track event for push notifications usage
        Analytics.getInstance().trackEvent("Calling", "Incoming", "voip");
    }

    @Override
    public void onPNForceLogout() {
        // Same implementation as forced logout
        forceLogout();
    }

    @Override
    public void requestNumber(int reason) {
        CallingModuleManager.getInstance().openHomeScreenSection(reason);
    }

    @Override
    public void notifyInCall() {
        // With no live activity there is no UI to switch, so nothing happens.
        if (CallingModuleManager.getInstance().isActivityGone()) {
            return;
        }

        Activity activity = CallingModuleManager.getInstance().getActivity();
        // A HomeScreenActivity that is still booting gets a 200 ms delay; otherwise the delay is
        // 0.
        int delay = activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isBootingApp() ? 200 : 0;

        // The Handler is created inside runOnUiThread, so it binds to the main looper. The steps,
        // in order: mark the call active, rebuild the call screen, show it, and refresh the
        // fragments.
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> new Handler().postDelayed(() -> {
            CallingModuleManager.getInstance().setCallActive(true);
            CallingModuleManager.getInstance().refreshNewCallScreen();
            CallingModuleManager.getInstance().showCallScreenOnUi();
            CallingModuleManager.getInstance().refreshFragments();
        }, delay));
    }

    @Override
    public void notifyNoCall() {
        if (CallingModuleManager.getInstance().isActivityGone()) {
            return;
        }

        Activity activity = CallingModuleManager.getInstance().getActivity();
        int delay = activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isBootingApp() ? 200 : 0;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> new Handler().postDelayed(() -> {
            // This reverses notifyInCall: the flag is cleared and the call fragment removed before
            // the fragments refresh and showNativeCallUi runs.
            CallingModuleManager.getInstance().setCallActive(false);
            CallingModuleManager.getInstance().removeCallFragment();
            CallingModuleManager.getInstance().refreshFragments();
            CallingModuleManager.getInstance().showNativeCallUi();
        }, delay));
    }

    @Override
    public void onCurrentCallDurationChanged(Call call, String t) {
        // The formatted duration t goes to the call bar unchanged; the call argument is unused.
        CallingModuleManager.getInstance().updateCallBar(t);
    }

    // Show ring splash
    @Override
    public void notifyRingSplash(RingSplashNotification notification) {
        if (CallingModuleManager.getInstance().isActivityGone()) {
            return;
        }

        Activity activity = CallingModuleManager.getInstance().getActivity();

        int delay = activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isBootingApp() ? 200 : 0;

        // A ring splash only refreshes the home screen, with the same boot delay; the notification
        // argument is not read.
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> new Handler().postDelayed(() -> CallingModuleManager.getInstance().refreshHomeScreen(), delay));
    }

    @Override
    public void notifyEmergencyNumberDial(String onNetNumber) {
        // Dialing an emergency number turns off launch-from-native; the number itself is ignored.
        IrisUtils.setLaunchFromNativeEnabled(IrisUtils.getAppContext(), false);
    }

    @Override
    public Bitmap getCallNotificationDisplayImage(Call call) {
        // The cache is keyed here by the call's display name. Null is returned when nothing is
        // cached.
        BitmapDrawable avatarBitmapDrawable = AvatarCache.getInstance(IrisUtils.getAppContext()).getAvatar(call.getDisplayName());
        if (null != avatarBitmapDrawable) {
            return avatarBitmapDrawable.getBitmap();
        }

        return null;
    }

    @Override
    public ConferenceData getConferenceData(String bridgeId, String conferenceId, String myInfoConferenceId) {
        return CallingModuleManager.getInstance().buildRoomInfo(bridgeId, conferenceId, myInfoConferenceId, null);
    }

    @Override
    public ConferenceData getMyRoomInfoData() {

        // When there is no user profile or no matching contact, an empty ConferenceData is
        // returned rather than null.
        ConferenceData myRoomData = new ConferenceData();
        UserProfileData userProfileData = CallingModuleManager.getInstance().getUserProfile();
        if (null == userProfileData) {
            Logger2.debug("ICallCallbacksImpl", "UserProfileData is Null in ICallCallbacksImpl.getMyRoomInfoData");
            return myRoomData;
        }

        // The user's own contact entry supplies the room: its user id gives the bridge id, and its
        // conference id selects the conference.
        Contact2 contact = ContactsManager.getInstance().findContactByImpId(userProfileData.getImpId());
        ContactInfo contactInfo = null;
        if (null != contact) {
            contactInfo = ContactsManager.getInstance().toContactInfo(contact);
        }

        if (null != contactInfo) {
            String bridgeId = XsiSessionManager.getBridgeIdFor(contactInfo.getUserId());
            return getConferenceData(bridgeId, contactInfo.getConferenceId(), null);
        } else {
            return myRoomData;
        }
    }

    @Override
    public String getRoomCallName(Call call) {
        // Extract usernames
        String[] usernames = call.getOriginalDialedNumber().split(";");
        // Returns null when there is no room segment, no matching contact, or no owner IMP id.
        if (usernames.length > 1) {
            String roomId = usernames[1].replaceAll("#", "");
            if (roomId.contains("roomid")) {
                roomId = roomId.substring(roomId.indexOf("=") + 1);
            }

            Contact2 contact = ContactsManager.getInstance().findContactByPrivateId(roomId);
            if (contact != null && !TextUtils.isEmpty(contact.getOwnerImpId())) {
                // Ownership is an IMP id match that ignores case, so "AbC" matches "abc". Without
                // a user profile, the room is labelled as someone else's.
                if (XsiSessionManager.getInstance().getUserProfile() != null && contact.getOwnerImpId().equalsIgnoreCase(XsiSessionManager.getInstance().getUserProfile().getImpId())) {
                    // Check if room belongs to current user
                    // ("My Rooms" header)
                    return context.getString(R.string.my_room);
                } else {
                    // ("Room" header)
                    return String.format(context.getString(R.string.others_room), IrisUtils.getEntityDisplayName(contact));
                }
            }
        }

        return null;
    }

    @Override
    public void refreshChatInfoForCall(Call call) {
    }

    @Override
    public String getApplicationName() {
        return IrisUtils.getAppName();
    }

    @Override
    public String getCallPushToken() {
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
    }

    @Override
    public String getBusinessPhoneNumber() {
        // Returns the own phone number when it is non-empty, otherwise the extension, and null
        // when there is no user profile.
        return (XsiSessionManager.getInstance().getUserProfile() != null ? (!TextUtils.isEmpty(XsiSessionManager.getInstance().getUserProfile().getOwnPhoneNumber()) ? XsiSessionManager.getInstance().getUserProfile().getOwnPhoneNumber() : XsiSessionManager.getInstance().getUserProfile().getExtension()) : null);
    }

    @Override
    public boolean toShowNumberOnLogin() {
        return false;
    }

    private void showDefaultImage(ImageView imageView) {
        AvatarDrawableGenerator drawableGenerator = new AvatarDrawableGenerator(context);

        // Drawn with "#" as the name text and the bordered style.
        drawableGenerator.loadAvatarDirect(null, imageView, "#", AvatarDrawableGenerator.Companion.getStyleBordered(), null);
    }

    private void loadImageForNumber(String calldisplayname, String number, String[] contactIds, ImageView imageView) {
        Logger2.debug("ICallCallbacksImpl", "phone number " + number);
        // For numeric input, the emptiness check uses the number with its separators stripped. An
        // empty result ends the method, and the view keeps what it shows.
        if (TextUtils.isEmpty(IrisUtils.isNumeric(number) ? PhoneNumberUtils.stripSeparators(number) : number))
            return;

        CallLookupQuery.ContactSearchRequest request;
        // The request carries the raw number, the optional contact ids and the display name. The
        // display name also goes to the callback as the fallback for name-based avatars.
        request = CallLookupQuery.fromNumber(number, contactIds, calldisplayname);
        CallingModuleManager.getInstance().lookupContact(request, new ContactImageCallback(this, imageView, calldisplayname), false);
    }
}
