/*
 * Decides whether a user's meeting room can be shown, joined or dialed, and builds the dial
 * strings for it from app configuration, the user's vCard, local subscriber records and a
 * bridge-info XML blob fetched from the server. The visibility and status checks combine config
 * flags (rooms, my room, cross-launch) with the conference type from the UC call configuration.
 * getDialInfo and getCallRoomStatus are the main entry points built on those checks.
 * fetchMyRoomBridgeInfo must have completed before the bridge-info branches of getDialInfo and the
 * own-room checks can use mBridgeInfo. syncChatRoom chains a room-config fetch into a room-config
 * update, then refreshes the cached config held by MUCManager.
 */
package app.actions;

import android.text.TextUtils;
import android.util.Base64;

import app.calls.prefs.CallPreferences;
import app.logging.Logger2;
import app.xsi.conference.TokenRegistrar;
import app.xsi.contacts.ContactInfo;

import com.swisscom.businesstelephony.android.R;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import app.call.callbacks.CallingModuleManager;
import app.http.HttpManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lazily created singleton reached through getInstance; several methods call getInstance() on
 * themselves, which resolves to this same object.
 */
public class RoomManager {

    private static RoomManager instance;

    /**
     * Parsed bridge details for the current user's room. It is null until fetchMyRoomBridgeInfo
     * gets a successful response, becomes null again when that response carries empty data, and
     * stays unchanged when parsing throws.
     */
    private TokenRegistrar mBridgeInfo;

    private RoomManager() {

    }

    /**
     * Fills config from the fetched room settings and the vCard's semicolon-separated
     * conference-call field, then returns the HTTP update request. The approval flags are carried
     * over unchanged from response. The dial-in number (part 1) also selects the conference type
     * through CallingModuleManager. For confCall "5551234;98765;4321" the dial-in number is
     * "5551234", the conference id "98765" and the security PIN "4321".
     */
    private ObservableSource<Response> configureRoom(MUCRoomSetConfig config, VCardBean bean, String roomJid, MUCRoomConfigResponse response) throws Exception {

        config.setJoinRequiresApproval(response.isJoinRequiresApproval());
        config.setGuestClientRequiresApproval(response.isGuestClientRequiresApproval());

        String conftype = CallingModuleManager.getInstance().getCallType(parseConfCallPart(1, bean.getConfCall()));
        config.setConferenceType(conftype);
        // The match ignores case, so "uvs" also sets the bridge id; other types leave bridgeId
        // untouched, and syncChatRoom later copies it into the cached config as is.
        if (conftype.equalsIgnoreCase("UVS")) {
            config.setBridgeId(ContactsManager.getInstance().getCurrentUser().getBridge());
        }
        config.setPersistentroom(true);
        config.setAnonymity("semianonymous");
        config.setConferenceId(parseConfCallPart(2, bean.getConfCall()));
        config.setDialInNumber(parseConfCallPart(1, bean.getConfCall()));
        config.setSecurityPin(parseConfCallPart(3, bean.getConfCall()));
        return HttpManager.getInstance().setRoomConfigAsync(roomJid, bean.getChat(), config);
    }

