// Stand-in for the maker's messaging-server model library: MessageResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;
import java.util.List;

public class MessageResponse extends UMSResponse {

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
