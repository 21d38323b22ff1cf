package org.belrito.iris.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.a;

import com.swisscom.businesstelephony.android.R;

/**
 * Binds the {@link ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder} object.
 */
public class ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding implements Unbinder {

	/**
	 * Field names and ids must match ConferenceParticipantsHolder and participants_list_item. The
	 * field profileImage uses R.id.userPhoto and fullName uses R.id.full_name, so renaming one
	 * means renaming both sides.
	 */
	@UiThread
	public ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target, View source) {
		target.profileImage = a.c(source, R.id.userPhoto, "field 'profileImage'", ImageView.class);
		target.fullName = a.c(source, R.id.full_name, "field 'fullName'", TextView.class);
		target.location = a.c(source, R.id.location, "field 'location'", TextView.class);
		target.mood = a.c(source, R.id.mood, "field 'mood'", TextView.class);
		target.presence = a.c(source, R.id.presence, "field 'presence'", TextView.class);
		target.role = a.c(source, R.id.role, "field 'role'", TextView.class);

	}

}
