package app.holders;

import android.view.View;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

/**
 * Row of a system event in a conversation (people added, subject changed, ...): one line of text.
 */
public class SystemMessageViewHolder extends DateHeaderViewHolder {

    private TextView textView;

    public SystemMessageViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.system_message_text);
    }

    public TextView getTextView() {
        return textView;
    }
}
