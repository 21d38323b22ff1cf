/*
 * Sets the header text view of a sticky header holder from its item view and nulls it on unbind,
 * which is allowed only once.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link ConferenceParticipantsRecyclerAdater.StickyHeaderHolder} object.
 */
public class ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding implements Unbinder {

	private ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target;

	@UiThread
	public ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target, View source) {
		this.target = target;
		// Throws if the messages_header id is missing from the layout or is not a TextView.
		target.header = Utils.findRequiredViewAsType(source, R.id.messages_header, "field 'header'", TextView.class);
	}

	@Override
	public void unbind() {
		ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target = this.target;
		// A second unbind finds the target already cleared and throws instead of silently doing
		// nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.header = null;
	}
}
