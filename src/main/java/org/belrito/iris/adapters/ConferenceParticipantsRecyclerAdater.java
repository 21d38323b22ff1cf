/*
 * Feeds a RecyclerView with one sticky header row followed by one row per conference participant,
 * shifting list positions by one to make room for the header. getItemViewType, onCreateViewHolder
 * and onBindViewHolder agree on type 0 for the header and 1 for participants. Each participant row
 * shows the name and an avatar built with initials. When presence is supported and a presence
 * entry with the same jid exists, it also shows an owner label, a location or a mood line;
 * otherwise all presence-related views are hidden.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.swisscom.businesstelephony.android.R;

import app.emoji.EmojiText;
import app.http.HttpManager;
import app.actions.PresenceManager2;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.IrisUtils;

/**
 * The Adapter for managing the conference participants RecyclerView.
 * Responsible for displaying or hiding the information of the participant and his presence
 */
public class ConferenceParticipantsRecyclerAdater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	/**
	 * Created once in the constructor and reused for every bound row.
	 */
	private AvatarDrawableGenerator imageLoader;
	private List<Contact2> participants;
	/**
	 * May be null or empty; findPresence then finds nothing and every row hides its presence
	 * views.
	 */
	private List<PresenceBean> presenceBeans;

	public ConferenceParticipantsRecyclerAdater(Context context, List<Contact2> participants, List<PresenceBean> presenceBeans) {
		super();
		this.context = context;
		this.participants = participants;
		this.presenceBeans = presenceBeans;
		this.imageLoader = new AvatarDrawableGenerator(context);
	}

	/**
	 * Looks for presence bean with the given jid in the presences list
	 */
	private PresenceBean findPresence(String jid) {
		// Matching ignores case and returns the first hit; a null or empty list or an empty jid
		// yields null without looping.
		if (presenceBeans != null && presenceBeans.size() > 0 && !TextUtils.isEmpty(jid)) {
			for (PresenceBean presenceBean : presenceBeans) {
				if (jid.equalsIgnoreCase(presenceBean.getJid())) {
					return presenceBean;
				}
			}
		}
		return null;
	}

	class ConferenceParticipantsHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.userPhoto)
		ImageView profileImage;
		@BindView(R.id.full_name)
		TextView fullName;
		@BindView(R.id.location)
		TextView location;
		@BindView(R.id.mood)
		TextView mood;
		@BindView(R.id.presence)
		TextView presence;
		@BindView(R.id.role)
		TextView role;



		public ConferenceParticipantsHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	public class StickyHeaderHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.messages_header)
		TextView header;

		public StickyHeaderHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	@Override
	public int getItemCount() {
		// The header row is added only when there are participants: three participants give four
		// rows, an empty list gives none. The list must not be null.
		return participants.size() > 0 ? participants.size() + 1 : 0;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ConferenceParticipantsRecyclerAdater.StickyHeaderHolder) {
			((ConferenceParticipantsRecyclerAdater.StickyHeaderHolder) holder).header.setText(R.string.participant);
		} else if (holder instanceof ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder){
			ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder selectNumberHolder = (ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder) holder;
			// Positions are one past list indexes because row 0 is the header, so position 2 shows
			// participants.get(1).
			Contact2 item = participants.get(position - 1);

			selectNumberHolder.fullName.setText(IrisUtils.buildEntityName(item, false));

			String initals = IrisUtils.getFullInitials(item.getFirstName(), item.getLastName());

			this.imageLoader.loadAvatarDirect(item.getJid(), selectNumberHolder.profileImage, initals, AvatarDrawableGenerator.Companion.getStyleRound(), null);

			// The lookup runs twice, once for the check and once on the next line; both return the
			// same entry while the list is unchanged.
			if (IrisUtils.isPresenceSupported() && findPresence(item.getJid()) != null) {
				PresenceBean presenceBean = findPresence(item.getJid());
				String location = PresenceManager2.getInstance().getLocationText(presenceBean);

				// Shows "Room Owner" label if the current logged user is this participant.
				if (item.getJid().equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
					// Location and mood are hidden so the owner row shows only the role label.
					selectNumberHolder.role.setText(context.getString(R.string.room_owner));
					selectNumberHolder.role.setVisibility(View.VISIBLE);
					selectNumberHolder.location.setVisibility(View.GONE);
					selectNumberHolder.mood.setVisibility(View.GONE);
				}
				else {
					selectNumberHolder.role.setVisibility(View.GONE);

					// Location text takes precedence: the mood is shown only when there is no
					// location.
					if (!TextUtils.isEmpty(location)) {
						selectNumberHolder.location.setVisibility(View.VISIBLE);
						selectNumberHolder.location.setText(location);
						selectNumberHolder.mood.setVisibility(View.GONE);
					} else {
						selectNumberHolder.location.setVisibility(View.GONE);

						if (!TextUtils.isEmpty(presenceBean.getStatus())) {
							selectNumberHolder.mood.setVisibility(View.VISIBLE);
							// The status may hold HTML, so it is reduced to plain text before
							// emoji rendering.
							selectNumberHolder.mood.setText(EmojiText.render(Html.fromHtml(presenceBean.getStatus()).toString()));
						} else {
							selectNumberHolder.mood.setVisibility(View.GONE);
						}
					}
				}
				selectNumberHolder.presence.setVisibility(View.VISIBLE);
			} else {
				// Hiding all four views matters because holders are recycled and may still show a
				// previous participant's role, location or mood.
				selectNumberHolder.presence.setVisibility(View.GONE);
				selectNumberHolder.location.setVisibility(View.GONE);
				selectNumberHolder.mood.setVisibility(View.GONE);
				selectNumberHolder.role.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 0 comes only from position 0 in getItemViewType; every other type gets a
		// participant row.
		if (viewType == 0) {
			View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_sticky_header, parent, false);
			return new ConferenceParticipantsRecyclerAdater.StickyHeaderHolder(item);
		} else {
			View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.participants_list_item, parent, false);
			return new ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder(item);
		}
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
