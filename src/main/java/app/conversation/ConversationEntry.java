package app.conversation;

import android.content.Context;

import com.cisco.uc.Conversation;
import com.cisco.uc.Message;

/**
 * One conversation of the chat list: the service's conversation, its last message, its read state
 * and whether the last message has already been announced.
 */
public class ConversationEntry {
    private Conversation conversation;
    private Message lastMessage;
    private boolean unread;
    private String alertedMessageId;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setRead(boolean read) {
        this.unread = !read;
    }

    /**
     * True once per last message: the entry is unread, the message was not announced yet and was
     * sent after the notification time stamp kept in the notification store.
     */
    public boolean shouldAlert(Context context) {
        if (!unread || lastMessage == null) {
            return false;
        }
        if (lastMessage.getMessageId() != null && lastMessage.getMessageId().equals(alertedMessageId)) {
            return false;
        }
        long sent = lastMessage.getSentTime() != null ? lastMessage.getSentTime().getTime() : 0;
        return sent == 0 || sent >= NotificationStore.getMessageTime(context);
    }

    public void markAlerted() {
        alertedMessageId = lastMessage != null ? lastMessage.getMessageId() : null;
    }
}
