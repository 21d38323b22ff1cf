/*
 * Shows a list of numbers under a single sticky header and reports the chosen item to a listener.
 * Row 0 is the header, and rows 1 and up map to list index minus one. isSelectable keeps the
 * header out of selection.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.swisscom.businesstelephony.android.R;

import java.util.List;

import org.belrito.iris.datamodel.SelectNumberListItem;
import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * The Adapter for managing the select Number RecyclerView.
 */
public class SelectNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionCallback {

	private Context context;
	private List<SelectNumberListItem> numbers;
	/**
	 * Must be non-null: every row click calls it without a check.
	 */
	private final OnNumberSelectedListener listener;

	public interface OnNumberSelectedListener {
		void onNumberSelected(SelectNumberListItem item);
	}

	public SelectNumberAdapter(Context context, List<SelectNumberListItem> numbers, OnNumberSelectedListener listener) {
		super();

		this.context = context;
		this.numbers = numbers;
		this.listener = listener;
	}

	class SelectNumberHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.type)
		TextView type;
		@BindView(R.id.number)
		TextView number;

		SelectNumberHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	class StickyHeaderHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.messages_header)
		TextView header;

		StickyHeaderHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	@Override
	public int getItemCount() {
		// Two numbers give three rows, header first; an empty list gives no rows, header included.
		return numbers.size() > 0 ? numbers.size() + 1 : 0;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof StickyHeaderHolder) {
			((StickyHeaderHolder) holder).header.setText(R.string.selectnumber);
		} else if (holder instanceof SelectNumberHolder){
			// Position 1 is the first number, index 0.
			final SelectNumberListItem item = numbers.get(position - 1);
			SelectNumberHolder selectNumberHolder = (SelectNumberHolder) holder;

			// The type label takes the branded accent colour on every bind, so recycled rows keep
			// it too.
			selectNumberHolder.type.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.AccentText));
			selectNumberHolder.type.setText(item.getType());
			selectNumberHolder.number.setText(item.getNumber());

			// A new listener is set on each bind, replacing one left on a recycled view, so a
			// click always reports the item now shown.
			selectNumberHolder.itemView.setOnClickListener(view -> onItemClick(item, view));
		}
	}

	private void onItemClick(SelectNumberListItem item, View view) {
		listener.onNumberSelected(item);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 0 is the header from getItemViewType; any other type inflates a number row.
		if (viewType == 0) {
			View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_sticky_header, parent, false);
			return new StickyHeaderHolder(item);
		} else {
			View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.numbers_list_item, parent, false);
			return new SelectNumberAdapter.SelectNumberHolder(item);
		}
	}

	@Override
	public boolean isSelectable(View view, int position) {
		// The header at position 0 is the only row reported as not selectable.
		return position != 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else {
			return 1;
		}
	}
}
