/*
 * Feeds a RecyclerView with a chat history made of message items and room info items, picking a
 * layout for each item and filling it on bind. getItemViewType packs each message's direction into
 * a flag value, and onCreateViewHolder decodes that value to choose the incoming or outgoing
 * layout. onBindViewHolder sends message items through bindHeader, bindBalloon, bindBody and
 * bindDayHeader in that order. Balloon position is 1 for the first balloon of a run, 2 for a
 * middle one and any other value for the last; it decides which header parts are shown and which
 * drawable is used. Every bound row shares one click listener, search string and expand state.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.swisscom.businesstelephony.android.R;

import app.client.chat.ClickableLinkMovement;
import app.actions.ContactsManager;
import app.chat.model.ChatItem;
import app.chat.ui.BroadcastMessageViewHolder;
import app.chat.ui.MessageViewHolder;
import app.chat.ui.RoomInfoViewHolder;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TimeFormat;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Holds the list passed to the constructor itself, so addItems and clearItems change the
     * caller's list. It may be null, and the adapter then reports no items.
     */
    private List<ChatItem> items;
    private Context context;
    private LayoutInflater inflater;
    private AvatarDrawableGenerator avatarView;
    private ContactsManager rosterManager;
    /**
     * Either 0 or -1, flipped by toggleExpanded. Per-message times show in headers only while it
     * is 0.
     */
    private int expandState = 0;
    /**
     * Fixed at construction. When it is null or empty, bindBody does no highlighting.
     */
    private String searchText;
    /**
     * Shared by every clickable view. Profile images and the send error icon carry their message
     * in the view tag, so the listener can tell which row was tapped.
     */
    private View.OnClickListener clickListener;
    /**
     * Loaded once and started on every outgoing balloon whose status is 16.
     */
    private Animation fadeInAnimation;

    private boolean isMessageItem(ChatItem item) {
        // instanceof is false for null, so a missing item is treated as a non-message.
        return item instanceof MessageBean;
    }

    /**
     * Picks the balloon drawable from direction, balloon position and, for outgoing messages,
     * status. It then colors the balloon and sizes the divider. Example: an outgoing message with
     * position 2 and status 8 gets the middle pending drawable and no animation.
     */
    private void bindBalloon(MessageBean msg, MessageViewHolder holder, boolean isOutgoing) {

        // Balloon:
        if (isOutgoing) {
            if (msg.getBalloonPosition() == 1) {
                // Status 16 also starts the shared fade-in, status 8 uses the pending drawable,
                // and any other status uses the plain one. The middle and end positions repeat the
                // same three-way choice.
                if(msg.getMsgStatus()==16) {
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                    holder.getMessageRoot().startAnimation(fadeInAnimation);
                }else if(msg.getMsgStatus()==8) {
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending);
                }else{
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                }
            } else if (msg.getBalloonPosition() == 2) {
                if(msg.getMsgStatus()==16) {
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                    holder.getMessageRoot().startAnimation(fadeInAnimation);
                }else if(msg.getMsgStatus()==8) {
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending);
                }else{
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                }
            } else {
                if(msg.getMsgStatus()==16) {
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                    holder.getMessageRoot().startAnimation(fadeInAnimation);
                }else if(msg.getMsgStatus()==8) {
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending);
                }else{
                    holder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                }
            }

            // Runs after the drawable is chosen, because setBackgroundResource installs a new
            // background. The type must be non-null here, since equalsIgnoreCase is called on it.
            if(msg.getType().equalsIgnoreCase("SMS")){
                DynamicBrandingUtil.setViewBackgroundColor(context,holder.getMessageRoot(), R.color.PrimaryBackground);
            }else {
                DynamicBrandingUtil.setViewBackgroundColor(context,holder.getMessageRoot(), R.color.OutgoingChatBalloonBackground);
            }
        } else {
            if (msg.getBalloonPosition() == 1) {
                holder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_start_balloon);
            } else if (msg.getBalloonPosition() == 2) {
                holder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
            } else {
                holder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_end_balloon);
            }

            DynamicBrandingUtil.setViewBackgroundColor(context,holder.getMessageRoot(), R.color.IncomingChatBalloonBackground);
        }

        // Divider view:
        holder.getItemDivider().setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = holder.getItemDivider().getLayoutParams();
        // Only the first balloon of a run gets the start gap; every later balloon gets the middle
        // gap.
        lp.height = (int) context.getResources().getDimension(msg
                .getBalloonPosition() == 1 ? R.dimen.chat_divider_start : R.dimen.chat_divider_middle);
        // Setting the params back makes the view lay out again with the new height.
        holder.getItemDivider().setLayoutParams(lp);

    }

    /**
     * Shows the unescaped body and highlights only the first case-insensitive match of searchText
     * with background, color and bold spans. Example: body "Hello World" with search "world" gives
     * index 6, so the spans cover characters 6 to 11.
     */
    private void bindBody(MessageBean msg, BroadcastMessageViewHolder holder) {
        String body = IrisUtils.unescapeHtml(msg.getBody());
        if(!TextUtils.isEmpty(searchText)){
            int index = body.toLowerCase().indexOf(searchText.toLowerCase());
            if(index>=0){
                Spannable spannable = new SpannableString(body);
                spannable.setSpan(new BackgroundColorSpan(DynamicBrandingUtil.getBrandedColor(context,android.R.color.holo_blue_dark)), index, index + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(DynamicBrandingUtil.getBrandedColor(context,R.color.PrimaryText)), index, index + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.getMessageText().setText(spannable);
            } else {
                // With no match the plain body is set, so a row reused from a highlighted one
                // keeps no old spans.
                holder.getMessageText().setText(body);
            }
        } else{
            holder.getMessageText().setText(body);
        }
        // Runs after the text is set, because it scans the current text for links and marks them
        // in place.
        Linkify.addLinks(holder.getMessageText(), Linkify.ALL);

        // A new movement method is set on each bind. Tapping a link shows the link text in a short
        // toast.
        holder.getMessageText().setMovementMethod(new ClickableLinkMovement() {
            @Override
            public void onLinkClick(String link) {
                Toast.makeText(context, link, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resolves the sender of an incoming message and fills the sender name and avatar. For group
     * types the participant is used when present, otherwise the from address. A matching contact
     * supplies its nickname, display name or fallback name; without one, the name comes from guest
     * fields or stays null.
     */
    private void bindSender(MessageBean msg, MessageViewHolder holder) {
        Contact2 c = null;
        String from = msg.getType().equalsIgnoreCase("groupchat")||msg.getType().equalsIgnoreCase("groupchatad") ?
                (TextUtils.isEmpty(msg.getParticipant()) ? msg.getFrom() : msg.getParticipant()) : msg.getFrom();

        // Name:
        String name = null;
        String firstName;
        String lastName = null;

        if(from != null) {
            // Skipped for a null sender, so c stays null and the name-based avatar path is taken.
            c = rosterManager.findContactByImpId(from);
        }
        if(c == null) {
            if (msg.getType().equalsIgnoreCase("groupchat")||msg.getType().equalsIgnoreCase("groupchatad")) {
                // This participant is built only to ask isGuest about the nickname. Guests take
                // their first and last names from the message.
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(from);
                if(participant.isGuest()) {
                    firstName = msg.getGuestFirst();
                    lastName = msg.getGuestLast();
                    name = IrisUtils.formatFullName(firstName, lastName);
                }
                else{
                    // Non-guest members and non-group senders without a contact keep name null, so
                    // only the avatar uses from.
                    firstName = from;
                }
            } else {
                firstName = from;
            }
        }else{
            // The nickname wins when set, then the display name. If both are empty, the contact's
            // fallback name is shown.
            firstName = TextUtils.isEmpty(c.getNickname()) ? IrisUtils.getEntityDisplayName(c) : c.getNickname();
            if(TextUtils.isEmpty(firstName)){
                name = c.getFallbackName();
            } else {
                name = firstName;
            }
        }
        holder.getSenderName().setText(name);


        int style = AvatarDrawableGenerator.Companion.getStyleDefault();
        // The literal is compared first, so a null type keeps the default style here.
        if("chat".equalsIgnoreCase(msg.getType())){
            style = AvatarDrawableGenerator.Companion.getStyleRound();
        }

        // Picture:
        if(c != null) {
            // A found contact loads its own avatar; otherwise the avatar is built from the first
            // and last names gathered above.
            avatarView.loadAvatarForDataModel(from, holder.getProfileImage(), c, style, null);
        }else {
            avatarView.loadAvatarFromNames(from, holder.getProfileImage(), firstName, lastName, style, null);
        }
        // The message in the tag lets the shared click listener know which sender was tapped.
        holder.getProfileImage().setTag(msg);
        holder.getProfileImage().setOnClickListener(clickListener);

        // SMS rows replace the avatar with the tinted generic user icon after the load call.
        if(msg.getType().equalsIgnoreCase("SMS")){
            Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.avatar_user,R.color.PrimaryBackground) ;
            holder.getProfileImage().setImageDrawable(drawable);
        }
    }

    /**
     * Sets header visibility for one row. Time and sender name appear only on the first balloon of
     * a run, and the time also needs expandState 0.
     */
    private void bindHeader(MessageBean msg, MessageViewHolder holder, boolean isOutgoing) {
        holder.getTimestamp().setVisibility(expandState == 0 && msg.getBalloonPosition() == 1 ? View.VISIBLE : View.GONE);

        // Sender name:
        holder.getSenderName().setVisibility(msg.getBalloonPosition() == 1 ?
                View.VISIBLE : View.GONE);
        holder.getSenderName().setTextIsSelectable(false);

        if (msg.getBalloonPosition() == 1) {
            if (isOutgoing) {
                // Own messages show no avatar and label the sender with the "you" string.
                holder.getProfileImage().setVisibility(View.GONE);
                holder.getSenderName().setTextColor(DynamicBrandingUtil.getBrandedColor(context,R.color.PrimaryButton));
                holder.getSenderName().setText(R.string.you);
            } else {
                holder.getProfileImage().setVisibility(View.VISIBLE);
                holder.getSenderName().setTextColor(DynamicBrandingUtil.getBrandedColor(context,R.color.PrimaryContentText));
                bindSender(msg, holder);
            }
        } else {
            // Incoming non-first balloons use INVISIBLE, which keeps the avatar's space so they
            // line up under the first balloon. Outgoing ones drop the avatar with GONE.
            holder.getProfileImage().setVisibility(isOutgoing ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * Fills the time and day texts and shows the day view only when the message asks for it. It
     * then wires the balloon and the day view to the shared click listener.
     */
    private void bindDayHeader(MessageBean msg, MessageViewHolder holder) {
        Long timeStamp = msg.getCreatedTs();
        // Without a created time, the time and day texts are cleared.
        if (timeStamp != null) {
            holder.getTimestamp().setText(TimeFormat.formatTime(context, timeStamp));
            holder.getTimestamp().setTextColor(DynamicBrandingUtil.getBrandedColor(context,R.color.SecondaryContentText));
            holder.getTimestampGap().setText(TimeFormat.formatDay(context,timeStamp, false));

        } else {
            holder.getTimestamp().setText("");
            holder.getTimestampGap().setText("");
        }

        // The time gap is always hidden for messages; only the day view is toggled.
        holder.getTimeGap().setVisibility(View.GONE);
        holder.getTimeView().setVisibility(msg.isShowDayView()? View.VISIBLE:View.GONE);

        holder.getTimestampGap().setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context,R.color.ChatBackground));
        holder.getTimestampGap().setTextColor(DynamicBrandingUtil.getBrandedColor(context,R.color.SecondaryContentText));

        holder.getBalloonRoot().setOnClickListener(clickListener);
        holder.getTimeView().setOnClickListener(clickListener);
    }

    /**
     * Appends to the shared list without notifying, so the caller must signal the change. Does
     * nothing if the adapter has no list.
     */
    public void addItems(List<ChatItem> items){
        if(this.items != null) {
            this.items.addAll(items);
        }
    }
    /**
     * Empties the shared list without notifying, and does nothing when there is no list.
     */
    public void clearItems(){
        if(this.items != null) {
            this.items.clear();
        }
    }

    public ChatItem getItem(int index){
        // Returns null when there is no list. An index outside the list still throws from
        // List.get.
        return items != null ? items.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end gives a null item, which falls through to the room info type.
        ChatItem item = items != null && items.size() > position ? getItem(position) : null;
        int viewType;

        // Messages carry the 0x2000 flag with 1 for incoming and 2 for outgoing; room info is 0x1000
        if(isMessageItem(item)) {
            // Example: a message sent by the user gives 0x2000 | 2 = 0x2002, and one received
            // gives 0x2001.
            viewType = 0x2000 | (IrisUtils.isSentByMe((MessageBean) item) ? 2 : 1);
        } else {
            viewType = 0x1000;
        }

        return viewType;
    }


    /**
     * searchText and clickListener are fixed for the adapter's life, and the list reference is
     * shared with the caller.
     */
    public ChatMessageAdapter(Context context, List<ChatItem> items, String searchText, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.searchText= searchText;
        this.avatarView = new AvatarDrawableGenerator(context);
        this.rosterManager = ContactsManager.getInstance();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.balloon_pending_fade_in);
        // Must run before the adapter is attached, since RecyclerView rejects this change once the
        // adapter has observers.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so an item's id changes whenever items are added or removed
        // before it.
        return position;
    }

    public void toggleExpanded() {
        // Flips between 0 and -1 and rebinds every row, so bindHeader can show or hide the times.
        expandState = expandState == -1 ? 0 : -1;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem item= getItem(position);
        if(isMessageItem(item)){
            BroadcastMessageViewHolder holder1 = (BroadcastMessageViewHolder) holder;

            // 2 is the msgType that onCreateViewHolder gives holders built from the outgoing
            // layout.
            boolean isOutgoing = holder1.getViewType() == 2;

             if(isOutgoing && holder1.getSendErrorImage()!=null){
                 // Reset on every bind because holders are reused; only status 8 shows it again.
                 holder1.getSendErrorImage().setVisibility(View.GONE);
                 if(((MessageBean)item).getMsgStatus()==8){
                    holder1.getSendErrorImage().setVisibility(View.VISIBLE);
                    holder1.getSendErrorImage().setOnClickListener(clickListener);
                     // The tagged message tells the shared listener which message the icon belongs
                     // to.
                     holder1.getSendErrorImage().setTag(item);
                     RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder1.getMessageRoot().getLayoutParams();
                     // Passing 0 removes the right-align rule, so the balloon is not pinned to the
                     // right edge while the icon shows. Other statuses add the rule back.
                     params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                 }else{
                     RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder1.getMessageRoot().getLayoutParams();
                     params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                 }
            }

            bindHeader((MessageBean)item, holder1, isOutgoing);

            // Body:
            bindBalloon((MessageBean)item, holder1, isOutgoing);

            bindBody((MessageBean)item, holder1);

            // Broadcast:
            holder1.getBroadcastIcon().setVisibility(View.GONE);

            (holder1).getIncomingRoot().setOnClickListener(clickListener);

            bindDayHeader((MessageBean)item, holder1);

        } else {
            ((RoomInfoViewHolder)holder).getRoomInfoView().setOnClickListener(clickListener);
            ((RoomInfoViewHolder)holder).bindRoomInfo((MUCInfo)item);
            ((RoomInfoViewHolder)holder).getTimeGap().setVisibility(((MUCInfo)item).isShowDayView()? View.VISIBLE:View.GONE);
            ((RoomInfoViewHolder)holder).getTimestampGap().setText(TimeFormat.formatDay(context, item.getTimeStamp(), false));
            ((RoomInfoViewHolder)holder).getTimestampGap().setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context,R.color.ChatBackground));
            ((RoomInfoViewHolder)holder).getTimestampGap().setTextColor(DynamicBrandingUtil.getBrandedColor(context,R.color.SecondaryContentText));

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Decodes the value from getItemViewType, where bit 1 set means incoming. Example: 0x2002
        // & 1 is 0, so the outgoing layout is built with msgType 2. 0x1000 lacks the 0x2000 flag
        // and becomes room info.
        if((viewType & 0x2000) == 0x2000) {
            int layout;
            int msgType;

            if((viewType & 1) == 1) {
                layout = R.layout.chat_incoming;
                msgType = 1;
            } else {
                layout = R.layout.chat_outgoing;
                msgType = 2;
            }

            View messageArea = inflater.inflate(layout, parent, false);
            MessageViewHolder holder = new BroadcastMessageViewHolder(messageArea, msgType);

            return holder;
        } else {
            View roomInfo = inflater.inflate(R.layout.room_info, parent, false);
            // The room info root gets the shared listener here, once for each created holder.
            roomInfo.setOnClickListener(clickListener);
            RoomInfoViewHolder holder = new RoomInfoViewHolder(roomInfo);
            return holder;
        }
    }

}
