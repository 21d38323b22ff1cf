/*
 * Dispatches item clicks and long clicks of a RecyclerView to listeners that receive the item's
 * adapter position. One helper is kept per RecyclerView in a view tag, so from() returns the same
 * instance on repeat calls. The helper watches child attach events and installs its shared click
 * handlers on each child as it attaches, but only for listeners already set at that moment. The
 * handlers then map the clicked child back to its adapter position.
 */
package app.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

public class RecyclerItemClicks {
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private final RecyclerView recyclerView;

    /**
     * Field initializers run before this body, so attachStateListener is already non-null when it
     * is registered here. Storing the tag first lets from() find this instance afterwards.
     */
    private RecyclerItemClicks(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(R.id.recycler_item_clicks, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static RecyclerItemClicks from(RecyclerView recyclerView) {
        RecyclerItemClicks itemClicks = (RecyclerItemClicks) recyclerView.getTag(R.id.recycler_item_clicks);

        if (itemClicks == null) {
            itemClicks = new RecyclerItemClicks(recyclerView);
        }
        return itemClicks;
    }

    public RecyclerItemClicks setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    private View.OnClickListener itemClickHandler= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while adapter changes
                // are pending, and that value is passed on unchanged.
                clickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return longClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }

            // Returning false leaves the long click unconsumed.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            if (clickListener != null) {
                view.setOnClickListener(itemClickHandler);
            }

            if (longClickListener != null) {
                view.setOnLongClickListener(itemLongClickHandler);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {

        }
    };
}
