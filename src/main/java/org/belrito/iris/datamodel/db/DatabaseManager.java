/*
 * Opens one user's greenDAO database and offers the app's queries over its single session. The
 * queries cover messages, contacts, favourites, room events, saved locations, subscribers, vCards,
 * call history and downloaded media paths. The constructor fetches the key from user preferences,
 * or creates and stores one, before the database is opened. Every method goes through the same
 * session, so its entity cache is shared. close clears that cache and then closes the helper, so
 * calls made after close are not expected to work.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.text.TextUtils;

import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.VCardsRequest;

import org.belrito.iris.util.PreferenceUtil;
import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The local database of one signed-in user (file "<user>.db", key DATABASE_PASSWORD of the
 * user's preferences) and the queries the app runs on it. Observers registered here are told
 * when content changes.
 */
public class DatabaseManager extends ContentObservable {

    private static final String TAG = "DatabaseManager";

    /**
     * Owns the database connection; closed in close().
     */
    private final IrisDaoMaster.UpgradingOpenHelper helper;
    /**
     * Source of every DAO used below; its entity cache is cleared in close() and clearAll().
     */
    private final IrisSession session;

    public DatabaseManager(Context context, String userName) {
        // A random UUID is created on first use and stored, so each later opening for the same
        // user passes the same key to getWritableDb.
        String key = PreferenceUtil.getUserString("DATABASE_PASSWORD", null);
        if (TextUtils.isEmpty(key)) {
            key = UUID.randomUUID().toString();
            PreferenceUtil.putUserString("DATABASE_PASSWORD", key);
        }
        helper = new IrisDaoMaster.UpgradingOpenHelper(context, userName + ".db", null, null);
        Database db = helper.getWritableDb(key);
        session = new IrisDaoMaster(db).newSession();
        Logger2.debug(TAG, "Opened database of " + userName);
    }

    public IrisSession getSession() {
        return session;
    }

