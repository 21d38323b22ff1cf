package app.actions;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.http.HttpManager;
import app.logging.Logger2;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.GroupMsgMemberDao;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MUCInfoDao;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageDao;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The stored chat history: messages by conversation (window id), the latest message of each
 * conversation for the history list, text search, read state, messages being sent, and read
 * receipts kept while offline.
 */
public class MessageHistoryManager {

    private static final String TAG = "MessageHistoryManager";
    private static final String KEY_OFFLINE_READ = "OFFLINE_READ_REQUEST";

    /** Message status values: 2 sent, 4 read, 8 failed, 16 pending. */
    public static final int STATUS_SENT = 2;
    public static final int STATUS_READ = 4;
    public static final int STATUS_PENDING = 16;

    public static final int READ_STATE_READ = 2;

    private static MessageHistoryManager instance;

    public static synchronized MessageHistoryManager getInstance() {
        if (instance == null) {
            instance = new MessageHistoryManager();
        }
        return instance;
    }

    private DatabaseManager getDatabase() {
        Context context = IrisUtils.getAppContext();
        return ((IrisApp) context.getApplicationContext()).getDatabaseManager();
    }

    private MessageDao getDao() {
        return getDatabase().getSession().getMessageDao();
    }

    private static long createdOf(MessageBean bean) {
        return bean.getCreatedTs();
    }

    private static void sortNewestFirst(List<MessageBean> beans) {
        Collections.sort(beans, (left, right) -> Long.compare(createdOf(right), createdOf(left)));
    }

    /** The newest message of each conversation, newest conversation first. */
    private ArrayList<MessageBean> latestPerWindow(List<MessageBean> beans) {
        Map<String, MessageBean> latest = new LinkedHashMap<>();
        for (MessageBean bean : beans) {
            MessageBean current = latest.get(bean.getWindowId());
            if (current == null || createdOf(bean) > createdOf(current)) {
                latest.put(bean.getWindowId(), bean);
            }
        }
        ArrayList<MessageBean> result = new ArrayList<>(latest.values());
        sortNewestFirst(result);
        return result;
    }

    /** The newest message of every conversation (the history list), newest first. */
    public List<MessageBean> getAllMessages() {
        return latestPerWindow(getDao().loadAll());
    }

    public ArrayList<MessageBean> getMessages(String windowId) {
        return new ArrayList<>(getDao().queryBuilder()
                .where(MessageDao.Properties.WindowId.eq(windowId))
                .orderAsc(MessageDao.Properties.CreatedTs).list());
    }

    /** The room events (type 1) of one room, oldest first. */
    public ArrayList<MUCInfo> getMucInfos(String roomJid) {
        return new ArrayList<>(getDatabase().getSession().getMucInfoDao().queryBuilder()
                .where(MUCInfoDao.Properties.RoomJid.eq(roomJid), MUCInfoDao.Properties.MucInfoType.eq(1))
                .orderAsc(MUCInfoDao.Properties.CreatedTs).list());
    }

    public ArrayList<MessageBean> searchMessages(String text, List<String> windowIds) {
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        String term = text.toLowerCase(Locale.getDefault());
        List<MessageBean> matches = new ArrayList<>();
        for (MessageBean bean : getDao().loadAll()) {
            String body = bean.getBody();
            if (body != null && body.toLowerCase(Locale.getDefault()).contains(term)) {
                matches.add(bean);
            }
        }
        return latestPerWindow(matches);
    }

    public Collection<MessageBean> getLatestMessages(List<String> windowIds) {
        List<MessageBean> beans = new ArrayList<>();
        for (String windowId : windowIds) {
            List<MessageBean> list = getDao().queryBuilder()
                    .where(MessageDao.Properties.WindowId.eq(windowId))
                    .orderDesc(MessageDao.Properties.CreatedTs).limit(1).list();
            beans.addAll(list);
        }
        sortNewestFirst(beans);
        return beans;
    }

    public int getUnreadCount(String windowId) {
        return getDatabase().getUnreadMessageCount(windowId);
    }

    /** Marks every received message of the conversation read (READ_STATE_READ) or unread. */
    public void setReadState(String windowId, int state) {
        boolean read = state == READ_STATE_READ;
        List<MessageBean> beans = getDao().queryBuilder()
                .where(MessageDao.Properties.WindowId.eq(windowId), MessageDao.Properties.IsSender.eq(false)).list();
        for (MessageBean bean : beans) {
            bean.setRead(read);
            bean.setMsgStatus(read ? STATUS_READ : STATUS_SENT);
        }
        getDao().updateInTx(beans);
    }

    /**
     * Completes a message typed by the user before it is sent and stores it as pending: a new id,
     * the time, sender flag, own address and conversation.
     */
    public void prepareMessage(MessageBean message) {
        if (TextUtils.isEmpty(message.getMsgId())) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        long now = System.currentTimeMillis();
        message.setCreatedTs(now);
        message.setUpdatedTs(now);
        message.setIsSender(true);
        message.setRead(true);
        message.setMsgStatus(STATUS_PENDING);
        if (TextUtils.isEmpty(message.getFrom())) {
            message.setFrom(HttpManager.getInstance().getUserJid());
        }
        if (TextUtils.isEmpty(message.getWindowId())) {
            // A broadcast to a member list has no recipient: its thread is the message's own id.
            message.setWindowId(TextUtils.isEmpty(message.getTo()) ? message.getMsgId() : message.getTo());
        }
        saveMembers(java.util.Collections.singletonList(message));
        getDao().insertOrReplace(message);
        nameUnknownPeers(java.util.Collections.singletonList(message));
    }

