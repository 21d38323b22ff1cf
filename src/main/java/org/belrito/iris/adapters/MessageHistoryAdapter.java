package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.conversation.ConversationEntry;
import app.sso.ViewBranding;
import app.xsi.contacts.ContactInfo;
import com.belrito.core.Logger;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.VCardBean;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import app.http.HttpManager;
import app.actions.RoomManager;
import app.actions.ContactsManager;
import app.actions.MUCManager;
import app.actions.MessageHistoryManager;
import app.chat.listener.ScfModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupMsgMemberEntity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.DynamicBrandingUtil;
import app.actions.FeatureManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Message history list that mixes message rows with special rows identified by sentinel msgIds,
 * and can be filtered by search text.
 */
public class MessageHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private View.OnClickListener clickListener;
    boolean isSwiping;
    private MessageFilter messageFilter;
    private List<MessageBean> allMessages;
    private ArrayList<MessageBean> filteredResults;
    private List<MessageBean> displayedMessages;
    private AvatarDrawableGenerator avatarLoader;
    private Context context;
    private SwipeLayout openSwipeLayout;
    private MessageHistoryListener adapterListener;
    private MessageBean headerBean = new MessageBean();
    private MessageBean footerBean;
    private Map<String, VCardBean> vCards = new HashMap<>();
    /**
     * Holds room status values from RoomManager.getRoomStatus, not message counts.
     */
    private Map<String, Integer> participantUnreadCounts = new HashMap<>();
    private Map<String, String> phoneNumbers = new HashMap<>();
    private Map<String, Integer> unreadCounts;
    /**
     * Maps shown room titles to their beans for title search. It is filled during binding.
     */
    private Hashtable<String, MessageBean> windowBeansByTitle;
    public String searchText;

    public MessageHistoryAdapter(Context context, List<MessageBean> allMessages, View.OnClickListener listener) {
        this.context = context;
        this.allMessages = allMessages;
        // displayedMessages starts as the same list as allMessages and is swapped for a separate
        // list while a search is active. Code that changes one list must allow for both cases.
        this.displayedMessages = allMessages;
        this.clickListener = listener;
        // msgId "-100" makes this bean the no-matches header row. publishResults adds it when a
        // search finds nothing.
        headerBean.setMsgId("-100");
        headerBean.setMessageViewType(-1);
        avatarLoader = new AvatarDrawableGenerator(context);
        messageFilter = new MessageFilter();
        windowBeansByTitle = new Hashtable<>();
    }

    public void clearCaches() {
        vCards.clear();
        participantUnreadCounts.clear();
        phoneNumbers.clear();
    }

    /**
     * Returns 0 when no map was set, the id is empty or the id is not in the map.
     */
    private int getUnreadCount(String windowId) {

        if (unreadCounts != null && !TextUtils.isEmpty(windowId)) {
            Integer unreadCount = unreadCounts.get(windowId);
            if (unreadCount != null) {
                return unreadCount;
            }
        }

        return 0;
    }

    public void clearUnreadCounts() {
        if (unreadCounts != null) {
            unreadCounts.clear();
        }
    }

    public void clearVCards() {
        vCards.clear();
    }

    public void setListener(MessageHistoryListener listener) {
        adapterListener = listener;
    }

    /**
     * Caches the other party's phone number by that party's id. Empty results are not stored, and
     * stored entries stay until clearCaches.
     */
    public void cachePhoneNumber(MessageBean msgBean) {
        String participant = null;
        if (msgBean.isSender()) {
            participant = msgBean.getTo();
        } else {
            participant = msgBean.getFrom();
        }

        if(!TextUtils.isEmpty(participant) && !phoneNumbers.containsKey(participant)){
            String uri = RoomManager.getInstance().getChatRoomId(null, participant);
            if(!TextUtils.isEmpty(uri)){
                phoneNumbers.put(participant, uri);
            }
        }
    }

    /**
     * Queried once per window. -1 is not stored, so later calls ask again.
     */
    public void cacheUnreadCount(String windowId) {
        if (!TextUtils.isEmpty(windowId) && !participantUnreadCounts.containsKey(windowId)) {
            int unreadCount = RoomManager.getInstance().getRoomStatusFor(windowId);
            if (unreadCount != -1) {
                participantUnreadCounts.put(windowId, unreadCount);
            }
        }
    }

    public void cacheVCard(String windowName, VCardBean vCardBean) {
        if (!TextUtils.isEmpty(windowName) && vCardBean != null) {
            vCards.put(windowName, vCardBean);
        }
    }

    public VCardBean getVCard(String windowName) {
        VCardBean vCardBean = null;

        if (!TextUtils.isEmpty(windowName) && vCards.containsKey(windowName)) {
            vCardBean = vCards.get(windowName);
        }

        return vCardBean;
    }

    /**
     * Inserts the footer once, at the top, or just after the first row when that row's message
     * view type is 3 and more rows follow. addFooter creates the bean before it is inserted.
     */
    public void addFooter2() {
        if (allMessages != null && !allMessages.contains(footerBean)) {
            int index = 0;
            if(allMessages.size() > 1 && allMessages.get(0) != null) {
            	if(allMessages.get(0).getMessageViewType() == 3) {
            		index = 1;
            	}
            }
            addFooter();
            allMessages.add(index, footerBean);
        }
    }

    public void onSwipeStart(RecyclerView view, int position) {
        RecyclerView.ViewHolder holder = view.findViewHolderForLayoutPosition(position);
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            // The flag is raised before open() and cleared only after close(), so onOpened can
            // tell a programmatic open from a swipe by hand.
            isSwiping = true;
            messageViewHolder.swipeLayout.open();
        }
    }

    public void onSwipeEnd(RecyclerView view, int position) {
        RecyclerView.ViewHolder holder = view.findViewHolderForLayoutPosition(position);
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            messageViewHolder.swipeLayout.close();
            isSwiping = false;
        }
    }

    /**
     * Get {@link Filter} to filter {@link MessageBean}s
     *
     * @return Filter
     */
    @Override
    public Filter getFilter() {
        return messageFilter;
    }

    /**
     * Get size of {@link List} <{@link MessageBean}>
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        return displayedMessages != null ? displayedMessages.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes from the msgId: "-100" gives 2 (no-matches header), "1000" gives 3,
        // "-200" gives 4 (mark all read), "-300" gives 5 (footer). Any other id, and a position
        // with no bean, gives 1.
        Message message = getMessageAt(position);
        int type = 1;
        if (message != null) {
        	String msgId = message.getMsgId();
            if ("-100".equals(msgId)) {
                type = 2;
            } else if ("1000".equalsIgnoreCase(msgId)) {
                type = 3;
            } else if ("-200".equalsIgnoreCase(msgId)) {
                type = 4;
            } else if ("-300".equalsIgnoreCase(msgId)) {
                type = 5;
            }
        }
        
        return type;
    }

    public void appendMessages(List<MessageBean> messages) {
        if (allMessages != null) {
            allMessages.addAll(messages);
        }

        // With no search active the display list becomes the full list again. In that case no
        // change notification is sent from here.
        if (TextUtils.isEmpty(searchText) && allMessages != null) {
            displayedMessages = allMessages;
            messageFilter.refreshFilter();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Delegates to the two-argument bind; payloads are ignored.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type 2 hides the progress bar, 3 and 5 need no binding, 4 restyles its button, and
        // everything else is a message row.
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            ((NoMatchesViewHolder) holder).progressBar.setVisibility(View.GONE);
        } else if (viewType != 3 && viewType != 5) {
            if (viewType == 4) {
                MarkAllReadViewHolder markAllReadViewHolder = (MarkAllReadViewHolder) holder;
                ViewBranding.tintButton(context, markAllReadViewHolder.markAllReadButton);
            } else {
                MessageBean bean = null;
                if (displayedMessages != null && displayedMessages.size() > position) {
                    bean = displayedMessages.get(position);
                }

                if (bean != null) {
                    boolean inWindow = IrisUtils.isScfEnabled()
                            && ScfModuleManager.getInstance().getConversation(bean.getWindowId()) != null;

                    String contactId = null;
                    if ("groupchat".equalsIgnoreCase(bean.getType())) {
                        if (bean.isSender()) {
                            contactId = bean.getTo();
                        } else {
                            contactId = bean.getFrom();
                        }
                    } else {
                        contactId = bean.getContactId();
                    }

                    // Room status cached by cacheUnreadCount, with -1 when nothing is cached.
                    // Statuses 1 and 2 gate the join, leave and more buttons below.
                    Integer cachedStatus = participantUnreadCounts.get(contactId);
                    int roomStatus = cachedStatus != null ? cachedStatus : -1;

                    MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

                    if (bean.isSelected() && IrisUtils.isTabletLayout()) {
                        messageViewHolder.rootLayout.setSelected(true);
                    } else {
                        messageViewHolder.rootLayout.setSelected(false);
                    }

                    // Holders are recycled, so selection, visibilities, texts, tags and the swipe
                    // listener are set again on every bind rather than kept from the previous row.
                    messageViewHolder.swipeLayout.setSwipeEnabled(true);
                    messageViewHolder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onOpened(SwipeLayout layout) {
                            // Remember that the user has swiped a row by hand at least once
                            if (!isSwiping && !PreferenceUtil.getBoolean("SwipeCount", false)) {
                                PreferenceUtil.putBoolean("SwipeCount", true);
                            }

                            // Only one row stays open at a time
                            if (openSwipeLayout != null && openSwipeLayout != layout) {
                                openSwipeLayout.close();
                            }
                            openSwipeLayout = layout;
                        }

                        @Override
                        public void onClosed(SwipeLayout layout) {
                        }
                    });

                    messageViewHolder.moreButton.setOnClickListener(clickListener);
                    messageViewHolder.callButton.setOnClickListener(clickListener);
                    messageViewHolder.deleteButton.setOnClickListener(clickListener);
                    messageViewHolder.leaveButton.setOnClickListener(clickListener);
                    messageViewHolder.leaveButton.setText(R.string.leave);

                    // The shared click listener finds the row's message through these tags.
                    messageViewHolder.callButton.setTag(bean);
                    messageViewHolder.moreButton.setTag(bean);
                    messageViewHolder.deleteButton.setTag(bean);
                    messageViewHolder.leaveButton.setTag(bean);

                    // Starts visible; the checks below can only hide it.
                    messageViewHolder.callButton.setVisibility(View.VISIBLE);

                    if (bean.getType().equalsIgnoreCase("groupalias")) {
                        messageViewHolder.callButton.setVisibility(View.GONE);
                        messageViewHolder.moreButton.setVisibility(View.VISIBLE);
                    }

                    if (inWindow) {
                        // inWindow guarantees a conversation here. One-to-one conversations offer
                        // leave, group spaces offer leave space and no call.
                        if (ScfModuleManager.getInstance().getConversation(bean.getWindowId()).getConversation().getOneToOne()) {
                            messageViewHolder.deleteButton.setText(R.string.action_leave);
                        } else {
                            messageViewHolder.deleteButton.setText(R.string.action_leavespace);
                            messageViewHolder.callButton.setVisibility(View.GONE);
                        }
                    } else {
                        messageViewHolder.deleteButton.setText(R.string.delete);
                    }

                    if (bean.getType().equalsIgnoreCase("groupbroadcast") || bean.getType().equalsIgnoreCase("groupalert")) {
                        if (!bean.isSender()) {
                            messageViewHolder.callButton.setVisibility(View.GONE);
                        } else if (!RoomManager.getInstance().isBroadcastEnabled() || roomStatus == 2) {
                            messageViewHolder.moreButton.setVisibility(View.GONE);
                        }
                    }

                    if (!"SMS".equalsIgnoreCase(bean.getType()) && !"SMS".equalsIgnoreCase(bean.getCustomType())) {
                        if (!bean.getType().equalsIgnoreCase("chat")) {
                            if (!inWindow) {
                                // Contacts come from the cache first and are cached after a
                                // lookup.
                                Contact2 contact = ContactsManager.getInstance().getCachedContact(contactId);
                                if (contact == null) {
                                    contact = ContactsManager.getInstance().findContact(contactId);
                                    ContactsManager.getInstance().cacheContact(contact, contactId);
                                }

                                ContactInfo contactInfo = contact != null ? ContactsManager.getInstance().toContactInfo(contact) : null;
                                // The call button stays only for room status 1 when the contact
                                // may join; its label depends on whether join room is enabled.
                                if (roomStatus == 1 && RoomManager.getInstance().shouldShowMyRoom(contactInfo)) {
                                    messageViewHolder.callButton.setText(Html.fromHtml(IrisUtils.isJoinRoomEnabled()
                                            ? context.getString(R.string.btn_join_room) : context.getString(R.string.call)));
                                } else {
                                    messageViewHolder.callButton.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            messageViewHolder.callButton.setText(R.string.call);
                        }
                    } else {
                        messageViewHolder.callButton.setText(R.string.call);
                    }

                    // Members of a room with status 1 get Leave instead of Delete. The two buttons
                    // are never both visible.
                    if (roomStatus == 1 && bean.getType().equalsIgnoreCase("groupchat")
                            && MUCManager.getInstance().isRoomActive(bean.getWindowId())) {
                        messageViewHolder.leaveButton.setVisibility(View.VISIBLE);
                        messageViewHolder.deleteButton.setVisibility(View.GONE);
                    } else {
                        messageViewHolder.leaveButton.setVisibility(View.GONE);
                        messageViewHolder.deleteButton.setVisibility(View.VISIBLE);
                    }

                    boolean isSender = IrisUtils.isSentByMe(bean);
                    bindTitleAndAvatar(bean, messageViewHolder, isSender);
                    bindMessageText(bean, messageViewHolder, isSender);
                    // bindSwipeMoreVisibility runs last, so for groupchat, chat, groupalias and
                    // groupbroadcast its moreButton visibility overrides the settings above. For
                    // other types those settings stand.
                    bindSwipeMoreVisibility(bean, messageViewHolder);

                    // Without SCF only a timestamp shows. With SCF, windows show the muted icon or
                    // nothing, groupchat rows show nothing, and others show a status icon.
                    if (!IrisUtils.isScfEnabled()) {
                        bindTimestamp(messageViewHolder, bean.getCreatedTs());
                    } else if (inWindow) {
                        if (ScfModuleManager.getInstance().isMuted(bean.getWindowId())) {
                            showStatusIcon(messageViewHolder, R.drawable.alert_muted_12);
                        } else {
                            messageViewHolder.timeView.setVisibility(View.GONE);
                            messageViewHolder.statusIcon.setVisibility(View.GONE);
                        }
                    } else if (bean.getType().equalsIgnoreCase("groupchat")) {
                        messageViewHolder.timeView.setVisibility(View.GONE);
                        messageViewHolder.statusIcon.setVisibility(View.GONE);
                    } else {
                        Contact2 contact = ContactsManager.getInstance().getCachedContact(contactId);
                        if (contact == null) {
                            contact = ContactsManager.getInstance().findContact(contactId);
                        }

                        UCaaSSubscriberEntity subscriber = null;
                        if (contact != null) {
                            subscriber = IrisUtils.findSubscriber(contact.getAccountId(), contact.getUserId());
                        }

                        // Known subscribers get the archive icon, everyone else is marked external
                        if (subscriber != null && !TextUtils.isEmpty(subscriber.getSubscriberId())) {
                            showStatusIcon(messageViewHolder, R.drawable.archive_12);
                        } else {
                            showStatusIcon(messageViewHolder, R.drawable.external_user_12);
                        }
                    }
                }
            }
        } else {
            SpinnerViewHolder spinnerViewHolder = (SpinnerViewHolder) holder;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each type must map to the holder class onBindViewHolder casts to: 1 MessageViewHolder, 2
        // NoMatchesViewHolder, 4 MarkAllReadViewHolder, and 3 or any other type, including the
        // footer's 5, SpinnerViewHolder.
        switch (viewType) {

            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_history_item, parent, false);
                return new MessageViewHolder(view);
            }

            case 3: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.message_history_empty_item, parent, false);
                // The empty item is hidden from accessibility services.
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                return new SpinnerViewHolder(view);
            }

            case 4: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.mark_all_read_list_item, parent, false);
                return new MarkAllReadViewHolder(view);
            }

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.directory_results_nomatches, parent, false);
                return new NoMatchesViewHolder(view);
            }

            default: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.messages_spinner_item, parent, false);
                return new SpinnerViewHolder(view);

            }
        }
    }

    /**
     * Copied so later changes to the caller's map have no effect here. A null map makes the
     * HashMap copy constructor throw NullPointerException.
     */
    public void setUnreadCounts(Map<String, Integer> unreadCounts) {
        this.unreadCounts = new HashMap<>(unreadCounts);
    }

    public void clearMessages() {
        if (allMessages != null) {
            allMessages.clear();
        }

        // While a search is active the displayed results are kept. The title index is cleared
        // because its beans belong to the old list.
        if (TextUtils.isEmpty(searchText) && displayedMessages != null) {
            displayedMessages.clear();
        }

        windowBeansByTitle.clear();
    }

    /**
     * Returns the list of {@link MessageBean} objects displayed in the list.
     *
     * @return List<MessageBean>
     */
    public List<MessageBean> getMessages() {
        return displayedMessages;
    }

    /**
     * Get the {@link MessageBean} object at the given position.
     *
     * @param position index in the displayed list
     * @return MessageBean
     */
    public MessageBean getMessageAt(int position) {
        MessageBean bean = null;

        // Positions out of range, including negative ones, give null instead of throwing.
        if (displayedMessages != null && displayedMessages.size() > position && position > -1) {
            bean = displayedMessages.get(position);
        }

        return bean;
    }

    public MessageBean findMessageByWindowId(String windowId) {
        // windowId must be non-null. The first displayed bean with that window wins.
        if (displayedMessages != null) {
            for (MessageBean bean : displayedMessages) {
                if (windowId.equals(bean.getWindowId())) {
                    return bean;
                }
            }
        }

        return null;
    }

    public List<MessageBean> getAllMessages() {
        return allMessages;
    }

    /**
     * Removes only from the full list. While a search is active the displayed results still hold
     * the bean.
     */
    public void removeMessage(MessageBean bean) {
        if (allMessages != null) {
            allMessages.remove(bean);
            notifyDataSetChanged();
        }
    }

    public void addFilteredResults(String text, ArrayList<MessageBean> filteredResults) {
        messageFilter.applyFilteredResults(text, filteredResults);
    }

    /**
     * Sets title, last name, avatar and text style. The title starts from the contact or the raw
     * id and is then overridden per message type.
     */
    private void bindTitleAndAvatar(MessageBean bean, MessageViewHolder holder, boolean isSender) {
        String type = bean.getType();
        String jid = isSender ? bean.getTo() : bean.getFrom();

        String contactId = null;
        if (type.equalsIgnoreCase("groupchat")) {
            if (bean.isSender()) {
                contactId = bean.getTo();
            } else {
                contactId = bean.getFrom();
            }
        } else {
            contactId = bean.getContactId();
        }

        Contact2 contact = null;
        String last = null;
        String title = null;

        Bitmap bmp = null;

        boolean inWindow = false;
        if (IrisUtils.isScfEnabled()) {
            ConversationEntry convo = ScfModuleManager.getInstance().getConversation(bean.getWindowId());
            inWindow = convo != null;
        }

        if (inWindow) {
            if (ScfModuleManager.getInstance().isAvatarEnabled()) {
                bmp = ScfModuleManager.getInstance().getAvatar(bean.getWindowId());
            }
            if (null != bmp) {
                Bitmap circularBMP = IrisUtils.getCircularBitmap(bmp);
                holder.photoView.setImageBitmap(circularBMP);
            }

            // Inside a window the title is the other party's id. bmp can only be set in this
            // branch.
            title = isSender ? bean.getTo() : bean.getFrom();

        } else {
            contact = ContactsManager.getInstance().getCachedContact(contactId);
            if (contact != null) {
                String first;
                // A display name wins over first and last name. Empty values fall back to
                // contactId, then to the contact's userId.
                if (TextUtils.isEmpty(contact.getDisplayName())) {
                    first = contact.getFirstName();
                    last = contact.getLastName();
                } else {
                    first = contact.getDisplayName();
                    last = null;
                }
                if (TextUtils.isEmpty(first)) {
                    first = contactId;
                }

                if (TextUtils.isEmpty(first)) {
                    title = contact.getUserId();
                } else {
                    title = first;
                }
            } else {
                title = isSender ? bean.getTo() : bean.getFrom();
            }
        }

        String ntpTitleOverride = null;
        // groupchat gets no per-type override here; its title is decided in the branches below.
        if (!type.equalsIgnoreCase("groupchat")) {
            if (type.equalsIgnoreCase("groupchatad")) {
                title = context.getString(R.string.group_chat);
                avatarLoader.loadResourceDrawable(holder.photoView, R.drawable.groupconference_12, AvatarDrawableGenerator.Companion.getStyleDefault());
                last = null;
            } else if (type.equalsIgnoreCase("groupbroadcast") || type.equalsIgnoreCase("groupalert")) {
                if(!isSender) {
                	// A received broadcast is titled by its sender. When from is empty the row's
                	// contact is used.
                	Contact2 cmpyContact = !TextUtils.isEmpty(bean.getFrom())
                            ? ContactsManager.getInstance().findContact(bean.getFrom()) : contact;

                    if (cmpyContact != null) {
                    	title = IrisUtils.getDisplayName(cmpyContact, false);
                    } else {
                    	title = bean.getFrom();
                    }
                    
                    String userId = bean.getFrom();
                    
                    if (cmpyContact != null) {
                    	avatarLoader.loadAvatarForDataModel(userId, holder.photoView, cmpyContact, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
                    } else {
                    	avatarLoader.loadAvatarFromNames(userId, holder.photoView, title, null, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
                    }
                    
                } else {                	
                	String nickNameOrCompanyName = "";
                	
                	if(IrisUtils.isCompanyBroadcast(bean.getTo())) {
                		nickNameOrCompanyName = context.getString(R.string.company_broadcast);
                	} else {
                        List<GroupMsgMemberEntity> members = bean.getMemberList();
                        StringBuilder membersBuilder = new StringBuilder();

                        // A sent broadcast lists recipients other than the local user, comma
                        // separated, in full form.
                        for (GroupMsgMemberEntity member : members) {
                            String memberId = member.getJid();
                            if(memberId.equalsIgnoreCase(getLocalUserId())) {
                                continue;
                            }
                            if (membersBuilder.length() > 0) {
                            	membersBuilder.append(", ");
                            }

                            Contact2 contactMember = ContactsManager.getInstance().findContact(memberId);
                            if (contactMember != null) {
                            	membersBuilder.append(IrisUtils.getDisplayName(contactMember, false));
                            } else {
                            	membersBuilder.append(memberId);
                            }
                        }
                        nickNameOrCompanyName = membersBuilder.toString();
                	}

                    title = nickNameOrCompanyName;
                    avatarLoader.loadResourceDrawable(holder.photoView, R.drawable.group_broadcast, AvatarDrawableGenerator.Companion.getStyleDefault());
                }
                last = null;
            } else if (type.equalsIgnoreCase("groupalias")) {
                List<GroupMsgMemberEntity> members = bean.getMemberList();
                StringBuilder membersBuilder = new StringBuilder();
                int membersCount = 0;

                // Names of the other members in short form. With more than 3 members, two names
                // are shown plus the count members.size() - 3. With 5 members including the local
                // user that is two names and 2 more. With exactly 3 the other names are joined
                // with commas.
                for (GroupMsgMemberEntity member : members) {
                    String memberId = member.getJid();
                    if(memberId.equalsIgnoreCase(getLocalUserId())) {
                        continue;
                    }
                    if (membersBuilder.length() > 0) {

                        if (membersCount == 0 && members.size() == 3) {
                            membersBuilder.append(", ");
                        } else if (membersCount == 1 && members.size() > 3) {
                            String name = membersBuilder.toString();
                            String groupName = String.format(context.getString(R.string.group_name_more_user), name, String.valueOf(members.size() - 3));
                            membersBuilder = new StringBuilder(groupName);
                            break;
                        } else {
                            membersBuilder.append(", ");
                        }

                        membersCount++;

                    }

                    Contact2 contactMember = ContactsManager.getInstance().findContact(memberId);
                    if (contactMember != null) {
                        membersBuilder.append(IrisUtils.getDisplayName(contactMember, true));
                    } else {
                        membersBuilder.append(memberId);
                    }
                }

                title = membersBuilder.toString();
                last = null;
                avatarLoader.loadResourceDrawable(holder.photoView, R.drawable.groupconference_12, AvatarDrawableGenerator.Companion.getStyleDefault());
            } else if (type.equalsIgnoreCase("chat")) {
                if (title == null && last == null) {
                    if (contact != null) {
                        title = contact.getFallbackName();
                    }
                }

                // bmp is always null outside a window, so this runs for every chat row here. A
                // known contact replaces the title with its full name.
                if (bmp == null) {
                    if (contact == null) {
                        avatarLoader.loadAvatarFromNames(jid, holder.photoView, title, last, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
                    } else {
                        title = IrisUtils.getFullName(contact);
                        avatarLoader.loadAvatarForDataModel(jid, holder.photoView, contact, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
                        last = null;
                    }
                }
            } else if ("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(bean.getCustomType())) {
                Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.avatar_user, R.color.PrimaryBackground);
                holder.photoView.setImageDrawable(drawable);
            }
        } else if (!inWindow) {
            // Your own room gets the fixed my_room title. Other rooms get others_room with the
            // formatted name, shown as one string through ntpTitleOverride.
            if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(getLocalUserId())) {
                title = context.getString(R.string.my_room);
                // Registers the shown title for title search. A later row with the same title
                // replaces the earlier entry.
                windowBeansByTitle.put(title, bean);
                last = null;
            } else {
                ntpTitleOverride = String.format(context.getString(R.string.others_room), IrisUtils.formatName(title, last));
                windowBeansByTitle.put(ntpTitleOverride, bean);
            }

            if (ntpTitleOverride != null) {
                if (contact != null) {
                    avatarLoader.loadAvatarForDataModel(jid, holder.photoView, contact, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
                } else {
                    avatarLoader.loadAvatarFromNames(jid, holder.photoView, title, last, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
                }
            } else {
                Contact2 myContact = ContactsManager.getInstance().getCachedContact(getLocalUserId());
                if (myContact == null) {
                    myContact = ContactsManager.getInstance().findContact(getLocalUserId());
                    ContactsManager.getInstance().cacheContact(myContact, getLocalUserId());
                }
                avatarLoader.loadAvatarForDataModel(getLocalUserId(), holder.photoView, myContact, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
            }
        } else {
            ConversationEntry convo = ScfModuleManager.getInstance().getConversation(bean.getWindowId());
            last = null;
            // The conversation is non-null because inWindow was true. One-to-one rows use the
            // participant as title, groups use the conversation title. Avatars load only when no
            // SCF avatar was set.
            if (convo.getConversation().getOneToOne()) {
                title = bean.getParticipant();
                if (bmp == null)
                    avatarLoader.loadAvatarFromNames(jid, holder.photoView, title, null, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
            } else {
                title = ScfModuleManager.getInstance().getConversationTitle(convo);
                if (bmp == null)
                    avatarLoader.loadAvatarByKey(jid, holder.photoView, title, AvatarDrawableGenerator.Companion.getStyleDefault(), null);
            }
        }

        // An override is shown alone, so the last name field is blanked.
        if (ntpTitleOverride != null) {
            holder.firstNameView.setText(ntpTitleOverride);
            holder.lastNameView.setText("");
        } else {
            holder.firstNameView.setText(title);
            holder.lastNameView.setText(last);
        }

        // Unread rows are bold. Read rows reset the typeface to normal because holders are
        // recycled. Both use the same colour.
        if (bean.isMsgUnread()) {
            holder.firstNameView.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryContentText));
            holder.lastNameView.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryContentText));
            holder.firstNameView.setTypeface(holder.firstNameView.getTypeface(), Typeface.BOLD);
            holder.lastNameView.setTypeface(holder.lastNameView.getTypeface(), Typeface.BOLD);

        } else {
            holder.firstNameView.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryContentText));
            holder.lastNameView.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryContentText));
            holder.firstNameView.setTypeface(null, Typeface.NORMAL);
            holder.lastNameView.setTypeface(null, Typeface.NORMAL);
        }

        if (!TextUtils.isEmpty(searchText)) {
            String displayName = holder.firstNameView.getText().toString();
            if (!TextUtils.isEmpty(displayName)) {
                // The first case-insensitive match of the search text is bolded. Name "Anna Berg"
                // with search "berg" gives start 5 and a bold span from 5 to 9.
                int start = displayName.toLowerCase().indexOf(searchText.toLowerCase());
                if (start != -1) {
                    Spannable sb = new SpannableString(displayName);
                    int len = searchText.length();
                    StyleSpan style = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(style, start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.firstNameView.setText(sb);
                }
            }
        }
    }

    private void bindTimestamp(MessageViewHolder holder, Long createdTs) {
        holder.timeView.setVisibility(View.VISIBLE);

        holder.statusIcon.setVisibility(View.GONE);
        if (createdTs != null) {
            holder.timeView.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SecondaryContentText));
            holder.timeView.setText(IrisUtils.formatTimestamp(createdTs.longValue()));
        }
    }

    private void showStatusIcon(MessageViewHolder holder, int resId) {
        holder.timeView.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.statusIcon.setImageDrawable(IrisUtils.getTintedDrawable(resId, R.color.PrimaryContentText));
    }

    private void bindMessageText(MessageBean bean, MessageViewHolder holder, boolean isSender) {
        String messageText = null;
        // Direct chats, broadcasts, alerts and SMS show only the formatted body.
        if ((bean.getType().equalsIgnoreCase("chat") || bean.getType().equalsIgnoreCase("groupbroadcast") || bean.getType().equalsIgnoreCase("groupalert") || bean.getType().equalsIgnoreCase("SMS"))) {
            messageText = IrisUtils.formatMessageBody(bean.getBody());
        } else {
            if (IrisUtils.isScfEnabled() && ScfModuleManager.getInstance().getConversation(bean.getWindowId()) != null) {
                if (bean.getType().equalsIgnoreCase("groupchat")) {
                    messageText = buildGroupMessageText(bean, isSender);
                } else{
                    messageText = IrisUtils.formatMessageBody(bean.getBody());
                }
            } else if (bean.getMUCInfo() != null) {
                messageText = MUCManager.getInstance().getMucInfoMessage(bean.getMUCInfo());
            } else if (bean.getBody().contains(context.getString(R.string.your_joinroom_message_history))) {
                messageText = IrisUtils.formatMessageBody(bean.getBody());
            } else {
                // Other group rows prefix the body with the sender through group_msg_body; the
                // local user appears as "you".
                messageText = String.format(context.getString(R.string.group_msg_body), (isSender ? context.getString(R.string.you) : resolveDisplayName( bean.getParticipant() != null ?  bean.getParticipant() : bean.getFrom(), bean)), IrisUtils.formatMessageBody(bean.getBody()));
            }
        }

        // Trimmed only when not empty, since null cannot be trimmed.
        if(!TextUtils.isEmpty(messageText)) {
            messageText = messageText.trim();
        }
        if (TextUtils.isEmpty(searchText)) {
            holder.messageView.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SecondaryContentText));
            if (bean.getType().equalsIgnoreCase("groupchat")) {
                // The sender's name before the colon is shown in bold
                if (!TextUtils.isEmpty(messageText) && messageText.indexOf(":") != -1) {
                    Spannable sb = new SpannableString(messageText);
                    int start = messageText.toLowerCase().indexOf(":");
                    StyleSpan style = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(style, 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.messageView.setText(sb);
                } else {
                    holder.messageView.setText(messageText);
                }

            } else {
                holder.messageView.setText(messageText);
            }
        } else {
            // Bolds the search match. For groupchat the name before the first colon stays bold as
            // well.
            int start = messageText.toLowerCase().indexOf(searchText.toLowerCase());
            if (start != -1) {
                Spannable sb = new SpannableString(messageText);
                int len = searchText.length();
                StyleSpan style = new StyleSpan(Typeface.BOLD);
                sb.setSpan(style, start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (bean.getType().equalsIgnoreCase("groupchat")) {
                    if (!TextUtils.isEmpty(messageText) && messageText.indexOf(":") != -1) {
                        start = messageText.toLowerCase().indexOf(":");
                        StyleSpan stylenick = new StyleSpan(Typeface.BOLD);
                        sb.setSpan(stylenick, 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.messageView.setText(sb);
            } else {
                holder.messageView.setText(messageText);
            }
        }

        Drawable drawable = null;
        if (bean.getType().equalsIgnoreCase("SMS")) {
            drawable = IrisUtils.getTintedDrawable(R.drawable.listsmsicon, R.color.DimmedText);
            holder.broadcastIcon.setImageDrawable(drawable);
        } else if (bean.getType().equalsIgnoreCase("groupbroadcast") ||  bean.getType().equalsIgnoreCase("groupalert")) {
            drawable = IrisUtils.getTintedDrawable(R.drawable.group_broadcast, R.color.SecondaryContentText);
            holder.broadcastIcon.setImageDrawable(drawable);
        }

        // Visibility follows the local drawable, which only the SMS and broadcast branches assign.
        setAvatarVisibility(drawable, holder);
    }

    private String buildGroupMessageText(MessageBean bean, boolean isSender) {
        String messageText = "";

        // An empty body gives an empty string rather than a sender prefix with nothing after it.
        if (!TextUtils.isEmpty(bean.getBody())) {
            messageText = String.format(context.getString(R.string.group_msg_body),
                    (isSender ? context.getString(R.string.you) : resolveDisplayName( bean.getParticipant() != null ?  bean.getParticipant() : bean.getFrom(), bean)), IrisUtils.formatMessageBody(bean.getBody()));
        }

        return messageText;
    }

    private void setAvatarVisibility(Drawable drawable, MessageViewHolder holder) {
        if (drawable == null) {
            holder.broadcastIcon.setVisibility(View.GONE);

        } else {
            holder.broadcastIcon.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Sets the more button per type. Your own groupchat room hides it, and types not listed keep
     * their current visibility.
     */
    private void bindSwipeMoreVisibility(MessageBean bean, MessageViewHolder holder) {
        int unreadCount = getUnreadCount(bean.getWindowId());

        if (FeatureManager.getInstance().isPinEnabled() && RoomManager.getInstance().isRoomsEnabled()) {
            String participant = null;
            if (bean.isSender()) {
                participant = bean.getTo();
            } else {
                participant = bean.getFrom();
            }

            String uri = phoneNumbers.get(participant);

            MUCManager.getInstance().isRoomActive(uri);
        }

        if (bean.getType().equalsIgnoreCase("groupchat")) {
            String contactId = null;

            if (bean.getType().equalsIgnoreCase("groupchat")) {
                if (bean.isSender()) {
                    contactId = bean.getTo();
                } else {
                    contactId = bean.getFrom();
                }
            } else {
                contactId = bean.getContactId();
            }

            if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(getLocalUserId())) {
                holder.moreButton.setVisibility(View.GONE);
            } else {
                holder.moreButton.setVisibility(View.VISIBLE);
            }
        } else if (bean.getType().equalsIgnoreCase("chat")) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else if (bean.getType().equalsIgnoreCase("groupalias")) {
            holder.moreButton.setVisibility(View.GONE);
        } else if (bean.getType().equalsIgnoreCase("groupbroadcast")) {
            holder.moreButton.setVisibility(View.GONE);
        }
    }

    private String getWindowIdByTitle(String title) throws Exception {
    	// Titles enter this map only while groupchat rows are bound, so a window can be found by
    	// title only after its row was shown once. A title with no bean makes requireNonNull throw
    	// NullPointerException.
    	Object obj = windowBeansByTitle.get(title);
    	return ((MessageBean)Objects.requireNonNull(obj)).getWindowId();
    }

    private Observable<List<String>> findMatchingTitles(String text) {
        // A title matches when, lowercased and with spaces removed, it contains the search text
        // treated the same way. "My Room" matches "myro" because "myroom" contains "myro". Each
        // matching title is then turned into its window id.
        return Observable.fromIterable(new ArrayList<>(windowBeansByTitle.keySet())).filter(title -> title.toLowerCase().replace(" ", "").contains(text.toLowerCase().replace(" ", ""))).map(title -> getWindowIdByTitle(title)).toList().toObservable();
    }

    private Observable<ArrayList<MessageBean>> loadFilteredMessages(String searchText, List<String> windowId) {
        // The windowId list passed in is changed in place: windows that already have a matching
        // message are removed, so getLatestMessages is asked only for windows whose title matched
        // but whose text did not.
        return Observable.create(emitter -> {
            ArrayList<MessageBean> beans = MessageHistoryManager.getInstance().searchMessages(searchText, windowId);

            // Merging and re-sorting happen only when title matches produced window ids; otherwise
            // the search result is emitted in the order returned.
            if (windowId.size() > 0) {
                // Skipping windows that already have a matching message
                if (beans != null && beans.size() > 0) {
                    for (MessageBean bean : beans) {
                        windowId.remove(bean.getWindowId());
                    }
                }

                // Merged rows are ordered newest first. Timestamps 9 and 5 compare as -1, so 9
                // comes first; equal timestamps compare as 0.
                if (windowId.size() > 0) {

                    // Adding room message for which no search string found
                    beans.addAll(MessageHistoryManager.getInstance().getLatestMessages(windowId));

                    // Sorting messages by date, newest first
                    Collections.sort(beans, (messageBean1, messageBean2) -> Long.compare(messageBean2.getCreatedTs(), messageBean1.getCreatedTs()));

                }
            }
            emitter.onNext(beans);
            emitter.onComplete();
        });
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        private SwipeLayout swipeLayout;
        private LinearLayout rootLayout;
        private TextView firstNameView;
        private TextView lastNameView;
        private ImageView photoView;
        private TextView messageView;
        private TextView timeView;
        private Button moreButton;
        private Button callButton;
        private Button deleteButton;
        private ImageView broadcastIcon;
        private Button leaveButton;
        private ImageView statusIcon;

        MessageViewHolder(View itemView) {
            super(itemView);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.root);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            firstNameView = (TextView) itemView.findViewById(R.id.first_name);
            lastNameView = (TextView) itemView.findViewById(R.id.last_name);
            photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
            messageView = (TextView) itemView.findViewById(R.id.chatMessage);
            timeView = (TextView) itemView.findViewById(R.id.lastMsgTime);
            statusIcon = (ImageView) itemView.findViewById(R.id.conversation_status);
            moreButton = (Button) itemView.findViewById(R.id.swipeMore);
            callButton = (Button) itemView.findViewById(R.id.swipeCall);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            broadcastIcon = (ImageView) itemView.findViewById(R.id.broadcast_icon);
            leaveButton = (Button) itemView.findViewById(R.id.leaveRoom);

            // Branded colours are applied once when the holder is created because they do not
            // depend on the row.
            callButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.TertiaryBackground));
            moreButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SymbolicGray));
            deleteButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SymbolicRed));
            leaveButton.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SymbolicRed));

        }
    }

    class MessageFilter extends Filter {

        private ObservableSource<ArrayList<MessageBean>> fetchMessagesForFilter(List<String> windowId) throws Exception {
           return loadFilteredMessages(searchText, windowId);
        }

        private void setFilterResults(ArrayList<MessageBean> beans) throws Exception {
            filteredResults = beans;
        }

        @Override
        protected FilterResults performFiltering(CharSequence input) {

            // Runs on the Filter worker thread. It also sets the public searchText, which bind
            // code reads for highlighting and applyFilteredResults compares against.
            searchText = input.toString();

            FilterResults results = new FilterResults();
            // Reset so results of an earlier search are never published for this one. If the chain
            // fails, where the error is only logged, or does not assign a value, an empty list is
            // published.
            filteredResults = null;

            if (!TextUtils.isEmpty(searchText)) {

                if (IrisUtils.isScfEnabled()) {
                    ScfModuleManager.getInstance().search(searchText);
                }

                findMatchingTitles(searchText)
                        .flatMap(s -> fetchMessagesForFilter(s))
                        .subscribe(messageBeans -> setFilterResults(messageBeans),
                                throwable -> Logger.d("MessageHistoryAdapter", throwable.getMessage()));

            } else {
                // With no search text the full list itself is published, so displayedMessages and
                // allMessages become the same list again. The cast requires allMessages to be an
                // ArrayList.
                filteredResults = (ArrayList<MessageBean>) allMessages;
            }

            if (filteredResults == null) {
                filteredResults = new ArrayList<>();
            }

            results.values = filteredResults;
            results.count = filteredResults.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {

            // Runs on the main thread after performFiltering.
            displayedMessages = (ArrayList<MessageBean>) results.values;

            // The no-matches header is added only when a search found nothing while messages
            // exist. With an empty search the published list is allMessages itself, so this cannot
            // happen then.
            if (allMessages != null && allMessages.size() > 0 && displayedMessages != null && displayedMessages.size() <= 0) {
                displayedMessages.add(headerBean);
            }

            if (adapterListener != null) {
                adapterListener.onMessagesChanged(displayedMessages);
            }

            notifyDataSetChanged();
        }

        void refreshFilter() {
            // Without a search, appendMessages has already pointed displayedMessages at
            // allMessages, so only an active search needs re-running.
            if (!TextUtils.isEmpty(searchText)) {
                filter(searchText);
            }
        }

        void applyFilteredResults(String searchText, ArrayList<MessageBean> resultBeans) {

            // Late results for an older query are dropped by comparing with the current
            // searchText, and empty results change nothing. The header is removed first so it does
            // not stay above real matches.
            if (searchText.equals(MessageHistoryAdapter.this.searchText) && resultBeans.size() > 0) {
                displayedMessages.remove(headerBean);
                displayedMessages.addAll(resultBeans);

                if (adapterListener != null) {
                    adapterListener.onMessagesChanged(displayedMessages);
                }

                notifyDataSetChanged();
            }


        }
    }

    class NoMatchesViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        NoMatchesViewHolder(View itemView) {
            super(itemView);
            TextView headerTextView = (TextView) itemView.findViewById(R.id.directory_header);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        }
    }

    class SpinnerViewHolder extends RecyclerView.ViewHolder {

        SpinnerViewHolder(View itemView) {
            super(itemView);
        }
    }

    class MarkAllReadViewHolder extends RecyclerView.ViewHolder {

        private Button markAllReadButton;

        MarkAllReadViewHolder(View itemView) {
            super(itemView);
            markAllReadButton = (Button) itemView.findViewById(R.id.markAllReadButton);
            // The click listener is attached once per holder; binding only restyles the button.
            markAllReadButton.setOnClickListener(clickListener);

        }
    }

    private MessageBean addFooter() {
        // Created lazily and reused, so every call returns the same instance. msgId "-300" makes
        // getItemViewType report 5 for it.
        if (footerBean == null) {
            footerBean = new MessageBean();
            footerBean.setMessageViewType(4);
            footerBean.setMsgId("-300");
        }

        return footerBean;
    }

    /**
     * Never null, "" when no user id is known, so the equalsIgnoreCase comparisons against it
     * never throw.
     */
    private String getLocalUserId(){
        String localUser = HttpManager.getInstance().getUserJid();
        return TextUtils.isEmpty(localUser)? "" : localUser;
    }

    private String resolveDisplayName(String participant, MessageBean messageBean) {
        if (!TextUtils.isEmpty(participant)) {
            Contact2 contactMember = ContactsManager.getInstance().getCachedContact(participant);
            if(contactMember == null){
                contactMember = ContactsManager.getInstance().findContact(participant);
                ContactsManager.getInstance().cacheContact(contactMember, participant);
            }
            // Any stored value other than "fullname", in any case, selects short names. The
            // default is "fullname".
            boolean isShortNameEnabled = !PreferenceUtil.getString("shortName", "fullname").equalsIgnoreCase("fullname") ? true : false;
            if (contactMember != null){
                return IrisUtils.getDisplayName(contactMember, isShortNameEnabled);
            } else {
                // With no contact the id is treated as a MUC nickname. Guests are named from the
                // bean's guest first and last names.
                MUCParticipant mucParticipant = new MUCParticipant();
                mucParticipant.setNickname(participant);
                if(mucParticipant.isGuest()){
                    return IrisUtils.getGuestName(null, messageBean.getGuestFirst(), messageBean.getGuestLast(), participant, true);
                }
            }
            return participant;
        }
        // An empty participant gives "".
        return "";
    }
}
