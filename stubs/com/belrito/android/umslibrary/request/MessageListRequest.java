// Stand-in for the maker's messaging-server model library: MessageListRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import java.util.List;

public class MessageListRequest {

    private String from;
    private List<MessageId> messages;

    public void setFrom(String from) {
        this.from = from;
    }

    public List<MessageId> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageId> messages) {
        this.messages = messages;
    }

    public static class MessageId {

        private String id;

        public MessageId() {
        }

        public MessageId(String id) {
            this.id = id;
        }

    }
}
