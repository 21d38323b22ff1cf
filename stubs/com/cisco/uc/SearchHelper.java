// Stand-in for the chat service SDK: search over the held conversations (type 1) and messages (type 2).
package com.cisco.uc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchHelper {

    public interface SearchComplete {
        void onComplete(String searchId, SearchResult[] results, boolean partial, boolean complete);
    }

    public static final int TYPE_CONVERSATIONS = 1;

    private final ChatStore store;
    private final Set<String> cancelled = new HashSet<String>();

    public SearchHelper(ChatStore store) {
        this.store = store;
    }

    /**
     * Starts a search on its own thread and returns its id; results arrive through callback.
     */
    public String search(final int type, final String query, final int maxResults, boolean partial, final SearchComplete callback, Object tag) {
        final String id = store.newId("search");
        new Thread("search-" + id) {
            @Override
            public void run() {
                String needle = query == null ? "" : query.toLowerCase();
                List<SearchResult> results = new ArrayList<SearchResult>();
                synchronized (store) {
                    if (type == TYPE_CONVERSATIONS) {
                        for (Conversation conversation : store.conversationList()) {
                            String title = conversation.getTitle();
                            if (title != null && title.toLowerCase().contains(needle)) {
                                results.add(new SearchResult(conversation.getConversationId(), null));
                            }
                        }
                    } else {
                        for (List<Message> list : store.messages.values()) {
                            for (Message message : list) {
                                String text = message.getMessageText();
                                if (text != null && text.toLowerCase().contains(needle)) {
                                    results.add(new SearchResult(message.getMessageId(), message.getConversationId()));
                                }
                            }
                        }
                    }
                }
                if (maxResults > 0 && results.size() > maxResults) {
                    results = results.subList(0, maxResults);
                }
                synchronized (cancelled) {
                    if (cancelled.remove(id)) {
                        return;
                    }
                }
                if (callback != null) {
                    callback.onComplete(id, results.toArray(new SearchResult[0]), false, true);
                }
            }
        }.start();
        return id;
    }

    public void cancelSearch(String searchId) {
        synchronized (cancelled) {
            cancelled.add(searchId);
        }
    }
}
