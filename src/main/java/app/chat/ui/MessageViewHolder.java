/*
 * Base holder for chat message rows: it looks up each shared view of a row once at construction
 * and exposes it through getters. It also stores the view type it was created for. Any id missing
 * from the inflated layout leaves its field null, because findViewById returns null when the id is
 * not found.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.util.IrisUtils;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * The type passed in at construction; it is kept so that binding code can tell which layout
     * variant this holder wraps.
     */
    private int viewType;
    private TextView timestamp;
    private TextView timestampGap;
    private TextView timeView;
    private RelativeLayout timeGap;
    private ImageView profileImage;
    private TextView senderName;
    private RelativeLayout incomingRoot;
    private ImageView sendErrorImage;
    private View messageRoot;
    private View itemDivider;
    private View balloonRoot;

    /**
     * Package-private, so only subclasses or classes in this package can create holders. A layout
     * may lack some of these ids; for example, an outgoing row without a profile image leaves
     * profileImage null.
     */
    MessageViewHolder(View itemView, int type) {
        super(itemView);
        this.viewType = type;
        incomingRoot = itemView.findViewById(R.id.incoming_root);
        profileImage = itemView.findViewById(R.id.chatProfile);
        timestamp = itemView.findViewById(R.id.timestamp);
        timeGap = itemView.findViewById(R.id.timeGap);
        timestampGap = itemView.findViewById(R.id.timestampgap);
        itemDivider = itemView.findViewById(R.id.chatItemDivider);
        senderName = itemView.findViewById(R.id.senderName);
        messageRoot = itemView.findViewById(R.id.chatMessageRoot);
        balloonRoot = itemView.findViewById(R.id.baloonRootItem);
        sendErrorImage = itemView.findViewById(R.id.msgSendErrorImg);
        timeView = itemView.findViewById(R.id.timeView);
        // The send error icon is tinted once here, so every later display of it uses the red color
        // without re-tinting on bind.
        IrisUtils.tintImageView(sendErrorImage, R.color.SymbolicRed);
    }


    public View getBalloonRoot() {
        return balloonRoot;
    }

    public View getMessageRoot() {
        return messageRoot;
    }

    public View getItemDivider() {
        return itemDivider;
    }

    public int getViewType() {
        return viewType;
    }

    public RelativeLayout getIncomingRoot() {
        return incomingRoot;
    }

    public ImageView getSendErrorImage() {
        return sendErrorImage;
    }

    public ImageView getProfileImage() {
        return profileImage;
    }

    public TextView getSenderName() {
        return senderName;
    }

    public RelativeLayout getTimeGap() {
        return timeGap;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public TextView getTimestamp() {
        return timestamp;
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

}
