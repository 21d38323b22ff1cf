package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.a;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link SelectNumberAdapter.SelectNumberHolder} object.
 */
public class SelectNumberAdapter$SelectNumberHolder_ViewBinding implements Unbinder {

	/**
	 * Field names and ids must match SelectNumberHolder and the numbers_list_item layout.
	 */
	@UiThread
	public SelectNumberAdapter$SelectNumberHolder_ViewBinding(SelectNumberAdapter.SelectNumberHolder target, View source) {
		target.type = a.c(source, R.id.type, "field 'type'", TextView.class);
		target.number = a.c(source, R.id.number, "field 'number'", TextView.class);
	}

}
