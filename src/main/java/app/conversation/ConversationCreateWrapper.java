/*
 * Wraps a caller's create callback. On success it caches the conversation under the shared map's
 * lock. With a subject, it posts that subject as a first message on a new thread, which reports
 * success afterwards; with no subject, it reports success and notifies at once. Errors pass
 * straight through.
 */
package app.conversation;

import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

class ConversationCreateWrapper implements ConversationManager.ConversationCreate {
    final ConversationController controller;
    final String subject;
    final ConversationManager.ConversationCreate callback;

    ConversationCreateWrapper(ConversationController controller, String subject, ConversationManager.ConversationCreate cb) {
        this.controller = controller;
        this.subject = subject;
        this.callback = cb;
    }

    @Override
    public void onError(int errorCode) {
        callback.onError(errorCode);
    }

    @Override
    public void onSuccess(Conversation conv) {
        ConversationEntry entry;
        synchronized (controller.conversationsById) {
            entry = controller.conversationsById.get(conv.getConversationId());
            if (entry == null) {
                entry = new ConversationEntry();
            }
            entry.setConversation(conv);
            controller.conversationsById.put(conv.getConversationId(), entry);
        }
        // Only a null subject skips the post; an empty string is still sent.
        if (subject != null) {
            new InitialMessageThread(this, conv).start();
        } else {
            callback.onSuccess(conv);
            controller.notifyChanged();
        }
    }
}
