package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.xsi.contacts.ContactInfo;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.swisscom.businesstelephony.android.R;

import app.actions.ContactsManager;
import app.actions.PresenceManager2;
import app.chat.listener.ScfModuleManager;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * An adapter that displays the group's members
 */
public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.MemberViewHolder> {

	private Context context;
	private List<Contact2> members;
	private List<PresenceBean> presenceBeans;
	private AvatarDrawableGenerator imageLoader;
	private View.OnClickListener clickListener;
	private boolean swipeDisabled;
	/**
	 * The row currently swiped open. It is shared by all rows so that opening another row can
	 * close this one.
	 */
	private SwipeLayout swipeLayout;

	/**
	 * Constructs a new {@link GroupMembersAdapter}
	 *
	 * @param context The context calling this adapter
	 * @param members A list of the current group's members
	 * @param listener A click listener that listens for clicks on each list's item
	 */
	public GroupMembersAdapter(Context context, List<Contact2> members, List<PresenceBean> presenceBeans, View.OnClickListener listener) {
		super();
		this.context = context;
		this.members = members;
		this.presenceBeans = presenceBeans;
		this.clickListener = listener;
		this.imageLoader = new AvatarDrawableGenerator(context);
	}

	/**
	 * {@code ViewHolder} to hold the view of one group member
	 */
	class MemberViewHolder extends RecyclerView.ViewHolder {

		private ImageView photo;
		private TextView name;
		private TextView location;
		private TextView presence;
		/**
		 * Its tag holds the row's Contact2, set in onBindViewHolder, so the shared click listener
		 * can tell which member was picked.
		 */
		private Button deleteButton;
		private SwipeLayout swipeLayout;

		MemberViewHolder(View itemView) {
			super(itemView);

			photo = itemView.findViewById(R.id.userPhoto);
			name = itemView.findViewById(R.id.full_name);
			location = itemView.findViewById(R.id.location);
			presence = itemView.findViewById(R.id.presence);

			// Mood is never shown in this list.
			itemView.findViewById(R.id.mood).setVisibility(View.GONE);

			deleteButton = itemView.findViewById(R.id.swipeDelete);
			swipeLayout = itemView.findViewById(R.id.swipe);

			// One listener serves every row and identifies the member through the button's tag.
			deleteButton.setOnClickListener(clickListener);

			deleteButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SymbolicRed));
		}
	}

	@Override
	public void onBindViewHolder(MemberViewHolder holder, int position) {

		// A new swipe listener on each bind replaces the one left from the row's previous use.
		holder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {

			@Override
			public void onClosed(SwipeLayout view) {

			}

			@Override
			public void onOpened(SwipeLayout layout) {
				// Only one row stays open. Opening a different row closes the one opened before.
				if (swipeLayout != null && swipeLayout != layout){
					swipeLayout.close();
				}
				swipeLayout = layout;
			}
		});

		// Set when a cached dark-mode bitmap is used, so the generated avatar is skipped.
		boolean isAvatarLoaded = false;

		// Swipe to delete is off when the caller disabled it or the message gateway is not valid.
		if (swipeDisabled || !IrisUtils.isMessageGatewayValid()) {
			holder.swipeLayout.setSwipeEnabled(false);
		} else {
			holder.swipeLayout.setSwipeEnabled(true);
		}

		Contact2 contact = members.get(position);
		if (contact != null) {
			holder.name.setText(IrisUtils.getEntityDisplayName(contact));

			String statusText = null;  // Clears this text from the previous use in case that this is view is reused.

			ContactInfo contactInfo = ContactsManager.getInstance().toContactInfo(contact);
			if (contactInfo != null) {
				// Looks up the general presence text.
				statusText = IrisUtils.getPresenceText(contactInfo);
				if (!TextUtils.isEmpty(statusText)) {
					holder.location.setText(statusText);
				}
			}

			// Location only shows when a non-empty presence text was found.
			holder.location.setVisibility(TextUtils.isEmpty(statusText) ? View.GONE : View.VISIBLE);

			// The jid is checked for empty before findPresence, which calls equalsIgnoreCase on it
			// without a null check.
			if (IrisUtils.isPresenceSupported() && !TextUtils.isEmpty(contact.getJid()) && findPresence(contact.getJid()) != null) {
				PresenceBean presenceBean = findPresence(contact.getJid());

				// Looks up the presence latest location information
				PresenceManager2.getInstance().getLocationText(presenceBean);
				if (!PresenceManager2.getInstance().isPresenceVisible(presenceBean)) {
					holder.presence.setVisibility(View.GONE);
				} else {
					PresenceManager2.getInstance().showStatusView(holder.presence, presenceBean);
					PresenceManager2.getInstance().setStatusText(holder.presence, presenceBean, false);
				}
			} else if (IrisUtils.isPresenceSupported() && !TextUtils.isEmpty(contact.getJid())) {
				PresenceBean presenceBean = new PresenceBean(PresenceManager2.getStatusText(PresenceBean.PresenceState.PRESENCE_OFFLINE));
				PresenceManager2.getInstance().setStatusText(holder.presence, presenceBean, false);
				PresenceManager2.getInstance().showStatusView(holder.presence, presenceBean);
			} else {
				holder.presence.setVisibility(View.GONE);
			}

			// In dark mode a cached bitmap keyed by the subscriber's email is used in place of a
			// generated avatar.
			if (IrisUtils.isScfEnabled()) {
				UCaaSSubscriberEntity subscriber = IrisUtils.findContactOrFallback(contact.getDomain(), contact.getJid());
				if (subscriber != null && !TextUtils.isEmpty(subscriber.getEmail())) {
					Bitmap bitmap = ScfModuleManager.getInstance().getAvatar(subscriber.getEmail());
					if (bitmap != null) {
						isAvatarLoaded = true;
						ScfModuleManager.getInstance().setAvatar(holder.photo, contact.getFirstName(), bitmap, subscriber.getEmail(), subscriber.getLastName(), false);
					}
				}
			}

			// Loads avatars if not already loaded
			if (!isAvatarLoaded) {
				this.imageLoader.loadAvatarForDataModel(contact.getJid(), holder.photo, contact, AvatarDrawableGenerator.Companion.getStyleRound(), null);
			}

			holder.deleteButton.setTag(contact);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	/**
	 * Gets the data item associated with the specified position in the data set.
	 *
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @return The data at the specified position.
	 */
	public Object getItem(int position) {
		// Returns null for a null list or a position outside 0..size-1 instead of throwing.
		if (null != members && -1 < position) {
			if (members.size() > position) {
				return members.get(position);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so an item's id changes when members are inserted or
		// removed before it.
		return position;
	}

	/**
	 * Gets the number of elements in the adapter
	 *
	 * @return The number of elements in the adapter
	 */
	@Override
	public int getItemCount() {
		return this.members != null ? members.size() : 0;
	}

	/**
	 * Creates a new {@code MemberViewHolder} with the given view connecting it with the contents of the {@code group_members_list_item} layout
	 *
	 * @param parent   The {@code ViewGroup} to connect to the {@code MemberViewHolder}
	 * @param viewType The type of the new {@code View}
	 * @return The new {@code MemberViewHolder} connected to the {@code group_members_list_item}
	 */
	@Override
	public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_members_list_item, parent, false);
		// mutate() lets the selector be tinted without changing other drawables loaded from the
		// same resource.
		Drawable s = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(R.drawable.list_selector) : context.getResources().getDrawable(R.drawable.list_selector)).mutate();
		DynamicBrandingUtil.applyColorDrawableColors(context, s, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
		item.setBackgroundDrawable(s);
		return new MemberViewHolder(item);
	}

	/**
	 * Looks for presence bean with the given jid in the presences list
	 *
	 * @param jid The user's jid
	 * @return The presence bean with the given jid
	 */
	private PresenceBean findPresence(String jid) {
		// jid must be non-null. Returns null for a null or empty presence list or when no jid
		// matches, ignoring case.
		if (presenceBeans != null && presenceBeans.size() > 0) {
			for (PresenceBean presenceBean : presenceBeans) {
				if (jid.equalsIgnoreCase(presenceBean.getJid())) {
					return presenceBean;
				}
			}
		}
		return null;
	}

	/**
	 * Marks that the swipe in this adapter is disabled
	 *
	 * @param disableSwipe Whether the swipe in this adapter is disabled
	 */
	public void setSwipeDisabled(boolean disableSwipe) {
		this.swipeDisabled = disableSwipe;
	}
}
