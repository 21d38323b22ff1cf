package org.belrito.iris.adapters;

import java.util.List;

import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Told when the conversations shown by the history list change (new data or a filter result).
 */
public interface MessageHistoryListener {

    void onMessagesChanged(List<MessageBean> messages);
}
