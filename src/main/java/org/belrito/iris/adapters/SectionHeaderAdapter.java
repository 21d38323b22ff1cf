package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import java.util.List;

import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * Section headers of the directory search list: "quick results" over the local rows (database and
 * device contacts) at the top, "directory" over the server rows that follow them. Headers are
 * shown only while a query is typed.
 */
public class SectionHeaderAdapter {

    private final List<?> items;
    private String query;
    private int serverSectionStart = -1;

    public SectionHeaderAdapter(List<?> items) {
        this.items = items;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /** Position of the first server row (the local rows come before it). */
    public void setServerSectionStart(int position) {
        this.serverSectionStart = position;
    }

    public boolean hasHeader(int position) {
        if (TextUtils.isEmpty(query) || position < 0 || position >= items.size()) {
            return false;
        }
        return position == 0 || position == serverSectionStart;
    }

    /** The header id of the section holding the position: 0 local, 1 server. */
    public int getSectionId(int position) {
        return serverSectionStart >= 0 && position >= serverSectionStart ? 1 : 0;
    }

    public View createHeaderView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_header, parent, false);
    }

    public void bindHeaderView(View header, int position) {
        Context context = header.getContext();
        TextView title = header.findViewById(R.id.directory_header);
        title.setText(getSectionId(position) == 1 ? R.string.directory : R.string.quick_results);
        title.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SecondaryText));
    }
}
