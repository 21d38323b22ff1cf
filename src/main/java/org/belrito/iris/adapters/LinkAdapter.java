package org.belrito.iris.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.swisscom.businesstelephony.android.R;

import java.util.List;

import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * The configured support links, one row per link showing its name.
 */
public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkHolder> {

    private final List<LinkBean.Link> links;

    public LinkAdapter(List<LinkBean.Link> links) {
        this.links = links;
    }

    public LinkBean.Link getItem(int position) {
        return (links != null && position >= 0 && position < links.size()) ? links.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return links == null ? 0 : links.size();
    }

    static class LinkHolder extends RecyclerView.ViewHolder {
        final TextView name;

        LinkHolder(TextView itemView) {
            super(itemView);
            name = itemView;
        }
    }

    @NonNull
    @Override
    public LinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TextView row = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LinkHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull LinkHolder holder, int position) {
        LinkBean.Link link = links.get(position);
        holder.name.setText(link.getName());
        holder.name.setTextColor(DynamicBrandingUtil.getBrandedColor(holder.name.getContext(), R.color.PrimaryContentText));
        holder.name.setVisibility(View.VISIBLE);
    }
}
