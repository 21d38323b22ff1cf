/*
 * Fills the six view fields of a conference participant row holder from its item view and clears
 * them again on unbind. The constructor looks up each child by id, checks its type and stores it
 * straight into the holder's package-visible field. Unbind then drops the holder reference and
 * nulls every field, so it works exactly once per binding.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder} object.
 */
public class ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding implements Unbinder {

	private ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target;

	@UiThread
	public ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target, View source) {
		this.target = target;
		// Each lookup throws if the id is absent from the source view or the view has another
		// type, with the quoted field name in the message.
		target.profileImage = Utils.findRequiredViewAsType(source, R.id.userPhoto, "field 'profileImage'", ImageView.class);
		target.fullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'fullName'", TextView.class);
		target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", TextView.class);
		target.mood = Utils.findRequiredViewAsType(source, R.id.mood, "field 'mood'", TextView.class);
		target.presence = Utils.findRequiredViewAsType(source, R.id.presence, "field 'presence'", TextView.class);
		target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", TextView.class);

	}

	@Override
	public void unbind() {
		ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.profileImage = null;
		target.fullName = null;
		target.location = null;
		target.mood = null;
		target.presence = null;
		target.role = null;
	}
}
