/*
 * Shows a list of ActionItem labels in a RecyclerView, one item_action row per item, and turns a
 * row tap into a call to the adapter's OnActionClickListener with the holder and its adapter
 * position. Each holder keeps a reference to its adapter so it reads the current listener at click
 * time; while the listener is null, a tap does nothing.
 */
package app.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.conversation.ConversationController;
import com.swisscom.businesstelephony.android.R;

import java.util.List;

public class ActionMenuAdapter extends RecyclerView.Adapter<ActionMenuAdapter.ActionViewHolder> {

    private List<ActionItem> items;
    private OnActionClickListener listener;

    /**
     * Receives the tapped holder and its adapter position; a caller maps the position back to an
     * item with getItem.
     */
    public interface OnActionClickListener {
        void onActionClick(ActionViewHolder holder, int position);
    }

    /**
     * The caller's list is kept as given, and getItemCount and onBindViewHolder read it directly.
     */
    public ActionMenuAdapter(List<ActionMenuAdapter.ActionItem> items) {
        this.items = items;
    }

    private OnActionClickListener getListener() {
        return listener;
    }


    public ActionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false);
        return new ActionViewHolder(itemView, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id belongs to a slot rather than to an item when
        // the list changes.
        return position;
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;

        private ActionMenuAdapter adapter;

        ActionViewHolder(View itemView, ActionMenuAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            this.textView = itemView.findViewById(R.id.action_text);
            // The text colour comes from the shared conversation settings and is applied once,
            // when the holder is created, not on each bind.
            this.textView.setTextColor(ConversationController.getInstance().getSettings().getTextColor(itemView.getContext()));
        }

        public void bind(ActionItem item) {
            textView.setText(item.getText());
        }

        @Override
        public void onClick(View v) {
            ActionMenuAdapter.OnActionClickListener listener = adapter.getListener();
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                // being removed or laid out again, so a listener needs to check it before calling
                // getItem.
                listener.onActionClick(this, getAdapterPosition());
            }
        }
    }

    /**
     * A menu entry that pairs a numeric id, which the caller switches on, with the label shown in
     * the row.
     */
    public static class ActionItem {
        private int id;
        private String text;

        public ActionItem(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }
}
