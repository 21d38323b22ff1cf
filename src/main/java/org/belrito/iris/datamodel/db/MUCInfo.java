package org.belrito.iris.datamodel.db;

import app.chat.model.ChatItem;

import com.belrito.android.umslibrary.model.MUCBaseInfo;

/**
 * A room event (invite, join request, answer) as stored locally (table MUC_INFO) and shown as a
 * row in a conversation.
 */
public class MUCInfo extends MUCBaseInfo implements ChatItem {

    private Long id;
    private transient boolean showDayView;

    public MUCInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getTimeStamp() {
        return getCreatedTs() != null ? getCreatedTs() : 0L;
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
     * True when the event is about the signed-in user: the participant nick is the user's own jid.
     */
    public boolean isParticiantSelf() {
        String ownJid = app.http.HttpManager.getInstance().getUserJid();
        return ownJid != null && ownJid.equalsIgnoreCase(getParticipantNick());
    }
}
