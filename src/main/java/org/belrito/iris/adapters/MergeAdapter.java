package org.belrito.iris.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of several pieces, shown in the order they were added: single views (section
 * headers, "no matches" rows, footers) and whole adapters. A single view can be switched off with
 * {@link #setActive(View, boolean)}; it then takes no row. Filtering is done by the code that
 * fills the pieces, so the filter only refreshes the list.
 */
public class MergeAdapter extends BaseAdapter implements Filterable {

    private static final class Piece {
        final View view;
        final ListAdapter adapter;
        boolean active = true;

        Piece(View view, ListAdapter adapter) {
            this.view = view;
            this.adapter = adapter;
        }

        int getCount() {
            if (adapter != null) {
                return adapter.getCount();
            }
            return active ? 1 : 0;
        }
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final DataSetObserver pieceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(new Piece(view, null));
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(null, adapter));
        adapter.registerDataSetObserver(pieceObserver);
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean active) {
        for (Piece piece : pieces) {
            if (piece.view == view && piece.active != active) {
                piece.active = active;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    /** The piece holding the row, and the row's position inside it (in position[0]). */
    private Piece find(int[] position) {
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (position[0] < size) {
                return piece;
            }
            position[0] -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] pos = {position};
        Piece piece = find(pos);
        if (piece == null) {
            return null;
        }
        return piece.adapter != null ? piece.adapter.getItem(pos[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        int[] pos = {position};
        Piece piece = find(pos);
        if (piece != null && piece.adapter != null) {
            return piece.adapter.getItemId(pos[0]);
        }
        return -1 - position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Piece piece : pieces) {
            count += piece.adapter != null ? piece.adapter.getViewTypeCount() : 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] pos = {position};
        int base = 1;
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (pos[0] < size) {
                if (piece.adapter == null) {
                    return base;
                }
                int type = piece.adapter.getItemViewType(pos[0]);
                return type < 0 ? type : base + type;
            }
            pos[0] -= size;
            base += piece.adapter != null ? piece.adapter.getViewTypeCount() : 1;
        }
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] pos = {position};
        Piece piece = find(pos);
        return piece != null && piece.adapter != null && piece.adapter.isEnabled(pos[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] pos = {position};
        Piece piece = find(pos);
        if (piece == null) {
            return new View(parent.getContext());
        }
        if (piece.adapter != null) {
            return piece.adapter.getView(pos[0], convertView, parent);
        }
        return piece.view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
