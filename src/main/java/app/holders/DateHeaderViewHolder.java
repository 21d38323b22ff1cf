package app.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

/**
 * Base holder of every conversation row (MessageAdapter casts each holder to it): the day header
 * shown above the first row of a day and the marker shown above the first new message.
 */
public class DateHeaderViewHolder extends RecyclerView.ViewHolder {

    private View dateHeader;
    private TextView dateText;
    private View newMessageMarker;

    public DateHeaderViewHolder(View itemView) {
        super(itemView);
        dateHeader = itemView.findViewById(R.id.date_header);
        dateText = itemView.findViewById(R.id.date_text);
        newMessageMarker = itemView.findViewById(R.id.new_message_marker);
    }

    public View getDateHeader() {
        return dateHeader;
    }

    public TextView getDateText() {
        return dateText;
    }

    public View getNewMessageMarker() {
        return newMessageMarker;
    }
}
