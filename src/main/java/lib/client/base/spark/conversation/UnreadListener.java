package lib.client.base.spark.conversation;

/**
 * Told when the chat's unread state changed.
 */
public interface UnreadListener {

    void onUnreadChanged();
}