    /**
     * A screen that registered on an earlier session's database, or not yet, is let be.
     */
    @Override
    public void unregisterObserver(ContentObserver observer) {
        // Locks the same list that ContentObservable uses. Android's Observable throws
        // IllegalStateException when asked to remove an observer it doesn't hold, and the contains
        // check avoids that.
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                super.unregisterObserver(observer);
            }
        }
    }

    public void close() {
        // Cached entities are dropped before the connection goes away.
        session.clearAllCaches();
        helper.close();
    }

    // ---- messages ----

    public MessageBean findMessage(String msgId) {
        // A null id returns null without querying; load itself looks up the primary key.
        return msgId == null ? null : session.getMessageDao().load(msgId);
    }

    public MessageBean getMessageById(String msgId) {
        return findMessage(msgId);
    }

    public void markMessageRead(String msgId) {
        // An unknown id is ignored. Otherwise the read flag and status 4 are set together and
        // written with one update.
        MessageBean message = findMessage(msgId);
        if (message != null) {
            // 2 sent, 4 read, 8 failed, 16 pending
            message.setRead(true);
            message.setMsgStatus(4);
            session.getMessageDao().update(message);
        }
    }

    /**
     * Marks a message read by its id (after a read receipt from another device).
     */
    public void updateMessageStatusById(String msgId) {
        markMessageRead(msgId);
    }

    /**
     * Counts received messages (IsSender false) whose status is anything but 4. For example,
     * received messages with statuses 4, 2 and 16 give 2. All received rows are loaded to count
     * them.
     */
    public int getUnreadCount() {
        int count = 0;
        for (MessageBean message : session.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.IsSender.eq(false)).list()) {
            if (message.getMsgStatus() != 4) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same rule as getUnreadCount, limited to one window.
     */
    public int getUnreadMessageCount(String windowId) {
        int count = 0;
        for (MessageBean message : session.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.WindowId.eq(windowId), MessageDao.Properties.IsSender.eq(false)).list()) {
            if (message.getMsgStatus() != 4) {
                count++;
            }
        }
        return count;
    }

    // ---- contacts ----

    public Contact2 getContact(String contactId) {
        return contactId == null ? null : session.getContactDao().load(contactId);
    }

    public void saveContact(Contact2 contact) {
        // A row with the same key is replaced rather than duplicated.
        session.getContactDao().insertOrReplace(contact);
    }

    // ---- favourites ----

    /** The favourites (their contact ids), in the order they were added. */
    public List<com.belrito.android.umslibrary.model.FavoriteBean> getFavorites() {
        // Ordered by the Position value that setFavorite assigns.
        return session.getFavoriteDao().queryBuilder().orderAsc(FavoriteDao.Properties.Position).list();
    }

    /** Adds the contact id to the favourites (last), or removes it. */
    public void setFavorite(String contactId, String name, boolean favorite) {
        // Every row for this id is deleted first. Adding an existing favourite therefore moves it
        // to the end, and removing one clears any duplicates.
        session.getFavoriteDao().queryBuilder().where(FavoriteDao.Properties.Jid.eq(contactId)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
        if (favorite) {
            com.belrito.android.umslibrary.model.FavoriteBean bean = new com.belrito.android.umslibrary.model.FavoriteBean();
            bean.setJid(contactId);
            bean.setName(name);
            List<com.belrito.android.umslibrary.model.FavoriteBean> last = session.getFavoriteDao().queryBuilder()
                    .orderDesc(FavoriteDao.Properties.Position).limit(1).list();
            // The new position is one past the highest: positions 0, 1 and 4 give 5, and no
            // favourites give 0.
            bean.setPosition(last.isEmpty() ? 0 : last.get(0).getPosition() + 1);
            session.getFavoriteDao().insert(bean);
        }
    }

    /**
     * The ids of the list that have a messaging (IMP) id stored locally, as those ids.
     */
    public List<String> getImpIdsInList(List<String> contactIds) {
        // Keeps the input order; unknown ids and contacts without an IMP id are skipped, so the
        // result may be shorter.
        List<String> impIds = new ArrayList<>();
        for (String id : contactIds) {
            Contact2 contact = getContact(id);
            if (contact != null && !TextUtils.isEmpty(contact.getImpId())) {
                impIds.add(contact.getImpId());
            }
        }
        return impIds;
    }

    // ---- rooms ----

    /**
     * Stored room events of one type (1 events, 2 guest joins, 3 invites, 4 join requests and
     * answers), optionally only those whose action is subType; newest first.
     */
    public List<MUCInfo> getMucInfos(int type, String subType) {
        org.greenrobot.greendao.query.QueryBuilder<MUCInfo> builder = session.getMucInfoDao().queryBuilder()
                .where(MUCInfoDao.Properties.MucInfoType.eq(type));
        // A second where clause is ANDed with the type filter.
        if (subType != null) {
            builder.where(MUCInfoDao.Properties.Action.eq(subType));
        }
        return builder.orderDesc(MUCInfoDao.Properties.CreatedTs).list();
    }

    /**
     * The requests a room owner still has to answer: guest joins and join requests; newest first.
     */
    public List<MUCInfo> getGroupChatList() {
        // Guest joins (type 2) and join requests are merged and sorted by getTimeStamp, newest
        // first, since right is compared before left.
        List<MUCInfo> list = new ArrayList<>(getMucInfos(2, null));
        list.addAll(getMucInfos(4, "join_request"));
        java.util.Collections.sort(list, (left, right) -> Long.compare(right.getTimeStamp(), left.getTimeStamp()));
        return list;
    }

    public void saveMucInfos(List<? extends com.belrito.android.umslibrary.model.MUCBaseInfo> infos) {
        // Null or empty input writes nothing.
        if (infos == null || infos.isEmpty()) {
            return;
        }
        List<MUCInfo> rows = new ArrayList<>();
        for (com.belrito.android.umslibrary.model.MUCBaseInfo info : infos) {
            rows.add(toMucInfo(info));
        }
        // All rows go in one transaction; rows with an existing key are replaced.
        session.getMucInfoDao().insertOrReplaceInTx(rows);
    }

    /**
     * Files an invite the user answered in the invite dialog (Accept or Ignore): it is no longer a
     * pending invite (type 3), as the invite notification's answers leave it.
     */
    public void insertMucInfo(MUCInfo info) {
        // An info without an inviter changes nothing. Otherwise pending invites (type 3) with the
        // same inviter and room are deleted, using null-safe equality. The info itself is not
        // stored.
        if (info.getInviterJid() == null) {
            return;
        }
        List<MUCInfo> answered = new ArrayList<>();
        for (MUCInfo row : getMucInfos(3, null)) {
            if (TextUtils.equals(row.getInviterJid(), info.getInviterJid())
                    && TextUtils.equals(row.getRoomJid(), info.getRoomJid())) {
                answered.add(row);
            }
        }
        session.getMucInfoDao().deleteInTx(answered);
    }

    /**
     * Deletes the events of one type (and action subType, if given) about jid, as participant or
     * as inviter.
     */
    public void deleteMucInfo(String jid, int type, String subType) {
        if (jid == null) {
            return;
        }
        MUCInfoDao dao = session.getMucInfoDao();
        org.greenrobot.greendao.query.QueryBuilder<MUCInfo> builder = dao.queryBuilder();
        // Both conditions are ANDed: the given type, and the jid as either participant nick or
        // inviter.
        builder.where(MUCInfoDao.Properties.MucInfoType.eq(type),
                builder.or(MUCInfoDao.Properties.ParticipantNick.eq(jid), MUCInfoDao.Properties.InviterJid.eq(jid)));
        if (subType != null) {
            builder.where(MUCInfoDao.Properties.Action.eq(subType));
        }
        builder.buildDelete().executeDeleteWithoutDetachingEntities();
        // The bulk delete leaves deleted entities in the session cache, and detachAll drops them
        // so later loads can't return them.
        dao.detachAll();
    }

    private static MUCInfo toMucInfo(com.belrito.android.umslibrary.model.MUCBaseInfo info) {
        // A MUCInfo is passed through as the same object, not copied.
        if (info instanceof MUCInfo) {
            return (MUCInfo) info;
        }
        // Only the fields listed below are copied; any others keep their defaults.
        MUCInfo row = new MUCInfo();
        row.setMucInfoType(info.getMucInfoType());
        row.setAction(info.getAction());
        row.setStatus(info.getStatus());
        row.setRoomJid(info.getRoomJid());
        row.setParticipantNick(info.getParticipantNick());
        row.setCreatedTs(info.getCreatedTs());
        row.setTimeout(info.getTimeout());
        row.setErrorCode(info.getErrorCode());
        row.setErrorType(info.getErrorType());
        row.setFirstName(info.getFirstName());
        row.setLastName(info.getLastName());
        row.setMucKey(info.getMucKey());
        row.setInviterJid(info.getInviterJid());
        row.setParticipants(info.getParticipants());
        return row;
    }

    // ---- locations ----

    public List<LocationEntity> getLocations() {
        return session.getLocationDao().queryBuilder().orderDesc(LocationDao.Properties.Timestamp).list();
    }

    /**
     * Keeps the first max entries of the history (stamped so that list order is kept), drops the
     * rest from the database and returns what is kept.
     */
    public List<LocationEntity> saveLocations(List<LocationEntity> locations, int max) {
        // max must be 0 or more. With 5 entries and max 3, entries 0 to 2 are kept and stamped
        // now, now-1 and now-2, so getLocations (newest first) returns them in list order.
        List<LocationEntity> kept = new ArrayList<>(locations.subList(0, Math.min(max, locations.size())));
        long now = System.currentTimeMillis();
        for (int i = 0; i < kept.size(); i++) {
            kept.get(i).setTimestamp(now - i);
        }
        LocationDao dao = session.getLocationDao();
        for (LocationEntity dropped : locations.subList(kept.size(), locations.size())) {
            // Entries without an id were never stored, so there is nothing to delete for them.
            if (dropped.getId() != null) {
                dao.deleteByKey(dropped.getId());
            }
        }
        dao.insertOrReplaceInTx(kept);
        return kept;
    }

    public void updateLocation(LocationEntity location) {
        // Stamping with the current time puts this entry first in getLocations.
        location.setTimestamp(System.currentTimeMillis());
        session.getLocationDao().insertOrReplace(location);
    }

    public void deleteLocation(LocationEntity location) {
        if (location != null && location.getId() != null) {
            session.getLocationDao().deleteByKey(location.getId());
        }
    }

    // ---- UCaaS subscribers ----

    public UCaaSSubscriberEntity getSubscriberByContactId(String contactId) {
        return contactId == null ? null : session.getUcaasSubscriberDetailsDao().load(contactId);
    }

    public UCaaSSubscriberEntity getSubscriberByImpId(String impId) {
        if (impId == null) {
            return null;
        }
        List<UCaaSSubscriberEntity> list = session.getUcaasSubscriberDetailsDao().queryBuilder()
                .where(UCaaSSubscriberDetailsDao.Properties.Impid.eq(impId)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The local contacts among the given ones, as stored (messaging ids, names); null for none.
     */
    public List<ContactInfo> resolvePresenceIds(List contacts) {
        List<ContactInfo> resolved = new ArrayList<>();
        for (Object item : contacts) {
            // Items that aren't ContactInfo are skipped. The result is null, not an empty list,
            // when nothing matches.
            if (item instanceof ContactInfo) {
                ContactInfo info = (ContactInfo) item;
                Contact2 stored = getContact(info.getContactId());
                if (stored != null && !TextUtils.isEmpty(stored.getImpId())) {
                    resolved.add(info);
                }
            }
        }
        return resolved.isEmpty() ? null : resolved;
    }

    public List<String> getContactJids() {
        List<String> jids = new ArrayList<>();
        // Loads every stored contact to collect the non-empty jids.
        for (Contact2 contact : session.getContactDao().loadAll()) {
            if (!TextUtils.isEmpty(contact.getJid())) {
                jids.add(contact.getJid());
            }
        }
        return jids;
    }

    public void clearAll() {
        for (org.greenrobot.greendao.AbstractDao<?, ?> dao : session.getAllDaos()) {
            // Every DAO's rows are deleted, then the cache is cleared so deleted entities aren't
            // served from it.
            dao.deleteAll();
        }
        session.clearAllCaches();
    }

    // ---- vCards ----

    public VCardBean getVCard(String jid) {
        return jid == null ? null : session.getVCardDao().load(jid);
    }

    public VCardBean getVCardBean(String jid) {
        return getVCard(jid);
    }

    public void saveVCard(VCardBean vCard) {
        session.getVCardDao().insertOrReplace(vCard);
    }

    public VCardsRequest createVCardsRequest(List<String> jids) {
        // The request gets its own copy of the list.
        return new VCardsRequest(new ArrayList<>(jids));
    }

    // ---- downloaded media ----

    /**
     * The local file that holds the download of this URL (files/media/<MD5 of the URL>).
     */
    public java.io.File getMediaFile(String url) {
        // The media directory is not created here; callers writing the file need it to exist.
        java.io.File dir = new java.io.File(org.belrito.iris.util.IrisUtils.getAppContext().getFilesDir(), "media");
        return new java.io.File(dir, common.android.lib.util.hash.HashUtils.hash(url));
    }

    public String getMediaPath(String url) {
        // Null for an empty url, and also when the file hasn't been downloaded yet.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        java.io.File file = getMediaFile(url);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    // ---- call history ----

    public List<CallLogEntity> getCallLogs() {
        return session.getCallLogDao().queryBuilder().orderDesc(CallLogDao.Properties.Time).list();
    }

    public void saveCallLogs(java.util.ArrayList<com.belrito.android.xsilibrary.core.l> records) {
        List<CallLogEntity> callLogs = new java.util.ArrayList<>();
        for (com.belrito.android.xsilibrary.core.l record : records) {
            CallLogEntity entity = new CallLogEntity();
            entity.setNumber(record.k());
            entity.setName(record.m());
            // The first of B() and F() that is true picks KIND_MISSED or KIND_RECEIVED; otherwise
            // the entry is KIND_PLACED.
            entity.setType(record.B() ? com.belrito.android.xsilibrary.core.l.KIND_MISSED
                    : record.F() ? com.belrito.android.xsilibrary.core.l.KIND_RECEIVED
                    : com.belrito.android.xsilibrary.core.l.KIND_PLACED);
            entity.setTime(record.w());
            entity.setDuration((long) record.n());
            callLogs.add(entity);
        }
        // The delete and insert run in one transaction, so readers never see an empty history, and
        // a failed insert rolls the delete back.
        session.runInTx(() -> {
            session.getCallLogDao().deleteAll();
            session.getCallLogDao().insertInTx(callLogs);
        });
    }

    public void clearCallLogs() {
        session.getCallLogDao().deleteAll();
    }

    // ---- UCaaS subscribers ----

    public UCaaSSubscriberEntity getSubscriberDetails(String contactId, String impId) {
        // contactId takes precedence; impId is used only when contactId is null, with the same
        // lookup as getSubscriberByImpId.
        if (contactId != null) {
            return getSubscriberByContactId(contactId);
        }
        if (impId != null) {
            List<UCaaSSubscriberEntity> list = session.getUcaasSubscriberDetailsDao().queryBuilder()
                    .where(UCaaSSubscriberDetailsDao.Properties.Impid.eq(impId)).limit(1).list();
            return list.isEmpty() ? null : list.get(0);
        }
        return null;
    }

    public void insertOrUpdateSubscribers(List<UCaaSSubscriberEntity> subscribers) {
        // One transaction; subscribers already stored under the same key are replaced.
        session.getUcaasSubscriberDetailsDao().insertOrReplaceInTx(subscribers);
    }
}
