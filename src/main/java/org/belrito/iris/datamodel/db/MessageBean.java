package org.belrito.iris.datamodel.db;

import app.chat.model.ChatItem;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message as stored locally (table MESSAGE) and shown in a conversation.
 */
public class MessageBean extends Message implements ChatItem {

    private transient IrisSession daoSession;
    private transient boolean showDayView;
    private transient boolean selected;
    private transient int messageViewType;
    private transient int balloonPosition;
    private transient boolean membersResolved;
    private String contactId;
    private String domain;
    private MUCInfo mucInfo;

    public MessageBean() {
    }

    public MessageBean(String msgId, String windowId, String type, String to, String from, String lang, String body,
                       String participant, Integer msgStatus, Boolean isSender, String guestFirst, String guestLast,
                       Long createdTs, Long updatedTs) {
        setMsgId(msgId);
        setWindowId(windowId);
        setType(type);
        setTo(to);
        setFrom(from);
        setLang(lang);
        setBody(body);
        setParticipant(participant);
        setMsgStatus(msgStatus);
        setIsSender(isSender);
        setGuestFirst(guestFirst);
        setGuestLast(guestLast);
        setCreatedTs(createdTs);
        setUpdatedTs(updatedTs);
    }

    public void __setDaoSession(IrisSession daoSession) {
        this.daoSession = daoSession;
    }

    public void setMsgStatus(Integer msgStatus) {
        setMsgStatus(msgStatus != null ? msgStatus.intValue() : 0);
    }

    public void setIsSender(Boolean isSender) {
        setIsSender(isSender != null && isSender.booleanValue());
    }

    public void setCreatedTs(Long createdTs) {
        setCreatedTs(createdTs != null ? createdTs.longValue() : 0L);
    }

    public void setUpdatedTs(Long updatedTs) {
        setUpdatedTs(updatedTs != null ? updatedTs.longValue() : 0L);
    }

    @Override
    public long getTimeStamp() {
        return getCreatedTs();
    }

    @Override
    public boolean isShowDayView() {
        return showDayView;
    }

    @Override
    public void setShowDayView(boolean showDayView) {
        this.showDayView = showDayView;
    }

    /**
     * 1 start, 2 middle, else end of a run of balloons from one sender.
     */
    public int getBalloonPosition() {
        return balloonPosition;
    }

    public void setBalloonPosition(int balloonPosition) {
        this.balloonPosition = balloonPosition;
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Received and not yet read: the stored read status (4), as the unread counts take it. A
     * chat-service conversation row (view type 1, ScfModuleManager) has status 4 while unread.
     */
    public boolean isMsgUnread() {
        if (getMessageViewType() == 1) {
            return getMsgStatus() == 4;
        }
        return !isSender() && !isRead() && getMsgStatus() != 4;
    }

    /**
     * The other side of the conversation: the window id, which a stored message has for that. The
     * contact id set on a message being sent (the request's value) counts only without one.
     */
    public String getContactId() {
        return getWindowId() != null ? getWindowId() : contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public MUCInfo getMUCInfo() {
        return mucInfo;
    }

    /**
     * The members of a group message. A message read back from the database resolves them from
     * GROUP_MSG_MEMBER on first access; one with none stored has none (null).
     */
    @Override
    public ArrayList<JID> getMembers() {
        if (super.getMembers() == null && daoSession != null && !membersResolved) {
            membersResolved = true;
            ArrayList<JID> members = new ArrayList<>();
            for (GroupMsgMemberEntity member : daoSession.getGroupMsgMemberDao().queryByMsgId(getMsgId())) {
                members.add(new JID(member.getJid()));
            }
            if (!members.isEmpty()) {
                setMembers(members);
            }
        }
        return super.getMembers();
    }

    /**
     * The members of a group message as member entities (jid as address and name).
     */
    public List<GroupMsgMemberEntity> getMemberList() {
        List<GroupMsgMemberEntity> list = new ArrayList<>();
        if (getMembers() != null) {
            for (JID jid : getMembers()) {
                String address = String.valueOf(jid);
                list.add(new GroupMsgMemberEntity(address, address, address));
            }
        }
        return list;
    }

    /**
     * Who wrote the message: the participant of a group-chat message, else the sender address.
     */
    public String getSender() {
        return getParticipant() != null && !getParticipant().isEmpty() ? getParticipant() : getFrom();
    }
}
