package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.a;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link SelectNumberAdapter.StickyHeaderHolder} object.
 */
public class SelectNumberAdapter$StickyHeaderHolder_ViewBinding implements Unbinder {

	/**
	 * Same id as the conference header binding, since both adapters inflate
	 * contact_list_sticky_header.
	 */
	@UiThread
	public SelectNumberAdapter$StickyHeaderHolder_ViewBinding(SelectNumberAdapter.StickyHeaderHolder target, View source) {
		target.header = a.c(source, R.id.messages_header, "field 'header'", TextView.class);
	}

}
