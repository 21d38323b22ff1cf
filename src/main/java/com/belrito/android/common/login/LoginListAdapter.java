/*
 * Shows login entries as a list of single-text rows, each showing the entry's label in a branded
 * dark list-item layout. The adapter keeps its own reference to the entries list and reads every
 * count, item and row from it. indexOfEntry finds an entry's position through the URL-based
 * equality of LoginEntry.
 */
package com.belrito.android.common.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.sso.ViewBranding;
import com.swisscom.businesstelephony.android.R;

import java.util.List;

public class LoginListAdapter extends ArrayAdapter<LoginEntry> {

    private static class ViewHolder {
        TextView nameView;
    }

    private LayoutInflater inflater;
    private List<LoginEntry> entries;

    public LoginListAdapter(final Context context, final List<LoginEntry> entries) {
        // The base class never inflates resource id 0, because getView is overridden.
        super(context, 0, entries);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = entries;
    }

    public int indexOfEntry(LoginEntry loginEntry) {
        int foundIdx = -1;
        // Matching uses LoginEntry.equals, so an entry with the same server URL matches. The
        // result is the index of the first match, or -1 when nothing matches, for example in an
        // empty list.
        for (LoginEntry entry : entries) {
            if (loginEntry.equals(entry)) {
                foundIdx = entries.indexOf(entry);
                break;
            }
        }
        return foundIdx;
    }

    @NonNull
    @Override
    public LoginEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
	public int getCount() {
		return entries.size();
	}

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A recycled row keeps its ViewHolder in the tag, so findViewById and background tinting
        // run only when a new row is inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.simple_list_item_dark, parent, false);
            ViewBranding.tintBackground(getContext(), view);

            holder.nameView = view.findViewById(R.id.list_item_main);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        LoginEntry entry = entries.get(position);
        holder.nameView.setText(entry.getLabel());

        return view;
    }

    @Override
	public long getItemId(final int position) {
		// Ids are just positions, which matches hasStableIds reporting false.
		return position;
	}

}
