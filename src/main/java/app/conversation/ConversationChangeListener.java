package app.conversation;

/**
 * The screen showing one conversation: told when the list changes and when its own conversation
 * changes.
 */
public interface ConversationChangeListener {

    void onChanged();

    /**
     * The id of the conversation shown; only changes of that conversation reach
     * onConversationUpdated.
     */
    String getConversationId();

    void onConversationUpdated();
}
