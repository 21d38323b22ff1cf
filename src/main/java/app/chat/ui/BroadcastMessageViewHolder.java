/*
 * Extends the shared message row holder with a broadcast icon and a message text view. The
 * constructor makes both visible when the row is built, so this holder's rows always show them.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

public class BroadcastMessageViewHolder extends MessageViewHolder {
    private ImageView broadcastIcon;
    private TextView messageText;

    public BroadcastMessageViewHolder(View itemView, int type) {
        super(itemView, type);
        broadcastIcon = itemView.findViewById(R.id.chatBroadcast);
        // The base constructor has already looked up the common views; these two are found
        // afterwards and shown unconditionally.
        broadcastIcon.setVisibility(View.VISIBLE);
        messageText = itemView.findViewById(R.id.chatMessage);
        messageText.setVisibility(View.VISIBLE);
    }

    public ImageView getBroadcastIcon() {
        return broadcastIcon;
    }

    public TextView getMessageText() {
        return messageText;
    }
}
