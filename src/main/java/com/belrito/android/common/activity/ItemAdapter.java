/*
 * Shows a list of ListItem entries, each as one inflated row with a single text view, and keeps
 * disabled entries from being selected. The adapter reads positions and the count from its own
 * reference to the list it was given, the same list handed to ArrayAdapter, and reuses row views
 * through a holder kept in each view's tag.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.res.ids.LayoutIds;

import java.util.List;
import com.swisscom.businesstelephony.android.R;

public class ItemAdapter extends ArrayAdapter<ListItem> {
    private List<ListItem> items;

    public ItemAdapter(Context context, List<ListItem> items) {
        super(context, LayoutIds.layoutQuaternary, items);
        this.items = items;
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A fresh row is inflated only when there is no recycled view; a recycled view already
        // carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds.layoutQuaternary, null);
            holder.textView = (TextView) view.findViewById(R.id.itemText);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        ListItem item = items.get(position);
        holder.textView.setText(item.getLabel());
        // Greys the text for disabled items; isEnabled below is what stops clicks on them.
        holder.textView.setEnabled(item.isEnabled());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    private static class ViewHolder {
        TextView textView;
    }
}
