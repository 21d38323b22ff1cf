package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.a;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link ConferenceParticipantsRecyclerAdater.StickyHeaderHolder} object.
 */
public class ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding implements Unbinder {

	/**
	 * The header uses R.id.messages_header from contact_list_sticky_header, the layout both
	 * adapters inflate for their header row.
	 */
	@UiThread
	public ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target, View source) {
		target.header = a.c(source, R.id.messages_header, "field 'header'", TextView.class);
	}

}
