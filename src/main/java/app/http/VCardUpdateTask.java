/*
 * Handles one vCard batch reply on the executor: saves the cards, stores those not yet stored and
 * notifies vcardupdate observers. When the first card is the user's own, or the request was
 * flagged as self, it starts one RxJava chain that finds or creates the chat room jid, fills
 * conference, SIP and chat fields, uploads the changed card and syncs the chat room. Last, it asks
 * fetchVCards for the next batch.
 */
package app.http;

import android.net.Uri;
import android.text.TextUtils;

import app.calls.prefs.CallPreferences;
import com.belrito.core.Logger;
import app.xsi.calllog.CallLogEntry;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.core.BridgePhoneNumber;
import com.belrito.android.xsilibrary.core.ConferenceBridgeInfo;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import app.call.callbacks.CallingModuleManager;
import app.actions.RoomManager;
import app.actions.ContactsManager;
import app.actions.MUCManager;

import java.util.ArrayList;

import retrofit2.Response;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

class VCardUpdateTask implements Runnable {
    /**
     * Gives access to the task, and through it the manager, the jid list and the next index.
     */
    final VCardFetchCallback owner;
    final Response response;

    VCardUpdateTask(VCardFetchCallback owner, Response response) {
        this.owner = owner;
        this.response = response;
    }

