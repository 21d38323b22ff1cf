/*
 * Sets the type and number text views of a select-number row holder from its item view and nulls
 * both on unbind, which may run only once per binding.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link SelectNumberAdapter.SelectNumberHolder} object.
 */
public class SelectNumberAdapter$SelectNumberHolder_ViewBinding implements Unbinder {

	private SelectNumberAdapter.SelectNumberHolder target;

	@UiThread
	public SelectNumberAdapter$SelectNumberHolder_ViewBinding(SelectNumberAdapter.SelectNumberHolder target, View source) {
		this.target = target;
		// Throws if the type or number id is missing from the row layout or is not a TextView.
		target.type = Utils.findRequiredViewAsType(source, R.id.type, "field 'type'", TextView.class);
		target.number = Utils.findRequiredViewAsType(source, R.id.number, "field 'number'", TextView.class);
	}

	@Override
	public void unbind() {
		SelectNumberAdapter.SelectNumberHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.type = null;
		target.number = null;
	}
}
