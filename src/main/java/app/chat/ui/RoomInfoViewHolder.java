/*
 * Holds the views of a room information row in a chat thread: the info text and the time gap
 * header with its timestamp. bindRoomInfo asks the room manager for the notification text of a
 * room info item and renders that text as HTML.
 */
package app.chat.ui;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import app.actions.MUCManager;

import org.belrito.iris.datamodel.db.MUCInfo;

public class RoomInfoViewHolder extends RecyclerView.ViewHolder {
    private TextView roomInfoView;
    private RelativeLayout timeGap;
    private TextView timestampGap;

    public RoomInfoViewHolder(View itemView) {
        super(itemView);
        roomInfoView = itemView.findViewById(R.id.roomInfoView);
        timeGap = itemView.findViewById(R.id.timeGap);
        timestampGap = itemView.findViewById(R.id.timestampgap);
    }

    public TextView getRoomInfoView() {
        return roomInfoView;
    }

    public RelativeLayout getTimeGap() {
        return timeGap;
    }

    public TextView getTimestampGap() {
        return timestampGap;
    }

    /**
     * The text is produced by MUCManager for the given info and is parsed as HTML, so markup in it
     * is rendered rather than shown literally.
     */
    public void bindRoomInfo(MUCInfo mucInfo) {
        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // single-argument form. On newer devices the combined separator flags put a single line
        // break between paragraphs, headings and list items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            roomInfoView.setText(Html.fromHtml(MUCManager.getInstance().getNotificationText(mucInfo),
                    Html.FROM_HTML_MODE_COMPACT
                            | Html.FROM_HTML_MODE_LEGACY
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
        } else {
            roomInfoView.setText(Html.fromHtml(MUCManager.getInstance().getNotificationText(mucInfo)));
        }
    }
}
