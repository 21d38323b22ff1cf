// Stand-in for the chat service SDK: messages of conversations: post, list, flag, delete, attachment download.
package com.cisco.uc;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MessagesManager {

    public interface SendMessageComplete {
        void onSuccess(String conversationId);

        void onFailed(int errorCode);
    }

    public interface MessagesManagerDelegate {
        void onMessageSent(String conversationId, int position, String newConversationId, String messageId);

        void onMessagesArrived(String conversationId, int[] positions);

        void onMessagesUpdated(String conversationId, int[] positions);

        void onAllMessagesInvalidated(String conversationId);

        void onDownloadComplete(String conversationId, String messageId, int position, String filePath);

        void onDownloadFailed(String conversationId, String messageId, int position, int errorCode);

        void onDownloadProgress(String conversationId, String messageId, int position, int progress);

        void onReceivedMessage(String conversationId, String message, String file, String transactionId, String timeSent);

        void onUploadProgress(String conversationId, String messageId, int position, int progress);
    }

    public static final int ERROR_NOT_FOUND = 404;

    private final ChatStore store;
    private final File downloadDir;
    private MessagesManagerDelegate delegate;
    private Looper looper;

    public MessagesManager(ChatStore store, File downloadDir) {
        this.store = store;
        this.downloadDir = downloadDir;
    }

    public void setDelegate(MessagesManagerDelegate delegate, Looper looper) {
        this.delegate = delegate;
        this.looper = looper;
    }

    public void postMessageToConversation(final String conversationId, String text, SendFile[] files, SendMessageComplete callback) {
        if (conversationId == null || store.conversations.get(conversationId) == null) {
            if (callback != null) {
                callback.onFailed(ERROR_NOT_FOUND);
            }
            return;
        }
        List<Attachment> attachments = new ArrayList<Attachment>();
        if (files != null) {
            for (SendFile file : files) {
                File f = new File(file.getPath());
                attachments.add(new Attachment(file.getType(), file.getDisplayName(), f.length(), f.toURI().toString()));
            }
        }
        final Message message = store.addMessage(conversationId, store.getSelf(), text, attachments);
        final int position = store.messagesOf(conversationId).size() - 1;
        final MessagesManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, () -> d.onMessageSent(conversationId, position, conversationId, message.getMessageId()));
        }
        if (callback != null) {
            callback.onSuccess(conversationId);
        }
    }

    public int getMessagesCount(String conversationId) {
        synchronized (store) {
            List<Message> list = store.messages.get(conversationId);
            return list == null ? 0 : list.size();
        }
    }

    public Message getMessageAt(String conversationId, int index) {
        synchronized (store) {
            List<Message> list = store.messages.get(conversationId);
            return list == null || index < 0 || index >= list.size() ? null : list.get(index);
        }
    }

    public Message getLastMessage(String conversationId) {
        return getMessageAt(conversationId, getMessagesCount(conversationId) - 1);
    }

    public Message getRealTimeMessage(String conversationId, String messageId) {
        Message message = store.findMessage(messageId);
        return message != null && message.getConversationId().equals(conversationId) ? message : null;
    }

    public void toggleMessageFlag(String conversationId, String messageId) {
        Message message = getRealTimeMessage(conversationId, messageId);
        if (message != null) {
            message.setFlagged(!message.getIsFlagged());
            notifyUpdated(conversationId, store.messagesOf(conversationId).indexOf(message));
        }
    }

    public void deleteMessage(String messageId) {
        Message message = store.findMessage(messageId);
        if (message != null) {
            synchronized (store) {
                store.messagesOf(message.getConversationId()).remove(message);
            }
            final String conversationId = message.getConversationId();
            final MessagesManagerDelegate d = delegate;
            if (d != null) {
                ChatStore.post(looper, () -> d.onAllMessagesInvalidated(conversationId));
            }
        }
    }

    /** The history is held in full, so there is nothing older to fetch. */
    public void fetchMoreOldMessages(final String conversationId) {
        final MessagesManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, () -> d.onMessagesUpdated(conversationId, new int[0]));
        }
    }

    /**
     * Copies the message's first attachment into the download folder and reports its path.
     */
    public void downloadAttachment(final String messageId, final String extension, int cacheWidth, String quality) {
        final Message message = store.findMessage(messageId);
        final MessagesManagerDelegate d = delegate;
        new Thread("attachment-" + messageId) {
            @Override
            public void run() {
                String conversationId = message == null ? null : message.getConversationId();
                int position = message == null ? -1 : store.messagesOf(conversationId).indexOf(message);
                if (message == null || message.getAttachments().isEmpty()) {
                    if (d != null) {
                        ChatStore.post(looper, () -> d.onDownloadFailed(conversationId, messageId, position, ERROR_NOT_FOUND));
                    }
                    return;
                }
                Attachment attachment = message.getAttachments().get(0);
                File target = new File(downloadDir, messageId + (extension != null ? "." + extension : ""));
                try (InputStream in = new URL(attachment.getFileUrl()).openStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    if (d != null) {
                        ChatStore.post(looper, () -> d.onDownloadComplete(conversationId, messageId, position, target.getAbsolutePath()));
                    }
                } catch (Exception e) {
                    if (d != null) {
                        ChatStore.post(looper, () -> d.onDownloadFailed(conversationId, messageId, position, -1));
                    }
                }
            }
        }.start();
    }

    /**
     * A message from another participant arriving (used by push handling).
     */
    public void receiveMessage(final String conversationId, Contact from, String text) {
        receiveMessage(conversationId, from, text, null);
    }

    /** As receiveMessage, with the files the sender attached. */
    public void receiveMessage(final String conversationId, Contact from, String text, List<Attachment> attachments) {
        store.addMessage(conversationId, from, text, attachments);
        final int position = store.messagesOf(conversationId).size() - 1;
        synchronized (store) {
            Integer count = store.unread.get(conversationId);
            int unread = count == null ? 1 : count + 1;
            store.unread.put(conversationId, unread);
            Conversation conversation = store.conversations.get(conversationId);
            if (conversation != null) {
                conversation.setUnreadCount(unread);
            }
        }
        final MessagesManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, () -> d.onMessagesArrived(conversationId, new int[]{position}));
        }
    }

    private void notifyUpdated(final String conversationId, final int position) {
        final MessagesManagerDelegate d = delegate;
        if (d != null && position >= 0) {
            ChatStore.post(looper, () -> d.onMessagesUpdated(conversationId, new int[]{position}));
        }
    }
}