    /**
     * Bridges the callback-style fetch into the emitter: each call signals either onNext followed
     * by onComplete, or onError. A non-2xx reply, an empty body or a body without config all
     * produce the same generic error; transport failures are logged first. The cid comes from
     * preferences keyed by the signed-in user's JID.
     */
    private void fetchRoomConfig(String roomJid, ObservableEmitter emitter) throws Exception {
        String cid = PreferenceUtil.getInstance().getCid(HttpManager.getInstance().getUserJid());
        HttpManager.getInstance().fetchRoomConfiguration(cid, roomJid, new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> result) {
                if (result.isSuccessful() && result.body() != null) {
                    MUCRoomConfigResponse response = result.body();
                    if (response != null && response.getConfig() != null) {
                        emitter.onNext(response);
                        emitter.onComplete();
                        return;
                    }
                }
                emitter.onError(new Exception("error"));
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable ee) {
                Logger2.error("RoomManager", "Failed to fetch others room config", ee);
                emitter.onError(new Exception("error"));
            }
        });
    }

    public static RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    /**
     * Returns one 1-based field of a semicolon-separated conference string: 1 is the first field,
     * 2 the second, and 3 the third only when there are exactly three fields. Any other index
     * gives an empty string. For "5551234;98765", index 3 yields "" because the split has two
     * entries; String.split drops trailing empty fields, so "5551234;98765;" also has two.
     */
    private String parseConfCallPart(int index, String confCall) {

        String vals[] = confCall.split(";");
        String nr = "";
        switch (index) {
            case 1:
                nr = !TextUtils.isEmpty(vals[0]) ? vals[0] : "";
                break;
            case 2:
                nr = !TextUtils.isEmpty(vals[1]) ? vals[1] : "";
                break;
            case 3:
                nr = vals.length == 3 && !TextUtils.isEmpty(vals[2]) ? vals[2] : "";
                break;
        }
        return nr;
    }

    /*
     * Returns 2 for a Webex room, 1 for a chat room and -1 if there is none
     */
    private int getRoomPlatform(String contactId, String impId) {
        VCardBean bean = ContactsManager.getInstance().getVCardBean(impId);
        // In UCaaS mode the platform-selection test is checked before any stored chat room;
        // outside it, only the vCard's chat field decides.
        if (IrisUtils.isUcaasMode()) {
            if (bean != null && "webex".equalsIgnoreCase(bean.getPlatformSelection())) {
                return 2;
            }

            String roomId = null;
            IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
            DatabaseManager manager = app.getDatabaseManager();
            if (manager != null) {
                UCaaSSubscriberEntity ucaasBean = null;
                // Lookup order is by contact id first, falling back to the IMP id when no contact
                // id is given or that lookup finds nothing.
                if (!TextUtils.isEmpty(contactId)) {
                    ucaasBean = manager.getSubscriberByContactId(contactId);
                }
                if (ucaasBean == null && !TextUtils.isEmpty(impId)) {
                    ucaasBean = manager.getSubscriberByImpId(impId);
                }
                if (ucaasBean != null && ucaasBean.getChatRoomId() != null) {
                    roomId = ucaasBean.getChatRoomId();
                }
            }

            // A record whose chat room id is empty counts as no room, since the result is tested
            // with isEmpty.
            if (!TextUtils.isEmpty(roomId)) {
                return 1;
            }
        } else if (bean != null && !TextUtils.isEmpty(bean.getChat())) {
            return 1;
        }
        return -1;
    }

    /**
     * Prefers the contact's bridge plus conference id, joined by a comma. A bridge that is not
     * numeric is first mapped through XsiSessionManager.getBridgeIdFor, and the mapped value is
     * used in either branch. Without both fields, it falls back to the vCard's conference-call
     * string with semicolons turned into commas. A "#" is appended unless one is present, so conf
     * call "5551234;98765" gives "5551234,98765#". Returns null when neither source has data.
     */
    private String buildDialString(ContactInfo contactInfo, VCardBean bean) {
        String dialInfo = null;
        if (!TextUtils.isEmpty(contactInfo.getBridge()) && !TextUtils.isEmpty(contactInfo.getConferenceId())) {
            String nr = contactInfo.getBridge();
            if (!IrisUtils.isNumeric(contactInfo.getBridge())) {
                nr = XsiSessionManager.getBridgeIdFor(contactInfo.getBridge());
                if (nr.equalsIgnoreCase(contactInfo.getBridge())) {
                    dialInfo = nr + "," + contactInfo.getConferenceId();
                }
            }
            if (TextUtils.isEmpty(dialInfo)) {
                dialInfo = nr + "," + contactInfo.getConferenceId();
            }
        } else if (bean != null && !TextUtils.isEmpty(bean.getConfCall())) {
            dialInfo = bean.getConfCall().replace(';', ',');
        }

        if (!TextUtils.isEmpty(dialInfo) && !dialInfo.contains("#")) {
            dialInfo = dialInfo + "#";
        }
        return dialInfo;
    }

    /**
     * True only in UCaaS mode, when the config exists, shows my room and has the cross-launch flag
     * set; outside UCaaS mode it is always false.
     */
    public boolean isWebexCrossLaunchEnabled() {
        boolean isWebexEPEnabled = false;
        if (IrisUtils.isUcaasMode()) {
            ConfigDetailsBean configBean = IrisUtils.getConfigBean();
            isWebexEPEnabled = (configBean != null && configBean.isMyRoomShowEnabled()) && configBean.getWebexCrossLaunch();
        }
        return isWebexEPEnabled;
    }

    /**
     * Same test that getWebexMeetingsUrl applies: the platform selection must match ignoring case,
     * and the meetings URL must be non-empty.
     */
    public boolean hasWebexMeetingsUrl(VCardBean bean) {
        return bean != null && "webex".equalsIgnoreCase(bean.getPlatformSelection()) && !TextUtils.isEmpty(bean.getWebexMeetingsUrl());
    }

    /**
     * Turns the server's bridge blob into a TokenRegistrar. The input is normally Base64 of an XML
     * document; if Base64 decoding throws, the raw string bytes are parsed as XML instead. Returns
     * null for empty input, or when no my-room-call-bridge element appears. Parser errors reach
     * the caller.
     */
    public TokenRegistrar parseBridgeInfo(String encData) throws Exception {
        if (TextUtils.isEmpty(encData)) {
            return null;
        }

        String newData = null;

        Logger2.info("RoomManager", "Parsing Room Call BridgeInfo Data");

        TokenRegistrar bridgeInfoResponse = null;

        byte[] data = null;
        try {
            data = Base64.decode(encData.getBytes(), Base64.NO_WRAP);
            newData = new String(data);
            //Check if not utf-8 data
            if (newData.indexOf(65533) != -1) {
                newData = new String(data, StandardCharsets.ISO_8859_1);
                data = newData.getBytes();
            }
        } catch (Exception e) {
            data = encData.getBytes();
        }

        try {
            if (data != null && data.length > 0) {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                // The bytes are read as UTF-8 here whichever charset path was taken above.
                parser.setInput(new InputStreamReader((new ByteArrayInputStream(data)), StandardCharsets.UTF_8));
                String mRoomConfigTag = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // Text events are matched against the most recently opened tag until it
                        // closes. The field
                        // setters therefore depend on my-room-call-bridge having opened before
                        // dial, moderatorPin, confId or securityPin.
                        mRoomConfigTag = parser.getName();
                        if (mRoomConfigTag.equalsIgnoreCase("my-room-call-bridge")) {
                            // Each my-room-call-bridge start tag replaces the result, so with
                            // several such elements only the last one's fields are returned.
                            bridgeInfoResponse = new TokenRegistrar();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Clearing the tag on every end tag means text between a closing tag and
                        // the next opening tag, such as whitespace, is ignored.
                        mRoomConfigTag = null;
                    } else if (event == XmlPullParser.TEXT) {
                        if ("dial".equalsIgnoreCase(mRoomConfigTag)) {
                            bridgeInfoResponse.setDial(parser.getText());
                        } else if ("moderatorPin".equalsIgnoreCase(mRoomConfigTag)) {
                            bridgeInfoResponse.setModeratorPin(parser.getText());
                        } else if ("confId".equalsIgnoreCase(mRoomConfigTag)) {
                            bridgeInfoResponse.setConfId(parser.getText());
                        } else if ("securityPin".equalsIgnoreCase(mRoomConfigTag)) {
                            bridgeInfoResponse.setSecurityPin(parser.getText());
                        }
                    }
                    event = parser.next();
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return bridgeInfoResponse;
    }

    /**
     * Runs the full getDialInfo resolution, so the result depends on the same config flags and on
     * whether mBridgeInfo has been fetched.
     */
    public boolean hasDialInfo(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return false;
        }
        return !TextUtils.isEmpty(getDialInfo(contactInfo));
    }

    /**
     * Emits true when the room update succeeds and false when the server rejects it; errors from
     * requestRoomConfig arrive as onError instead. The fetch targets the vCard's chat field. The
     * config object is shared between the two flatMap steps, so the second step can copy what
     * configureRoom wrote. Nothing runs until subscription.
     */
    public Observable<Boolean> syncChatRoom(String roomJid, VCardBean bean) {
        MUCRoomSetConfig config = new MUCRoomSetConfig();
        return getInstance().requestRoomConfig(roomJid, bean.getChat()).flatMap((response) -> {
            return configureRoom(config, bean, roomJid, response);
        }).flatMap((result) -> {
            if (result.isSuccessful()) {
                // Only the four conference fields are copied; approval flags and other cached
                // settings stay as MUCManager held them.
                MUCRoomConfigResponse resp = MUCManager.getInstance().getRoomConfig();
                resp.setConferenceType(config.getConferenceType());
                resp.setConferenceId(config.getConferenceId());
                resp.setBridgeId(config.getBridgeId());
                resp.setDialInNumber(config.getDialInNumber());
                MUCManager.getInstance().saveRoomConfig(resp);
                return Observable.just(true);
            } else {
                return Observable.just(false);
            }

        });
    }

    /**
     * Fire-and-forget: it requests bridge data only when isOtherUcEnabled is true, and the
     * asynchronous reply sets mBridgeInfo. Callers get no signal when it finishes, so getDialInfo
     * and the own-room checks see the old value until then. Failed responses and parse errors
     * leave mBridgeInfo unchanged.
     */
    public void fetchMyRoomBridgeInfo() {
        if (isOtherUcEnabled()) {
            HttpManager.getInstance().fetchMyRoomCallInfo(new Callback<MyRoomCallBridgeInfoResponse>() {
                @Override
                public void onResponse(Call<MyRoomCallBridgeInfoResponse> call, Response<MyRoomCallBridgeInfoResponse> result) {
                    if (result.isSuccessful() && result.body() != null) {
                        MyRoomCallBridgeInfoResponse bridgeInfoResponse = result.body();
                        if (bridgeInfoResponse != null
                                && bridgeInfoResponse.getMyRoomCallBridgeData() != null) {
                            try {
                                mBridgeInfo = parseBridgeInfo(bridgeInfoResponse.getMyRoomCallBridgeData());
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<MyRoomCallBridgeInfoResponse> call, Throwable ee) {
                    Logger2.error("RoomManager", "Failed to fetch myroom call info", ee);
                }
            });
        }

    }

    /**
     * Resolves a dial string in priority order. With meet-me or other-UC on, it tries the vCard's
     * conference-call field, then the fetched bridge's dial number and conference id (other-UC
     * only). It then tries buildDialString, but only under other-UC or for a contact who is not
     * the current user. Otherwise, if UVS rooms are visible, it uses buildDialString with the
     * vCard. Bridge dial "5551234" with confId "98765" gives "5551234,98765#"; confId alone gives
     * "98765#". Returns null when no source applies.
     */
    public String getDialInfo(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return null;
        }

        String dialInfo = null;
        VCardBean bean = ContactsManager.getInstance().getVCardBean(contactInfo.getImpId());
        if (RoomManager.getInstance().isMeetMeEnabled() || RoomManager.getInstance().isOtherUcEnabled()) {
            if (bean != null && !TextUtils.isEmpty(bean.getConfCall())) {
                dialInfo = bean.getConfCall().replace(';', ',');
            } else if (isOtherUcEnabled() && mBridgeInfo != null) {
                StringBuffer buffer = new StringBuffer();
                if (!TextUtils.isEmpty(mBridgeInfo.getDial())) {
                    buffer.append(mBridgeInfo.getDial());
                    buffer.append(',');
                }
                if (!TextUtils.isEmpty(mBridgeInfo.getConfId())) {
                    buffer.append(mBridgeInfo.getConfId());
                }
                dialInfo = buffer.toString();
            }

            if (TextUtils.isEmpty(dialInfo) && (isOtherUcEnabled() || !ContactsManager.getInstance().isCurrentUser(contactInfo))) {
                dialInfo = buildDialString(contactInfo, null);
            }

        } else if (RoomManager.getInstance().isUvsRoomsVisible()) {
            dialInfo = buildDialString(contactInfo, bean);
        }

        // buildDialString already appends the terminator, so the contains check keeps it from
        // being doubled.
        if (!TextUtils.isEmpty(dialInfo) && !dialInfo.contains("#")) {
            dialInfo = dialInfo + "#";
        }

        return dialInfo;
    }

    /**
     * Converts the contact through ContactsManager and applies the same rules as getDialInfo.
     */
    public String getDialInfoForMeeting(Contact2 contact) {
        return getDialInfo(ContactsManager.getInstance().toContactInfo(contact));
    }

    public TokenRegistrar getBridgeInfo() {
        return mBridgeInfo;
    }

    /*
     * Request the room config for a given room
     */
    public Observable<MUCRoomConfigResponse> requestRoomConfig(String roomId, String roomJidFallback) {
        Logger2.debug("RoomManager", "Fetch room config " + roomId);
        // Cold observable: each subscription starts a fresh fetch for roomJidFallback and
        // completes after one value.
        return Observable.create((emitter) -> {
            fetchRoomConfig(roomJidFallback, emitter);
        });
    }

    /**
     * For the signed-in user's own contact, the platform value is returned only when its feature
     * is on: 2 needs cross-launch and 1 needs my room. For anyone else, the platform value,
     * including -1, is returned whenever rooms are enabled. Example: another user with a chat room
     * gives 1 with rooms enabled and -1 with rooms disabled. Also returns -1 when no user JID is
     * known.
     */
    public int getCallRoomStatus(ContactInfo contactInfo) {
        int roomStatus = -1;
        if (contactInfo == null || HttpManager.getInstance().getUserJid() == null) {
            return roomStatus;
        }

        boolean isMine = HttpManager.getInstance().getUserJid().equalsIgnoreCase(contactInfo.getImpId());
        int platformType = getRoomPlatform(contactInfo.getContactId(), contactInfo.getImpId());
        if (isMine) {
            if (platformType == 2 && RoomManager.getInstance().isWebexCrossLaunchEnabled()) {
                return platformType;
            } else if (platformType == 1 && RoomManager.getInstance().isMyRoomEnabled()) {
                return platformType;
            }
        } else if (isRoomsEnabled()) {
            return platformType;
        }

        return roomStatus;
    }

    /**
     * Same rules as getCallRoomStatus, but keyed only by IMP id, so getRoomPlatform skips the
     * contact-id lookup.
     */
    public int getRoomStatusFor(String userId) {

        int roomStatus = -1;
        if (HttpManager.getInstance().getUserJid() == null) {
            return roomStatus;
        }

        boolean isMine = HttpManager.getInstance().getUserJid().equalsIgnoreCase(userId);
        int platformType = getRoomPlatform(null, userId);
        if (isMine) {
            if (platformType == 2 && RoomManager.getInstance().isWebexCrossLaunchEnabled()) {
                return platformType;
            } else if (platformType == 1 && RoomManager.getInstance().isMyRoomEnabled()) {
                return platformType;
            }
        } else if (isRoomsEnabled()) {
            return platformType;
        }
        return roomStatus;
    }

    /**
     * Mirrors getRoomPlatform's room lookup but returns the id. In UCaaS mode it is the subscriber
     * record's chat room id (contact id first, then user id); otherwise it is the vCard's chat
     * field. Returns null when nothing non-empty is found.
     */
    public String getChatRoomId(String contactId, String userId) {
        if (IrisUtils.isUcaasMode()) {
            String chatRoomId = null;
            IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
            DatabaseManager manager = app.getDatabaseManager();
            if (manager != null) {
                UCaaSSubscriberEntity ucaasBean = null;
                if (!TextUtils.isEmpty(contactId)) {
                    ucaasBean = manager.getSubscriberByContactId(contactId);
                }
                if (ucaasBean == null && !TextUtils.isEmpty(userId)) {
                    ucaasBean = manager.getSubscriberByImpId(userId);
                }
                if (ucaasBean != null && ucaasBean.getChatRoomId() != null) {
                    chatRoomId = ucaasBean.getChatRoomId();
                }
            }
            if (!TextUtils.isEmpty(chatRoomId)) {
                return chatRoomId;
            }
        } else {
            VCardBean bean = ContactsManager.getInstance().getVCardBean(userId);
            if (bean != null && !TextUtils.isEmpty(bean.getChat())) {
                return bean.getChat();
            }
        }

        return null;
    }

    /**
     * Returns the vCard's meetings URL under the same conditions as hasWebexMeetingsUrl, and null
     * otherwise.
     */
    public String getWebexMeetingsUrl(String contactId, String userId) {
        VCardBean bean = ContactsManager.getInstance().getVCardBean(userId);
        if (bean != null && "webex".equalsIgnoreCase(bean.getPlatformSelection()) && !TextUtils.isEmpty(bean.getWebexMeetingsUrl())) {
            return bean.getWebexMeetingsUrl();
        }
        return null;
    }

    /**
     * Other users' rooms need only the rooms flag. The user's own room also needs my room shown
     * and a way in: audio calling available, meet-me with a conference-call entry in the vCard, or
     * other-UC with bridge info already fetched. Unlike isRoomsEnabled, soft-phone mode is not
     * checked here.
     */
    public boolean shouldShowMyRoom(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return false;
        }

        boolean isMine = contactInfo != null && !TextUtils.isEmpty(HttpManager.getInstance().getUserJid()) && HttpManager.getInstance().getUserJid().equalsIgnoreCase(contactInfo.getImpId());

        ConfigDetailsBean configBean = IrisUtils.getConfigBean();
        boolean showRoom = configBean != null && configBean.isRoomsEnabled();
        if (isMine) {
            return showRoom && (configBean != null && configBean.isMyRoomShowEnabled()) && (CallingModuleManager.getInstance().isAudioCallAvailable() || (isMeetMeEnabled() && hasConfCall(contactInfo.getImpId())) || (isOtherUcEnabled() && mBridgeInfo != null));
        }

        return showRoom;
    }

    /**
     * Same rule as shouldShowMyRoom, keyed by user id instead of a ContactInfo.
     */
    public boolean isMyRoomVisible(String userId) {
        boolean isMine = HttpManager.getInstance().getUserJid().equalsIgnoreCase(userId);
        ConfigDetailsBean configBean = IrisUtils.getConfigBean();
        boolean showRoom = configBean != null && configBean.isRoomsEnabled();
        if (isMine) {
            return showRoom && (configBean != null && configBean.isMyRoomShowEnabled()) && (CallingModuleManager.getInstance().isAudioCallAvailable() || (isMeetMeEnabled() && hasConfCall(userId)) || (isOtherUcEnabled() && mBridgeInfo != null));
        }
        return showRoom;
    }

    /**
     * True for every user other than the signed-in one. For the signed-in user's own room, joining
     * needs video calling allowed, or meet-me with a conference-call entry. An empty user JID
     * makes every id count as someone else, so the result is true.
     */
    public boolean shouldShowJoin(String userId) {
        boolean anonymousJoin = !TextUtils.isEmpty(HttpManager.getInstance().getUserJid()) && HttpManager.getInstance().getUserJid().equalsIgnoreCase(userId);
        if (anonymousJoin) {

            return CallingModuleManager.getInstance().isVideoCallAllowed() || (isMeetMeEnabled() && hasConfCall(userId));
        }
        return true;
    }

    /*
     * Return true unless the app's broadcast switch is off
     */
    public boolean isBroadcastEnabled() {
        return !IrisUtils.getAppContext().getResources().getBoolean(R.bool.disableBroadcast);
    }

    /**
     * True when either the own chat room or the cross-launch path is enabled; the conference type
     * is not consulted.
     */
    public boolean isRoomAvailable() {
        return isMyRoomEnabled() || isWebexCrossLaunchEnabled();
    }

    /**
     * False in ML mode. Otherwise true for conference type "meet-me", or for "uvs" when UVS audio
     * is not enabled (&& binds tighter than ||), matching ignoring case. Outside ML mode, a UVS
     * type therefore counts here exactly when isUvsRoomsVisible is false.
     */
    public boolean isMeetMeEnabled() {

        if (IrisUtils.isMlMode()) {
            return false;
        }

        CallPreferences preference = CallController.getInstance().getUCConfiguration();
        String ucType = preference != null ? preference.getConferenceType() : null;
        return preference != null && !TextUtils.isEmpty(ucType) && (ucType.equalsIgnoreCase("meet-me") || (ucType.equalsIgnoreCase("uvs")) && !CallingModuleManager.getInstance().isUvsAudioEnabled());
    }

    /**
     * False in ML mode, or when the configuration forwards all calls; otherwise true for
     * conference type "meet-me" or "Other". A meet-me type therefore turns on both this check and
     * isMeetMeEnabled.
     */
    public boolean isOtherUcEnabled() {

        if (IrisUtils.isMlMode()) {
            return false;
        }

        CallPreferences preference = CallController.getInstance().getUCConfiguration();
        String ucType = preference != null ? preference.getConferenceType() : null;
        return preference != null && !TextUtils.isEmpty(ucType) && (ucType.equalsIgnoreCase("meet-me") || ucType.equalsIgnoreCase("Other")) && !preference.isForwardAll();
    }

    /*
     * Return true if my room is enabled
     */
    public boolean isMyRoomEnabled() {
        if (IrisUtils.isSoftPhoneMode()) {
            return false;
        }
        ConfigDetailsBean configBean = IrisUtils.getConfigBean();
        return configBean != null && configBean.isRoomsEnabled() && configBean.isMyRoomShowEnabled() && configBean.isMyRoomEnabled();
    }

    /*
     *  Return true if any kind of myroom is enabled
     */
    public boolean isRoomsEnabled() {
        if (IrisUtils.isSoftPhoneMode()) {
            return false;
        }
        ConfigDetailsBean configBean = IrisUtils.getConfigBean();
        return configBean != null && configBean.isRoomsEnabled();
    }

    /**
     * ML mode always shows UVS rooms; otherwise the type must be "uvs" with UVS audio enabled,
     * which is the case where isMeetMeEnabled is false for that type.
     */
    public boolean isUvsRoomsVisible() {
        if (IrisUtils.isMlMode()) {
            return true;
        }

        CallPreferences preference = CallController.getInstance().getUCConfiguration();
        String ucType = preference != null ? preference.getConferenceType() : null;
        return preference != null && !TextUtils.isEmpty(ucType) && ucType.equalsIgnoreCase("uvs") && CallingModuleManager.getInstance().isUvsAudioEnabled();
    }

    /**
     * True only when a vCard exists for userId and its conference-call field is non-empty; used by
     * the own-room and join checks.
     */
    public boolean hasConfCall(String userId) {
        VCardBean bean = ContactsManager.getInstance().getVCardBean(userId);
        if (bean != null) {
            return !TextUtils.isEmpty(bean.getConfCall());
        }
        return false;
    }
}