    /**
     * Works out which fields of the stored card need a new value and returns the upload observable
     * when any does, or an empty observable, which ends the chain without a room sync. A null
     * field value means no change.
     */
    private ObservableSource<VCardBean> buildConfCallInfo(final DatabaseManager db, final VCardBean vCardBean, final String fetchedChatJid) throws Exception {
        final VCardBean dbVCard = db.getVCard(vCardBean.getJid());
        String sipURI = vCardBean.getSipURI(); //just check if sip address is not same on the server
        String confCallStr = null;
        String sipURIStr = null;
        String chatRoomId = null;
        boolean isNeedDeleteMyRoomInfo = false;
        // Conference and SIP fields are only worked out outside UCaaS mode.
        if (!IrisUtils.isUcaasMode()) {

            CallLogEntry myRoomInfo = CallingModuleManager.getInstance().getSelectedRoom();
            ConferenceBridgeInfo confInfo = CallingModuleManager.getInstance().getConferenceInfo();

            // A selected room while UVS rooms are visible takes priority over the conference
            // bridge info.
            if (myRoomInfo != null && RoomManager.getInstance().isUvsRoomsVisible()) {
                confCallStr = myRoomInfo.getConfCall();
                // The new value is dropped when a stored value exists and the new one is empty or
                // equal, so it is only written when nothing is stored or the value differs.
                if (!TextUtils.isEmpty(dbVCard.getConfCall()) && (TextUtils.isEmpty(dbVCard.getConfCall()) || TextUtils.isEmpty(confCallStr) || confCallStr.equalsIgnoreCase(dbVCard.getConfCall())))
                    confCallStr = null; //same just skip
            } else if (confInfo != null && RoomManager.getInstance().isMeetMeEnabled()) {

                // With MeetMe, the conference string is the conference id (or the alternate id
                // when it is empty) followed by each MyRoom number after a semicolon, for example
                // id 77 with numbers A and B gives 77;A;B.
                StringBuffer confCallInfo = new StringBuffer();

                // Without a conference or alternate id no string is built and the field stays
                // unchanged.
                String ktid = confInfo.getConferenceId();
                if (TextUtils.isEmpty(ktid) && !TextUtils.isEmpty(confInfo.getAlternateId()))
                    ktid = confInfo.getAlternateId();

                if (!TextUtils.isEmpty(ktid)) {
                    confCallInfo.append(ktid);

                    ArrayList<BridgePhoneNumber> phoneList = confInfo.getPhoneNumbers();

                    if (phoneList != null) {
                        for (BridgePhoneNumber phoneNumber : phoneList) {
                            // Only numbers of type MyRoom, compared case-insensitively, are added.
                            if ("MyRoom".equalsIgnoreCase(phoneNumber.getType())) {
                                confCallInfo.append(";").append(phoneNumber.getNumber());
                            }
                        }
                    }
                    confCallStr = confCallInfo.toString();

                    // Same rule as above: written only when nothing is stored or the value
                    // differs.
                    if (!TextUtils.isEmpty(dbVCard.getConfCall()) && (TextUtils.isEmpty(dbVCard.getConfCall())
                            || TextUtils.isEmpty(confCallStr) || confCallStr.equalsIgnoreCase(dbVCard.getConfCall()))) {
                        confCallStr = null; //same just skip
                    }
                }
            } else if (!RoomManager.getInstance().isMeetMeEnabled() && !RoomManager.getInstance().isUvsRoomsVisible() && !RoomManager.getInstance().isRoomAvailable()
                    || !CallingModuleManager.getInstance().isMyRoomProvisioned() && TextUtils.isEmpty(dbVCard.getConfCall()) && RoomManager.getInstance().isUvsRoomsVisible()) {
                // Set when no room feature applies, or when UVS rooms are visible but MyRoom is
                // not provisioned and no conference value is stored; the stored conference field
                // is then cleared.
                isNeedDeleteMyRoomInfo = true;
            }

            CallPreferences callPreferences = CallController.getInstance().getUCConfiguration();
            // The local SIP URI is user name at SIP domain from the calling configuration.
            sipURIStr = callPreferences.getUserName() + "@" + callPreferences.getSipDomain();
            // Kept only when the server card has no SIP URI or a different one.
            if (!TextUtils.isEmpty(sipURI) && (TextUtils.isEmpty(sipURI) || TextUtils.isEmpty(sipURIStr) || sipURIStr.equalsIgnoreCase(sipURI))) {
                sipURIStr = null;//same just skip
            }

        }

        // The chat jid is filled only when the stored card has none and a non-empty jid came from
        // the chain.
        if (TextUtils.isEmpty(dbVCard.getChat()) && !TextUtils.isEmpty(fetchedChatJid)) {
            chatRoomId = fetchedChatJid;
        }

        // Only a card with at least one change is re-read, updated and uploaded.
        if (confCallStr != null
                || chatRoomId != null
                || sipURIStr != null
                || isNeedDeleteMyRoomInfo) {
            // Re-read so changes from the earlier read in this method do not mix in; a missing
            // card ends with an empty observable below.
            final VCardBean dbVCardConfigured = db.getVCard(vCardBean.getJid());
            if (dbVCardConfigured != null) {
                if (TextUtils.isEmpty(dbVCardConfigured.getJid()))
                    dbVCardConfigured.setJid(vCardBean.getJid());
                if (!TextUtils.isEmpty(chatRoomId)) {
                    dbVCardConfigured.setChat(chatRoomId);
                }
                if (!TextUtils.isEmpty(confCallStr)) {
                    dbVCardConfigured.setConfCall(confCallStr);
                }
                if (!TextUtils.isEmpty(sipURIStr)) {
                    dbVCardConfigured.setSipURI(sipURIStr);
                }
                // Clearing runs after the conference value was set, so it wins.
                if (isNeedDeleteMyRoomInfo) {
                    dbVCardConfigured.setConfCall(null);
                }
                // Saved before the upload, so the local card holds the new values even when the
                // upload fails.
                db.saveVCard(dbVCardConfigured);
                MUCManager.getInstance().fetchActiveRoomList();
                // The upload emits the bean on success; on failure the chat jid is kept in
                // myroom_chat_jid for the next run.
                return owner.task.manager.getVCardObservable(fetchedChatJid);
            }
        }

        return Observable.empty();
    }


