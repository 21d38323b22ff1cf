// Stand-in for the maker's messaging-server model library: SendMessageRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

public class SendMessageRequest {

    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public SendMessageRequest() {
    }

    public SendMessageRequest(Message message) {
        this.message = message;
    }
}
