package app.chat.core.events;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;

/**
 * The chat list screen: told when conversations change or finish loading, when the unread count
 * changes and when a search produced its conversations.
 */
public interface ConversationListener {

    void onConversationUpdated();

    void onConversationsLoaded();

    void onUnreadCountChanged(int newCount);

    void onSearchResults(String query, ArrayList<MessageBean> results);
}
