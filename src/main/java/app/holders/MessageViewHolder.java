/*
 * Caches the views of one chat bubble row when the holder is built, so the adapter can bind a
 * message without repeated lookups. The constructor finds each view by id once, on top of the day
 * header and new-message marker that DateHeaderViewHolder finds. The getters then return those
 * cached references. side is supplied by the code that creates the holder and does not change for
 * the holder's life.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

/**
 * Chat bubble row. The side is fixed when the holder is created: 1 incoming, 2 outgoing. Views
 * missing from the inflated layout (the outgoing layout has no incoming avatar) stay null.
 */
public class MessageViewHolder extends DateHeaderViewHolder {

    /**
     * Final, so a recycled holder keeps the side it was created with; binding code reads it to
     * tell incoming rows from outgoing ones.
     */
    private final int side;
    private View row;
    private View bubble;
    private View spacer;
    private ImageView avatar;
    private View incomingAvatar;
    private TextView senderName;
    private TextView bodyText;
    private TextView timeText;
    private LinearLayout attachmentContainer;

    /**
     * The same holder class serves both layouts; only side and which lookups return null differ
     * between them.
     */
    public MessageViewHolder(View itemView, int side) {
        super(itemView);
        this.side = side;
        row = itemView.findViewById(R.id.message_row);
        bubble = itemView.findViewById(R.id.message_bubble);
        spacer = itemView.findViewById(R.id.message_spacer);
        avatar = itemView.findViewById(R.id.message_avatar);
        incomingAvatar = itemView.findViewById(R.id.incoming_avatar);
        senderName = itemView.findViewById(R.id.sender_name);
        bodyText = itemView.findViewById(R.id.message_text);
        timeText = itemView.findViewById(R.id.message_time);
        attachmentContainer = itemView.findViewById(R.id.attachment_container);
    }

    public int getSide() {
        return side;
    }

    public View getRow() {
        return row;
    }

    public View getBubble() {
        return bubble;
    }

    public View getSpacer() {
        return spacer;
    }

    public ImageView getAvatar() {
        return avatar;
    }

    public View getIncomingAvatar() {
        return incomingAvatar;
    }

    public TextView getSenderName() {
        return senderName;
    }

    public TextView getBodyText() {
        return bodyText;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public LinearLayout getAttachmentContainer() {
        return attachmentContainer;
    }
}
