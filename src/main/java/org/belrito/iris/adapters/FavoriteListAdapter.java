/*
 * Binds each favorite contact to a row of a RecyclerView. onCreateViewHolder inflates the row, the
 * holder resolves its views once, and onBindViewHolder fills in the name, location text, presence
 * status, swipe chat and call buttons, and avatar for the contact at that position. Presence is
 * matched by JID against the list passed to the constructor. Both buttons share one click listener
 * and carry the bound contact as their tag. One adapter-wide reference to the last opened swipe
 * row lets opening any row close the row that was open before.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
 * Adapter class used to display Presence Contacts in Favorites
 * 
 */
public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.FavoriteViewHolder> {
    // Row that was swiped open last, closed when another row opens
    private SwipeLayout swipeLayout;
    /**
     * Backing list read by position; getItemCount and getItem treat null as empty.
     */
    private List<Contact2> favorites;
    /**
     * Searched linearly by findPresenceByJid; when it is null or empty, no contact gets a
     * looked-up presence.
     */
    private List<PresenceBean> presenceBeans;
    /**
     * The same listener serves the chat and call buttons of every row, which tell contacts apart
     * through the view tag set during binding.
     */
    private View.OnClickListener clickListener;
    private Context context;
    private AvatarDrawableGenerator imageLoader;

    public FavoriteListAdapter(Context context, List<Contact2> favorites, List<PresenceBean> presenceBeans, View.OnClickListener clickListener) {
        this.favorites = favorites;
        this.presenceBeans = presenceBeans;
        this.clickListener = clickListener;
        this.context = context;

        imageLoader = new AvatarDrawableGenerator(context);
    }

    /**
     * Resolves the row's views once per inflated layout, so rebinding a recycled row does not
     * repeat the findViewById lookups.
     */
    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView presence;
        private SwipeLayout swipeLayout;
        private Button chatButton;
        private Button callButton;

        FavoriteViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            photo = (ImageView) itemView.findViewById(R.id.userPhoto);
            fullName = (TextView) itemView.findViewById(R.id.full_name);
            location = (TextView) itemView.findViewById(R.id.location);
            presence = (TextView) itemView.findViewById(R.id.presence);

            // Hidden when the row is created, and no binding step shows it again.
            itemView.findViewById(R.id.mood).setVisibility(View.GONE);

            chatButton = (Button) itemView.findViewById(R.id.swipeChat);
            callButton = (Button) itemView.findViewById(R.id.swipeCall);

            // Branding color
            callButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.TertiaryBackground));
        }
    }

    /**
     * Returns the first non-null bean whose JID equals contactJid, ignoring case, or null when the
     * list is null, empty or has no match; callers pass a non-empty JID because equalsIgnoreCase
     * is called on it.
     */
    private PresenceBean findPresenceByJid(String contactJid) {
        if (presenceBeans != null && presenceBeans.size() > 0) {
            for (PresenceBean bean : presenceBeans) {
                if (bean != null && contactJid.equalsIgnoreCase(bean.getJid())) {
                    return bean;
                }

            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {

        // Swipe state and listener are set again on every bind because holders are recycled; each
        // bind replaces the listener rather than adding one.
        holder.swipeLayout.setSwipeEnabled(true);
        holder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeLayout layout) {
            }

            @Override
            public void onOpened(SwipeLayout layout) {
                // Compares against the adapter field, not the holder's: with row A open, opening
                // row B closes A and records B; reopening B itself closes nothing.
                if ((swipeLayout != null) && (swipeLayout != layout)) {
                    swipeLayout.close();
                }
                swipeLayout = layout;
            }
        });

        // The chat color is applied on each bind, while the call color is set once in the holder
        // constructor.
        holder.chatButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.ChatIndicator));
        holder.chatButton.setOnClickListener(clickListener);
        holder.callButton.setOnClickListener(clickListener);

        boolean imageSet = false;

        Contact2 contact = favorites.get(position);
        // The contact goes into both buttons' tags so the shared click listener can recover which
        // row was tapped.
        holder.callButton.setTag(contact);
        holder.chatButton.setTag(contact);

        // Chat visibility follows the contact's own phone number, while call visibility follows
        // the number of the converted ContactInfo; both are set explicitly because recycled rows
        // keep their old visibility.
        if (TextUtils.isEmpty(contact.getPhoneNumber())) {
            holder.chatButton.setVisibility(View.GONE);
        } else {
            holder.chatButton.setVisibility(View.VISIBLE);
        }

        ContactInfo contactInfo = ContactsManager.getInstance().toContactInfo(contact);
        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getNumber())) {
            holder.callButton.setVisibility(View.VISIBLE);
        } else {
            holder.callButton.setVisibility(View.GONE);
        }

        String location = null;
        if (contactInfo != null) {
            location = IrisUtils.getPresenceText(contactInfo);
            if (!TextUtils.isEmpty(location)) {
                holder.location.setText(location);
            }
        }
        // Hidden when there is no ContactInfo or its presence text is empty.
        holder.location.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);

        // Three cases: a presence found by JID hides the view if offline and otherwise shows its
        // status; with no match but a phone number, an offline status is shown; otherwise the view
        // is hidden.
        if (IrisUtils.isPresenceSupported() && !TextUtils.isEmpty(contact.getJid())
                && findPresenceByJid(contact.getJid()) != null) {
            PresenceBean presence = findPresenceByJid(contact.getJid());
            if (PresenceManager2.getPresenceState(presence) == PresenceBean.PresenceState.PRESENCE_OFFLINE) {
                holder.presence.setVisibility(View.GONE);
            } else {
                PresenceManager2.getInstance().showStatusView(holder.presence, presence);
                PresenceManager2.getInstance().setStatusText(holder.presence, presence, false);
            }
        } else if (IrisUtils.isPresenceSupported() && !TextUtils.isEmpty(contact.getPhoneNumber())) {
            // Builds an offline bean from the offline status text so number-only contacts still
            // show a status.
            PresenceBean presence = new PresenceBean(
                    PresenceManager2.getStatusText(PresenceBean.PresenceState.PRESENCE_OFFLINE));
            PresenceManager2.getInstance().setStatusText(holder.presence, presence, false);
            PresenceManager2.getInstance().showStatusView(holder.presence, presence);
        } else {
            holder.presence.setVisibility(View.GONE);
        }

        holder.fullName.setText(IrisUtils.getEntityDisplayName(contact));

        UCaaSSubscriberEntity subscriber;
        // The SCF avatar is used only when SCF is enabled, a subscriber is found by name or
        // number, it has an email, and a cached bitmap exists for that email.
        if ((IrisUtils.isScfEnabled())
                && (subscriber = IrisUtils.findContactOrFallback(contact.getName(),
                        contact.getPhoneNumber())) != null
                && !TextUtils.isEmpty(subscriber.getEmail())) {
            Bitmap bitmap = ScfModuleManager.getInstance().getAvatar(subscriber.getEmail());
            if (bitmap != null) {
                ScfModuleManager.getInstance().setAvatar(holder.photo, contact.getContactId(), bitmap,
                        subscriber.getEmail(), subscriber.getLastName(), false);
                imageSet = true;
            }
        }

        // Falls back to the generated avatar in every case where the SCF path set no image.
        if (!imageSet) {
            imageLoader.loadAvatarForDataModel(contact.getPhoneNumber(),
                    holder.photo, contact, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
        }
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_list_item, parent, false);
        return new FavoriteViewHolder(v);
    }

    /**
     * Retrieves the object at the specified position
     * 
     * @param position
     *            position of the object to retrieve
     * @return an object instance if it exists, null otherwise
     */
    public Object getItem(int position) {
        // Out-of-range or negative positions and a null list return null instead of throwing.
        if (favorites != null && position > -1 && position < favorites.size()) {
            return favorites.get(position);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant view type, so every row uses the favorite_list_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position itself, so it identifies a slot in the list rather than a
        // particular contact.
        return position;
    }

    @Override
    public int getItemCount() {
        return (favorites != null) ? favorites.size() : 0;
    }
}
