// Stand-in for the chat service SDK: avatars and attachment thumbnails.
package com.cisco.uc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.util.HashMap;

public class ImageManager {

    public interface ImageManagerDelegate {
        void onAvatarChanged(String contactId);

        void onConversationAvatarChanged(String conversationId);

        void onThumbnailChanged(String conversationId, String messageId, int position);

        void onThumbnailPreviewChanged(String conversationId, String messageId, int length, int width, Image previewData, boolean done);

        void onThumbnailDownloadFailed(String conversationId, String messageId, int position);
    }

    /** Upload progress: bytes sent of the total; a failed upload reports nothing sent. */
    public interface UploadAvatarProgress {
        void onProgress(int sent, int total);
    }

    private final ChatStore store;
    private final HashMap<String, Image> avatars = new HashMap<String, Image>();
    private ImageManagerDelegate delegate;
    private Looper looper;

    public ImageManager(ChatStore store) {
        this.store = store;
    }

    public void setDelegate(ImageManagerDelegate delegate, Looper looper) {
        this.delegate = delegate;
        this.looper = looper;
    }

    /**
     * The stored avatar of a contact, or of a conversation (as getConversationAvatar), or null;
     * fresh asks for no cached copy and gives the same here.
     */
    public Image getAvatar(String contactId, boolean fresh) {
        synchronized (this) {
            if (contactId == null || avatars.containsKey(contactId)) {
                return contactId == null ? null : avatars.get(contactId);
            }
        }
        return store.conversations.containsKey(contactId) ? getConversationAvatar(contactId) : null;
    }

    /** A one-to-one conversation shows the other participant's avatar. */
    public Image getConversationAvatar(String conversationId) {
        Conversation conversation = store.conversations.get(conversationId);
        if (conversation == null || !conversation.getOneToOne()) {
            return null;
        }
        for (Contact contact : conversation.getContactList()) {
            if (contact != store.getSelf()) {
                return getAvatar(contact.getContactId(), false);
            }
        }
        return null;
    }

    /** A thumbnail of an image attachment stored as a local file, or null. */
    public Image getMessageAttachmentThumbnail(String messageId, String extension, int cacheWidth) {
        Message message = store.findMessage(messageId);
        if (message == null || message.getAttachments().isEmpty()) {
            return null;
        }
        String url = message.getAttachments().get(0).getFileUrl();
        if (url == null || !url.startsWith("file:")) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(java.net.URI.create(url).getPath());
        if (bitmap == null) {
            return null;
        }
        if (cacheWidth > 0 && bitmap.getWidth() > cacheWidth) {
            int height = Math.max(1, bitmap.getHeight() * cacheWidth / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, cacheWidth, height, true);
        }
        return new Image(bitmap);
    }

    /** Stores the avatar the service holds for a contact and tells the delegate. */
    public void setAvatar(final String contactId, Bitmap bitmap) {
        synchronized (this) {
            avatars.put(contactId, new Image(bitmap));
        }
        final ImageManagerDelegate d = delegate;
        if (d != null) {
            ChatStore.post(looper, () -> d.onAvatarChanged(contactId));
        }
    }

    public void uploadAvatar(Bitmap bitmap, UploadAvatarProgress progress) {
        Contact self = store.getSelf();
        boolean ok = bitmap != null && self != null;
        if (ok) {
            synchronized (this) {
                avatars.put(self.getContactId(), new Image(bitmap));
            }
            final ImageManagerDelegate d = delegate;
            if (d != null) {
                ChatStore.post(looper, () -> d.onAvatarChanged(self.getContactId()));
            }
        }
        if (progress != null) {
            int total = bitmap != null ? bitmap.getByteCount() : 0;
            progress.onProgress(ok ? total : 0, total);
        }
    }
}
