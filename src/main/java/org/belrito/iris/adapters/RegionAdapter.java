package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.datamodel.Region;
import org.belrito.iris.util.DynamicBrandingUtil;

import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions offered on the access-code screen, one name per row; clicks are handled by the
 * screen through RecyclerHelper.
 */
public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionHolder> {

    private final List<Region> regions = new ArrayList<>();

    public RegionAdapter(List<Region> regions) {
        if (regions != null) {
            this.regions.addAll(regions);
        }
    }

    /** The region at the position, or null outside the list. */
    public Region getItem(int position) {
        return position >= 0 && position < regions.size() ? regions.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    @NonNull
    @Override
    public RegionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RegionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RegionHolder holder, int position) {
        Region region = regions.get(position);
        holder.name.setText(region.getName());
        holder.name.setTextColor(DynamicBrandingUtil.getBrandedColor(holder.name.getContext(), R.color.PrimaryContentText));
    }

    static class RegionHolder extends RecyclerView.ViewHolder {
        final TextView name;

        RegionHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
