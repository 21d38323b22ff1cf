/*
 * Sets the header text view of the select-number list's sticky header holder and clears it on
 * unbind; a second unbind throws because the target is already gone.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link SelectNumberAdapter.StickyHeaderHolder} object.
 */
public class SelectNumberAdapter$StickyHeaderHolder_ViewBinding implements Unbinder {

	private SelectNumberAdapter.StickyHeaderHolder target;

	@UiThread
	public SelectNumberAdapter$StickyHeaderHolder_ViewBinding(SelectNumberAdapter.StickyHeaderHolder target, View source) {
		this.target = target;
		// Fails with an exception when the layout lacks a TextView with the messages_header id.
		target.header = Utils.findRequiredViewAsType(source, R.id.messages_header, "field 'header'", TextView.class);
	}

	@Override
	public void unbind() {
		SelectNumberAdapter.StickyHeaderHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.header = null;
	}
}