    /**
     * Syncs the chat room only for a card with a chat jid; otherwise emits FALSE so the chain
     * still completes.
     */
    private ObservableSource<?> syncVCardPresence(VCardBean vCardBean) throws Exception {

        if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getChat())) {
            return RoomManager.getInstance().syncChatRoom(PreferenceUtil.getInstance().getCid(owner.task.manager.getUserJid()), vCardBean);
        }

        return Observable.just(Boolean.FALSE);
    }

    /**
     * Any exception, including a null body, is logged and the batch chain still continues below.
     */
    @Override
    public void run() {
        try {
            VCardResponse vcardResponse = (VCardResponse) response.body();
            // Saved first, whatever is done with the first card below.
            ContactsManager.getInstance().saveVCards(vcardResponse.getVcards(), true);
            // An empty list skips the notification and the own-card work and goes to the log line
            // below.
            if (vcardResponse.getVcards().size() > 0) {
                Uri vcardChangeUri = Uri.parse(HttpManager.mContext.getString(R.string.vcardupdate));
                final DatabaseManager db = ((IrisApp) HttpManager.mContext.getApplicationContext()).getDatabaseManager();
                if (db != null) {
                    // The own-card reconciliation below reads the stored card, so a fetched card
                    // with none stored yet is stored first (saveVCards keeps them in memory only).
                    for (Object card : vcardResponse.getVcards()) {
                        if (db.getVCard(((VCardBean) card).getJid()) == null) {
                            db.saveVCard((VCardBean) card);
                        }
                    }
                    db.dispatchChange(false, vcardChangeUri);
                }
                // Only the first card of the reply is checked as the user's own.
                final VCardBean vCardBean = ((VCardBean) vcardResponse.getVcards().get(0));

                // includeSelf comes from fetchVCardsForJid; a batch fetch still matches when its
                // first card has the user's jid, case-insensitively.
                if (vCardBean != null && (owner.task.includeSelf || vCardBean.getJid().equalsIgnoreCase(HttpManager.getInstance().getUserJid()))) {
                    // A reply arriving while a chain is running does not start a second one; its
                    // card is saved but not reconciled.
                    if (owner.task.manager.vCardSubscription == null || owner.task.manager.vCardSubscription.isDisposed()) {
                        // The chat jid comes from the stored card, or from the pending
                        // myroom_chat_jid preference, or from a new room when rooms are enabled
                        // and the card has none; without rooms an empty jid is passed on.
                        Observable<?> observable = Observable.just(vCardBean)
                                .flatMap(updatedVCardBean -> {
                                    final VCardBean dbVCard = db.getVCard(vCardBean.getJid());
                                    String fetchedChatJid = PreferenceUtil.getString("myroom_chat_jid", null);

                                    if (RoomManager.getInstance().isRoomsEnabled() && TextUtils.isEmpty(dbVCard.getChat())) {
                                        if (!TextUtils.isEmpty(fetchedChatJid))
                                            return Observable.just(fetchedChatJid);
                                        else
                                            return HttpManager.getInstance().createRoomAsync(dbVCard.getJid());
                                    } else if (TextUtils.isEmpty(dbVCard.getChat())) {
                                        // An empty jid leaves the chat field unchanged in
                                        // buildConfCallInfo.
                                        return Observable.just("");
                                    } else {
                                        return Observable.just(dbVCard.getChat());
                                    }
                                })
                                .flatMap(chatJidFetched -> buildConfCallInfo(db, vCardBean, chatJidFetched))
                                .flatMap(dbVCard -> syncVCardPresence(dbVCard));

                        // Runs on the io scheduler with results on the main thread; each emitted
                        // sync result refreshes the active room list, and errors are only logged.
                        owner.task.manager.vCardSubscription = observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(status -> MUCManager.getInstance().fetchActiveRoomList(), throwable -> Logger.warn("HttpManager", throwable.getMessage()));
                    }
                }

            } else {
                // A reply with an empty card list is only logged.
                Logger.debug("HttpManager", "In onResponse() of getVCards() " + "Response Code: " + response.code() + " Response Message: " + response.message());
            }
        } catch (Exception e) {
            Logger.error("HttpManager", e.getMessage(), e);
        }

        // Batch tasks carry the jid list and the next index; requests for a single jid carry none
        // and end here.
        if (owner.task.jids != null) {
            owner.task.manager.fetchVCards(owner.task.jids, owner.task.position);
        }
    }
}