    public void saveMessages(List<?> messages) {
        List<MessageBean> beans = new ArrayList<>();
        for (Object item : messages) {
            if (item instanceof Message) {
                beans.add(toBean((Message) item, null));
            }
        }
        saveMembers(beans);
        getDao().insertOrReplaceInTx(beans);
        Logger2.debug(TAG, "saved " + beans.size() + " messages");
        nameUnknownPeers(beans);
    }

    private static void nameUnknownPeers(List<MessageBean> beans) {
        // Chat peers that are no known contact are named from the directory as contacts are.
        List<String> unknown = new ArrayList<>();
        for (MessageBean bean : beans) {
            String peer = bean.getWindowId();
            if ("chat".equalsIgnoreCase(bean.getType()) && !"SMS".equalsIgnoreCase(bean.getCustomType()) && peer != null
                    && peer.contains("@") && !unknown.contains(peer) && ContactsManager.getInstance().findContact(peer) == null) {
                unknown.add(peer);
            }
        }
        if (!unknown.isEmpty()) {
            HttpManager.getInstance().syncEnterpriseContacts(unknown);
        }
    }

    /** Stores a message being sent or resent, under the sender address it had before sending. */
    public void updateMessage(Message message, String originalFrom) {
        MessageBean bean = toBean(message, originalFrom);
        saveMembers(java.util.Collections.singletonList(bean));
        getDao().insertOrReplace(bean);
        notifyStatusChange();
    }

    /** Keeps the members of group messages (GROUP_MSG_MEMBER), from which a message read back gets them. */
    private void saveMembers(List<MessageBean> beans) {
        GroupMsgMemberDao members = getDatabase().getSession().getGroupMsgMemberDao();
        for (MessageBean bean : beans) {
            if (bean.getMembers() != null) {
                members.replaceMembers(bean.getMsgId(), bean.getMemberList());
            }
        }
    }

    /** Deletes the stored messages of one conversation (the history list's delete). */
    public void deleteConversation(String windowId) {
        getDao().queryBuilder().where(MessageDao.Properties.WindowId.eq(windowId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        getDao().detachAll();
        notifyStatusChange();
    }

    /** Deletes one stored message (a chat's delete). */
    public void deleteMessage(String msgId) {
        getDao().deleteByKey(msgId);
        notifyStatusChange();
    }

    /** Marks every stored message read (the history list's mark all read). */
    public void markAllRead() {
        List<MessageBean> beans = getDao().queryBuilder().where(MessageDao.Properties.IsSender.eq(false)).list();
        for (MessageBean bean : beans) {
            bean.setRead(true);
            bean.setMsgStatus(STATUS_READ);
        }
        getDao().updateInTx(beans);
        notifyStatusChange();
    }

    private void notifyStatusChange() {
        Context context = IrisUtils.getAppContext();
        DatabaseManager db = getDatabase();
        if (db != null) {
            db.dispatchChange(false, android.net.Uri.parse(context.getString(com.swisscom.businesstelephony.android.R.string.messagestatusupdate)));
        }
    }

    private static MessageBean toBean(Message message, String from) {
        MessageBean bean;
        if (message instanceof MessageBean) {
            bean = (MessageBean) message;
        } else {
            bean = new MessageBean();
            bean.setMsgId(message.getMsgId());
            bean.setWindowId(message.getWindowId());
            bean.setType(message.getType());
            bean.setCustomType(message.getCustomType());
            bean.setTo(message.getTo());
            bean.setLang(message.getLang());
            bean.setBody(message.getBody());
            bean.setParticipant(message.getParticipant());
            // The table keeps no read flag: a received message the server reports read is stored
            // with the read status, which is what the unread counts look at.
            bean.setMsgStatus(message.isRead() && !message.isSender() ? STATUS_READ : message.getMsgStatus());
            bean.setIsSender(message.isSender());
            bean.setRead(message.isRead());
            bean.setGuestFirst(message.getGuestFirst());
            bean.setGuestLast(message.getGuestLast());
            bean.setMembers(message.getMembers());
            bean.setCreatedTs(message.getCreatedTs());
            bean.setUpdatedTs(message.getUpdatedTs());
            bean.setFrom(message.getFrom());
        }
        if (from != null) {
            bean.setFrom(from);
        }
        return bean;
    }

    /**
     * Keeps a read receipt that could not be sent (offline); ids are added to those kept before.
     */
    public void storeOfflineReadRequest(MessageListRequest request) {
        MessageListRequest stored = getOfflineReadRequest();
        if (stored == null) {
            stored = request;
        } else if (request.getMessages() != null) {
            List<MessageListRequest.MessageId> ids = stored.getMessages() != null
                    ? new ArrayList<>(stored.getMessages()) : new ArrayList<>();
            ids.addAll(request.getMessages());
            stored.setMessages(ids);
        }
        PreferenceUtil.putUserString(KEY_OFFLINE_READ, new Gson().toJson(stored));
    }

    public MessageListRequest getOfflineReadRequest() {
        String json = PreferenceUtil.getUserString(KEY_OFFLINE_READ, null);
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, MessageListRequest.class);
    }
}
