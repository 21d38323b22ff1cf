/*
 * Binds the messages of one conversation into RecyclerView rows, reading each message from the
 * ConversationController singleton by position on demand. Messages of type 1 and 15 get bubble
 * rows, split into incoming and outgoing by comparing the sender's email with the user's, and
 * every other message gets a system row. Each bind compares a message with the one before it to
 * decide grouping (same sender, at most an hour apart), whether to show a day header, and whether
 * to show the new-message marker relative to anchorDate. Attachments appear as image previews or
 * as file rows whose DownloadTask state is kept in the controller, and tapping a file row starts a
 * download or opens the file. Long-pressing the body text opens a bottom sheet with copy and, for
 * the user's own messages, delete; a short tap toggles time display and rebinds every row.
 */
package app.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.conversation.ConversationController;
import app.conversation.DownloadTask;
import app.holders.DateHeaderViewHolder;
import app.holders.MessageViewHolder;
import app.holders.SystemMessageViewHolder;
import app.messages.ActionMenuAdapter.ActionItem;
import app.recyclerview.RecyclerItemClicks;
import app.sso.MessageTextFormatter;
import app.sso.TimeFormatter;
import app.spark.text.HtmlFormatter;

import com.belrito.android.common.customviews.CircularProgressBar;
import com.belrito.android.common.giphy.GiphyViewHelper;
import com.cisco.uc.Attachment;
import com.cisco.uc.Image;
import com.cisco.uc.Message;
import com.swisscom.businesstelephony.android.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recycler view adapter to show messages in
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Called with the new-message marker view the first time that marker is made visible; see
     * updateNewMessageMarker.
     */
    private View.OnClickListener itemClickListener;
    private String conversationId;
    /**
     * Reference time for the new-message marker. The first row sent after it whose previous row
     * was sent at or before it gets the marker. Null disables the marker and makes
     * findAnchorPosition return -1.
     */
    private Date anchorDate;
    /**
     * When true, rows that start a group show their time. A short tap flips it through
     * toggleDetails.
     */
    private boolean showDetails = false;

    public MessageAdapter(@NonNull Context context, @NonNull String conversationId,
                          View.OnClickListener itemClickListener, Date anchorDate, String userKey) {
        this.context = context;
        this.conversationId = conversationId;

        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.itemClickListener = itemClickListener;
        this.anchorDate = anchorDate;
        this.userKey = userKey;
        // Item ids are assigned per message id (see getItemId), so an id stays with its message
        // when rows are inserted or removed above it.
        this.setHasStableIds(true);
    }

    /**
     * Passed to HtmlFormatter.formatHighlighted with every message body.
     */
    private final String userKey;
    /**
     * Maps a message id to the stable item id handed out by getItemId. Nothing in this class
     * removes entries, so a message keeps its id for the adapter's lifetime.
     */
    private final Map<String, Long> itemIds = new HashMap<>();
    /**
     * Set the first time the marker is shown, so itemClickListener fires at most once for each
     * adapter instance.
     */
    private boolean anchorShown = false;
    /**
     * The bottom sheet currently or most recently shown by showActionMenu. It stays null until the
     * first long press.
     */
    private BottomSheetDialog actionSheet;

    /**
     * Find the position of a specific message
     * @return the position of the message in adapter.
     */
    public int findPositionById(String messageId){
        // A linear scan over the controller's messages that returns the first index whose id
        // equals messageId, or -1 when none does.
        int count = getItemCount();
        for(int i = 0; i < count; i++){
            Message msg = getMessage(i);
            if (msg.getMessageId().equals(messageId)){
                return i;
            }
        }
        return -1;
    }

    public void refresh(){
        // The rows hold no copy of the messages. After the controller's list changes, this full
        // rebind brings the view up to date.
        notifyDataSetChanged();
    }

    /**
     * Get the list size
     * @return number of messages
     */
    @Override
    public int getItemCount() {
        // Read from the controller on every call. The adapter keeps no list of its own, so counts
        // and positions are only as current as the controller's data.
        return ConversationController.getInstance().getMessageCount(conversationId);
    }

    /**
     * @return the view type of the view in the given index
     */
    @Override
    public int getItemViewType(int position) {
        Message msg = null;
        // A position past the end leaves msg null, which yields the system-row type 4096.
        if (getItemCount() > position){
            msg = getMessage(position);
        }
        int viewType = 4096;

        if (msg != null){
            // Only types 1 and 15 get a bubble row, with type 8192 plus 2 for the user's own
            // message and plus 1 otherwise. For example, an own message gives 8194. Every other
            // type stays 4096.
            if (msg.getType() == 1 || msg.getType() == 15) {
                viewType = 8192;
                // This email comparison is the same own-message test used in bindMessageContent
                // and showActionMenu.
                boolean fromMe = msg.getContact().getEmail().equals(ConversationController.getInstance().getUserEmail());
                if (fromMe){
                    viewType = viewType | 2;
                } else {
                    viewType = viewType | 1;
                }
            }
        }

        return viewType;
    }

    public Message getMessage(int position){
        // Each call asks the controller by index, so the same position can give a different
        // message after the controller's list changes.
        return ConversationController.getInstance().getMessageAt(conversationId, position);
    }

    /**
     * Find position object with date of messageAnchor
     * @return position of message with date of messageAnchor; -1 else
     */
    public int findAnchorPosition() {
        int anchorPosition = -1;
        if(anchorDate != null) {
            int numMsgs = getItemCount();

            for (int i = 0; i < numMsgs; i++) {
                Message msg = getMessage(i);
                // Needs an exact millisecond match with anchorDate. The result is the row after
                // the match, unless the match is the last row. For example, with 10 messages a
                // match at 3 gives 4, and a match at 9 gives 9.
                if (msg.getSentTime().getTime() == anchorDate.getTime()) {
                    anchorPosition = (i == numMsgs - 1) ? i : i + 1;
                    break;
                }
            }
        }
        return anchorPosition;
    }

    public boolean isAnchorShown() {
        return anchorShown;
    }

    /**
     * Returns the view holder instance for a given view type
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // The low bit 1 selects the incoming layout. Type 8193 gives side 1 and
        // item_message_incoming, and 8194 gives side 2 and item_message_outgoing. Any type without
        // the 8192 bit, including 4096, gets a system row.
        if ((viewType & 8192) == 8192){
            int side, view;
            if ((viewType & 1) == 1)
            {
                side = 1;
                view = R.layout.item_message_incoming;
            } else {
                side = 2;
                view = R.layout.item_message_outgoing;
            }
            View convertView = inflater.inflate(view, parent, false);
            MessageViewHolder holder = new MessageViewHolder(convertView, side);
            return holder;

        } else {
            View convertView = inflater.inflate(R.layout.item_system_message, parent, false);
            return new SystemMessageViewHolder(convertView);
        }
    }

    /**
     * Sets up the values for viewholder
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = viewHolder.getItemViewType();
        Message msg = getMessage(position);
        Message previous = null;
        // The first row has no predecessor, so it always starts a group and always shows a date
        // header.
        if (position != 0) {
            previous = getMessage(position - 1);
        }

        if ((viewType & 8192) == 8192){
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            boolean isOutgoing = holder.getSide() == 2;

            // Side 2 is outgoing. Its incoming avatar is hidden and its bubble is pinned to the
            // parent's right edge.
            if (isOutgoing && holder.getIncomingAvatar() != null){
                holder.getIncomingAvatar().setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        holder.getBubble().getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            }

            // groupPosition drives the status icon, the spacing and, through bindReadReceipt, the
            // time and name visibility. bindReadReceipt runs last and sets the sender name
            // visibility again, so its setting is the one that holds.
            int groupPosition = bindMessageBubble(msg, previous, holder, isOutgoing);
            bindStatusIcon(msg, holder, isOutgoing, groupPosition);
            bindMessageContent(msg, holder, isOutgoing);
            loadAvatar(msg, holder.getAvatar());
            bindReadReceipt(holder, groupPosition == 1);

            // One method reference is shared by the row, the bubble and the body, so a short tap
            // on any of them toggles details.
            View.OnClickListener l = this::onMessageClick;
            holder.getRow().setOnClickListener(l);
            holder.getBubble().setOnClickListener(l);

            holder.getBodyText().setOnClickListener(l);
            // LinkMovementMethod makes links inside the formatted body tappable, alongside the row
            // click listener.
            holder.getBodyText().setMovementMethod(LinkMovementMethod.getInstance());

            // The lambda captures the position at bind time, and onMessageLongClick looks up the
            // message by that index when the text is pressed.
            holder.getBodyText().setOnLongClickListener(v -> onMessageLongClick(position, v));

        } else if ((viewType & 4096) == 4096){
            SystemMessageViewHolder holder = (SystemMessageViewHolder) viewHolder;
            holder.getTextView().setText(MessageTextFormatter.getMessageDescription(msg, context));
        }

        // Both holder kinds are cast to DateHeaderViewHolder here. MessageViewHolder and
        // SystemMessageViewHolder must therefore both extend it, or this line throws
        // ClassCastException.
        DateHeaderViewHolder dateHolder = (DateHeaderViewHolder) viewHolder;
        bindDateHeader(dateHolder, msg, previous);
        // The first row passes null as the previous time, so it gets the marker whenever it was
        // sent after anchorDate.
        if (previous != null)
            updateNewMessageMarker(dateHolder, msg.getSentTime(), previous.getSentTime());
        else
            updateNewMessageMarker(dateHolder, msg.getSentTime(), null);
    }

    @Override
    public long getItemId(int position) {
        // Each message id gets its own number the first time it is seen, and keeps it.
        String key = getMessage(position).getMessageId();
        // For example, asking for message ids a, b, a in that order gives 0, 1, 0. Ids follow the
        // order in which rows are first requested, not their positions.
        Long id = itemIds.get(key);
        if (id == null) {
            id = (long) itemIds.size();
            itemIds.put(key, id);
        }
        return id;
    }

    private int bindMessageBubble(Message msg, Message previous, MessageViewHolder holder, boolean isOutgoing) {
        // A group start (1) gets the "first" bubble drawable and the larger message_group_spacing
        // above it. A continued row (2) gets the plain drawable and message_spacing.
        int groupPosition = computeGroupPosition(msg, previous);

        int msgBubbleSide;
        if (isOutgoing){
            if (groupPosition == 1) {
                msgBubbleSide = R.drawable.bubble_outgoing_first;
            } else {
                msgBubbleSide = R.drawable.bubble_outgoing;
            }
        }
        else {
            if (groupPosition == 1) {
                msgBubbleSide = R.drawable.bubble_incoming_first;
            } else {
                msgBubbleSide = R.drawable.bubble_incoming;
            }
        }
        holder.getBubble().setBackgroundResource(msgBubbleSide);
        ConversationController.getInstance().getSettings().applyBubbleColor(context, holder.getBubble(), isOutgoing);

        // The spacer is made visible and resized on every bind, because a holder is recycled
        // between group starts and continued rows.
        holder.getSpacer().setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = holder.getSpacer().getLayoutParams();
        int px = (int) context.getResources().getDimension(groupPosition == 1 ? R.dimen.message_group_spacing : R.dimen.message_spacing);

        layoutParams.height = px;
        holder.getSpacer().setLayoutParams(layoutParams);
        return groupPosition;
    }

    private void loadAvatar(Message msg, ImageView avatarView) {
        ConversationController.getInstance().loadAvatarInto(avatarView,
                msg.getContact().getDisplayName(),
                msg.getContact().getContactId(),
                msg.getConversationId());
    }

    private void updateNewMessageMarker(DateHeaderViewHolder holder, Date currentDate, Date previousDate) {
        // True only for the first message after the anchor: this message is later than anchorDate,
        // and the previous one is at or before it or missing. For example, with an anchor of
        // 10:00, a previous row at 09:58 and this row at 10:05, the marker shows. The next row at
        // 10:07 gets no marker, because its previous row is also after the anchor.
        boolean msgIsInTimeRange = anchorDate != null && (currentDate.getTime() > anchorDate.getTime()) &&
                ((previousDate == null) || (previousDate.getTime() <= anchorDate.getTime()));
        if (msgIsInTimeRange) {
            holder.getNewMessageMarker().setVisibility(View.VISIBLE);
            if(!anchorShown){
                // anchorShown is set before the callback, so the listener receives the marker only
                // once, even when the row is rebound later.
                anchorShown = true;
                this.itemClickListener.onClick(holder.getNewMessageMarker());
            }

        } else {
            holder.getNewMessageMarker().setVisibility(View.GONE);
        }
    }

    private void bindMessageContent(Message msg, MessageViewHolder messageHolder, boolean isOutgoing) {
        // Starts from the message description. A message with attachments but no text falls back
        // to a generic label below.
        String textToDisplay = MessageTextFormatter.getMessageDescription(msg, context);

        LinearLayout attachmentsContainer = messageHolder.getAttachmentContainer();
        attachmentsContainer.removeAllViews(); // reset the container in case this event is "replayed"

        if (msg.getAttachments() != null && msg.getAttachments().size() > 0) {
            // The label is skipped when the first attachment is type 5, which may appear as an
            // image preview instead. One attachment gives single_attachment, and more give
            // multiple_attachments.
            if (TextUtils.isEmpty(textToDisplay) && (msg.getAttachments().get(0).getType() != 5)) {
                if (msg.getAttachments().size() == 1)
                    textToDisplay = context.getString(R.string.single_attachment);
                else
                    textToDisplay = context.getString(R.string.multiple_attachments);
            }
            attachmentsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < msg.getAttachments().size(); i++) {
                // A type 5 attachment becomes an image preview only while getGiphyManager()
                // returns non-null. Otherwise it gets a file row with download state, like every
                // other type.
                if ((ConversationController.getInstance().getGiphyManager() != null) && (msg.getAttachments().get(i).getType() == 5)){
                    ViewGroup root = createImageContainer();
                    attachmentsContainer.addView(root);
                    loadImagePreview(root, msg, i);
                    root.setClickable(false);
                } else {
                    attachmentsContainer.addView(createAttachmentView(msg, i));
                }

            }
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }

        messageHolder.getBodyText().setText(HtmlFormatter.formatHighlighted(messageHolder.getBodyText().getContext(), textToDisplay, true, userKey));

        // A message from someone else shows a resolved name: the controller's lookup first, then
        // the contact's display name when the lookup is empty.
        if (!ConversationController.getInstance().getUserEmail().equals(msg.getContact().getEmail())){
            String name = ConversationController.getInstance().lookupName(msg.getContact().getContactId(), msg.getContact().getEmail());
            if (TextUtils.isEmpty(name)){
                name = msg.getContact().getDisplayName();
            }
            messageHolder.getSenderName().setTextColor(ConversationController.getInstance().getSettings().getTextColor(context));
            if (msg.getContact().getIsExternal()) {
                // For an external sender, the email from the '@' onward is appended in
                // parentheses. The span colours just that suffix, from name.length() to the end,
                // with the secondary text colour.
                String marker = name + " (" + msg.getContact().getEmail().substring(msg.getContact().getEmail().indexOf("@")) + ")";
                Spannable externalMarker = new SpannableString(marker);
                externalMarker.setSpan(new ForegroundColorSpan(ConversationController.getInstance().getSettings().getSecondaryTextColor(context)),
                        name.length(), marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageHolder.getSenderName().setText(externalMarker);
            } else {
                messageHolder.getSenderName().setText(name);
            }
        } else {
            // The user's own messages show the sender_me string in the own-name colour instead of
            // a looked-up name.
            messageHolder.getSenderName().setText(R.string.sender_me);
            messageHolder.getSenderName().setTextColor(ConversationController.getInstance().getSettings().getOwnNameColor(context));
        }

        messageHolder.getTimeText().setText(TimeFormatter.formatTime(msg.getSentTime()));
    }

    private void bindStatusIcon(Message msg, MessageViewHolder holder, boolean isOutgoing, int groupPosition) {
        // Group starts decide the avatar: hidden for outgoing rows, shown for incoming rows.
        // Incoming rows also show the sender name unless the conversation is one-to-one.
        if (groupPosition == 1) {
            if (isOutgoing) {
                holder.getAvatar().setVisibility(View.GONE);

            } else {
                holder.getAvatar().setVisibility(View.VISIBLE);

                if (!ConversationController.getInstance().getConversation(msg.getConversationId()).getConversation().getOneToOne()) {
                    holder.getSenderName().setVisibility(View.VISIBLE);
                }
            }

        } else {
            // Continued incoming rows use INVISIBLE, which keeps the avatar's layout space;
            // outgoing rows drop it with GONE.
            holder.getAvatar().setVisibility(isOutgoing ? View.GONE : View.INVISIBLE);
        }
    }

    private View createAttachmentView(Message messageItem, int index) {
        // A fresh file row is built on every bind. bindMessageContent clears the container first,
        // so rows do not pile up.
        View v = inflater.inflate(R.layout.item_attachment, null);

        ImageView imagePreviewView = v.findViewById(R.id.image_preview);
        imagePreviewView.setVisibility(View.GONE);

        View downloadActionView = v.findViewById(R.id.download_action);
        downloadActionView.setVisibility(View.VISIBLE);

        Attachment attachment = messageItem.getAttachments().get(index);
        String fileName = sanitizeFileName(attachment.getDisplayName());
        ((TextView) v.findViewById(R.id.file_size)).setText(formatFileSize(attachment.getFileSize()));
        // prepareAttachmentState also registers the task with the controller, so the state shown
        // here is the one openAttachment reads on a tap.
        DownloadTask downloadTask = prepareAttachmentState(messageItem, index, fileName);

        // download states: 0 not downloaded, 1 in progress, 3 complete, 4 retry
        switch (downloadTask.getState()){
            case 0:
                v.findViewById(R.id.download_icon).setVisibility(View.VISIBLE);
                v.findViewById(R.id.retry_icon).setVisibility(View.GONE);
                v.findViewById(R.id.progress_bar).setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.file_name)).setText(context.getString(R.string.attachment_download, fileName));
                break;
            case 1:
                // Only the in-progress state shows the progress bar, filled with the progress
                // value current at bind time.
                v.findViewById(R.id.download_icon).setVisibility(View.GONE);
                v.findViewById(R.id.retry_icon).setVisibility(View.GONE);
                ((CircularProgressBar) v.findViewById(R.id.progress_bar)).setProgress(downloadTask.getProgress());
                v.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                ((TextView) v.findViewById(R.id.file_name)).setText(context.getString(R.string.attachment_downloading, fileName));
                break;
            case 3:
                v.findViewById(R.id.download_icon).setVisibility(View.GONE);
                v.findViewById(R.id.retry_icon).setVisibility(View.GONE);
                v.findViewById(R.id.progress_bar).setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.file_name)).setText(context.getString(R.string.attachment_open, fileName));
                break;
            // The retry state shows both the download and retry icons and keeps the download
            // label.
            case 4:
                v.findViewById(R.id.download_icon).setVisibility(View.VISIBLE);
                v.findViewById(R.id.retry_icon).setVisibility(View.VISIBLE);
                v.findViewById(R.id.progress_bar).setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.file_name)).setText(context.getString(R.string.attachment_download, fileName));
                break;
        }
        // Every state shares one click handler. openAttachment picks the action from the task
        // state at tap time.
        v.setOnClickListener(vx -> onAttachmentClick(messageItem, index, vx));
        return v;
    }

    private ViewGroup createImageContainer() {
        // item_image_attachment is inflated straight into a new RelativeLayout, which becomes the
        // single root handed to the preview helper.
        ViewGroup root = new RelativeLayout(context);
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        vi.inflate(R.layout.item_image_attachment, root, true);
        return root;
    }

    /**
     * Grabs the attachment based on index, fits its size to the aspect ratio of the cached
     * image if there is one and shows it in the given root view.
     *
     * @param root root view the image is embedded in.
     * @param messageItem Message object for loading data from
     * @param attachmentIndex index of attachment in list
     */
    private void loadImagePreview(final ViewGroup root, Message messageItem, int attachmentIndex) {
        // Starts from the maximum preview box in pixels. Without a cached image, this full box is
        // passed on unchanged.
        int width = context.getResources().getDimensionPixelSize(R.dimen.image_preview_max_width),
                height = context.getResources().getDimensionPixelSize(R.dimen.image_preview_max_height);
        float density = context.getResources().getDisplayMetrics().density;
        Attachment attachment = messageItem.getAttachments().get(attachmentIndex);

        // A file under 2,000,000 bytes is flagged to be shown animated; a larger one is not.
        final boolean willBeAnimated = (attachment.getFileSize() < 2 * 1000 * 1000);

        Image image = ConversationController.getInstance().getImage(conversationId,
                messageItem.getMessageId(), attachmentIndex);
        if (image != null && image.getImage() != null) {
            Bitmap bitmap = image.getImage();
            // The bitmap size is scaled by screen density and capped at the box, then one side is
            // shrunk to keep the bitmap's aspect ratio. For example, with a 200x150 box, density 2
            // and a 300x100 bitmap, capping gives 200x150. The ratio 3 exceeds 1.33, so height
            // becomes 200/3 = 66.
            width = Math.min(Math.round(bitmap.getWidth() * density), width);
            height = Math.min(Math.round(bitmap.getHeight() * density), height);
            float ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
            float mapRatio = (float)width / (float)height;
            if (ratio > mapRatio) {
                height = (int) ((float) width / ratio);
            } else {
                width = (int) ((float) height * ratio);
            }
        }

        final Uri displayUri = Uri.parse(attachment.getFileUrl());
        GiphyViewHelper.showGif(root, context, displayUri, width, height, willBeAnimated);
    }

    /**
     * @param firstMessage first message to compare times
     * @param secondMessage second message to compare times
     * @return {@code true} if there is large gap in the message times, {@code false} otherwise
     */
    private boolean isTimeGapLarge(@NonNull Message firstMessage, @NonNull Message secondMessage) {
        // The gap is absolute, so argument order does not matter. A gap of exactly one hour
        // (3,600,000 ms) still counts as small.
        return Math.abs(firstMessage.getSentTime().getTime() - secondMessage.getSentTime().getTime()) > (60 * 60 * 1000L);
    }

    /**
     * @param msg  current message
     * @param prev previous message
     * @return computed group position int.
     * 1 -Top message in the grouping
     * 2 -Continues the grouping of the previous message
     */
    private int computeGroupPosition(@NonNull Message msg, @Nullable Message prev) {
        // group pos can be: 2 => (middle or end) , 1 => start
        return prev != null
                && !isTimeGapLarge(prev, msg)
                && !isDifferentSender(prev, msg) ? 2 : 1;
    }

    private String formatFileSize(long fileSize) {
        // Integer division truncates, and each unit starts just above its threshold. For example,
        // 1024 gives file_size_bytes with 1024, 2048 gives file_size_kb with 2, and 1,572,864
        // gives file_size_mb with 1.
        if (fileSize > 1 * 1024 * 1024L)
            return context.getString(R.string.file_size_mb, "" + (fileSize / (1024 * 1024L)));
        else if (fileSize > 1024L)
            return context.getString(R.string.file_size_kb, "" + (fileSize / 1024L));
        return context.getString(R.string.file_size_bytes, "" + fileSize);
    }

    /**
     *
     * Decides if we should kick off the download or open a downloaded file based on
     * {@link DownloadTask#getState()}.
     * @param messageItem Message object for loading data from.
     * @param attachmentIndex              index of attachment in list.
     */
    private void openAttachment(Message messageItem, int attachmentIndex) {
        DownloadTask downloadTask = ConversationController.getInstance().getDownload(
                conversationId, messageItem.getMessageId(), attachmentIndex);

        // Without a registered task, a tap does nothing. createAttachmentView registers a task for
        // each file row through prepareAttachmentState.
        if (downloadTask == null)
            return;

        switch (downloadTask.getState()){
            case 0:
            case 4:
                File directory = new File(ConversationController.getInstance().getDownloadsDir());
                // States 0 and 4 both start a download. The directory is created on demand, and a
                // toast is shown instead when it neither exists nor can be made.
                if (!directory.exists() && !directory.mkdirs()) {
                    Toast.makeText(context, context.getString(R.string.download_directory_error), Toast.LENGTH_LONG).show();
                } else {
                    ConversationController.getInstance().startDownload(conversationId,
                            messageItem.getMessageId(), attachmentIndex, directory.getAbsolutePath() + File.separator);
                }
                break;
            case 1:
                // A tap during a download only reports the current percentage.
                Toast.makeText(context, context.getString(R.string.download_progress, "" + downloadTask.getProgress() + "%"), Toast.LENGTH_LONG).show();
                break;
            case 3:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                File file = new File(downloadTask.getFilePath());
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // The extension is the text after the last '.'. A name without a dot makes
                // lastIndexOf return -1, so index 0 is used and the whole name serves as the
                // extension.
                String ext=file.getName().substring(file.getName().lastIndexOf(".")+1);
                String type = mime.getMimeTypeFromExtension(ext);
                // FileProvider uses the controller's session id as its authority. The
                // read-permission flag lets the chosen app open the content URI.
                intent.setDataAndType(FileProvider.getUriForFile(context, ConversationController.getInstance().getSessionId(), file), type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_with)));
                break;
        }
    }

    /**
     * @param attachment index of the attachment in the message
     * @param attachmentName file name of the attachment
     * @return download task that is ready to be posted
     */
    private DownloadTask prepareAttachmentState(Message msg, int attachment, String attachmentName){
        DownloadTask task = ConversationController.getInstance().getDownload(
                conversationId, msg.getMessageId(), attachment);
        if (task == null){
            task = new DownloadTask();
        }

        // Only states 0 and 3 are checked against the disk; states 1 and 4 are kept as they are. A
        // file found at downloadsDir/name moves the task to 3 with that path, and a missing file
        // sets 0. So a completed download whose file was deleted shows the download label again.
        if ((task.getState() == 0)
                || (task.getState() == 3)) {

            String filePath = ConversationController.getInstance().getDownloadsDir() + File.separator + attachmentName;
            File attachmentFile = new File(filePath);
            if (attachmentFile.exists()) {
                task.setFilePath(filePath);
                task.setState(3);
            } else {
                task.setState(0);
            }
        }
        // The task is registered on every call, new or existing, so later lookups by conversation,
        // message and index find it.
        ConversationController.getInstance().registerDownload(conversationId, msg.getMessageId(), attachment, task);
        return task;
    }

    /**
     * Replaces invalid characters in fileName
     * @param fileName file name to format.
     * @return file name that will be usable.
     */
    private String sanitizeFileName(String fileName) {
        // Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket and
        // pipe becomes an underscore. For example, a/b:c.txt becomes a_b_c.txt.
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private boolean isDifferentSender(@NonNull Message msg1, @NonNull Message msg2) {
        // A message of any type other than 1 or 15 counts as a different sender, so system rows
        // always break a group, even from the same contact.
        boolean areDiffNumbers = !msg1.getContact().getContactId().equals(msg2.getContact().getContactId());
        boolean doesMsg1NotSend = msg1.getType() != 1 &&
                msg1.getType() != 15;
        boolean doesMsg2NotSend = msg2.getType() != 1 &&
                msg2.getType() != 15;
        return areDiffNumbers || doesMsg1NotSend || doesMsg2NotSend;
    }

    private boolean isSameDay(Date date1, Date date2) {
        boolean sameDay = false;

        // Calendar.getInstance uses the device's default time zone, so day boundaries follow local
        // time. For example, 23:59 and 00:01 the next day differ in day of year, so the second row
        // gets a header.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);

        if((cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) &&
                (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))) {
            sameDay = true;
        }
        return sameDay;
    }

    private void bindDateHeader(final DateHeaderViewHolder dateHolder, Message msg, Message previous) {
        Date currentDate = msg.getSentTime();
        Date previousDate = previous != null ? previous.getSentTime() : null;
        // A header appears above the first row and above any row whose local day differs from the
        // previous row's.
        boolean displayHeader = previousDate == null || !isSameDay(currentDate, previousDate);
        if (displayHeader) {
            dateHolder.getDateHeader().setVisibility(View.VISIBLE);
            String formattedDate =  TimeFormatter.formatDateLabel(context, currentDate.getTime());
            dateHolder.getDateText().setText(formattedDate);
        } else {
            dateHolder.getDateHeader().setVisibility(View.GONE);
        }
    }

    private void onAttachmentClick(Message msg, int i, View viewById) {
        // fire off the click to download or open the file
        openAttachment(msg, i);
    }

    private void showActionMenu(Message msg){
        // If a sheet is already showing, this call only closes it and returns.
        if (dismissActionMenu()) return;
        boolean sentByMe = msg.getContact().getEmail().equals(ConversationController.getInstance().getUserEmail());

        ActionMenuAdapter adapter = new ActionMenuAdapter(buildActionItems(sentByMe));

        View contentView = inflater.inflate(R.layout.bottom_sheet_actions, null);
        RecyclerView recyclerView = contentView.findViewById(R.id.action_list);
        recyclerView.setBackgroundColor(ConversationController.getInstance().getSettings().getBackgroundColor(contentView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Taps are caught through RecyclerItemClicks rather than ActionMenuAdapter's own listener,
        // and onActionSelected maps the position back to an ActionItem.
        RecyclerItemClicks.from(recyclerView).setOnItemClickListener((v, position, view) ->
                onActionSelected(adapter, msg, v, position, view));

        actionSheet = new BottomSheetDialog(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) ;
        layoutParams.gravity = Gravity.CENTER;
        actionSheet.setContentView(contentView, layoutParams);
        // Once shown, the sheet is switched to the expanded state.
        actionSheet.setOnShowListener((d) -> {
            BottomSheetDialog dialog = (BottomSheetDialog) d;
            FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null){
                BottomSheetBehavior<FrameLayout> bottomBehavior = BottomSheetBehavior.from(sheet);
                bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });
        actionSheet.show();
    }

    private boolean dismissActionMenu(){
        // Returns true only when it actually closed a showing sheet, which lets showActionMenu act
        // as a toggle.
        if (actionSheet != null && actionSheet.isShowing()){
            actionSheet.dismiss();
            return true;
        }
        return false;
    }

    /**
     * This method is called whenever the user short-clicks a message in the
     * list. It toggles the display of the message time.
     *
     * @param v the holder view for the message that was pressed. Not used
     */
    private void onMessageClick(View v) {
        toggleDetails();
    }

    /**
     * This method is called whenever the user long-clicks a message in the list
     *
     * @param position position of the item in the recycler view
     * @param v the holder view for the message that was pressed. Not used
     */
    private boolean onMessageLongClick(int position, View v) {
        Message msg = getMessage(position);
        showActionMenu(msg);
        return true;
    }

    private List<ActionItem> buildActionItems(boolean sentByMe){
        List<ActionItem> items = new ArrayList<>();
        // Copy (id 3) is always offered. Delete (id 4) is offered only when the sender's email
        // equals the user's.
        items.add(new ActionItem(3, context.getString(R.string.action_copy)));
        if (sentByMe){
            items.add(new ActionItem(4, context.getString(R.string.action_delete)));
        }
        return items;
    }

    private void onActionSelected(ActionMenuAdapter adapter, Message msg, RecyclerView v, int position, View view){
        // The sheet is closed before the action runs, whichever action is chosen.
        dismissActionMenu();
        ActionItem action = adapter.getItem(position);
        switch (action.getId()){
            case 3:
                String text = msg.getMessageText();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The listener is added before setPrimaryClip and removes itself on the first clip
                // change, so the toast shows once for each copy.
                clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        clipboard.removePrimaryClipChangedListener(this);
                        showCopiedToast();
                    }
                });
                ClipData clipData = new ClipData("ClipBoardData", new String[] { "text/plain" }, new ClipData.Item(text));
                clipboard.setPrimaryClip(clipData);

                break;
            case 2:
                ConversationController.getInstance().setMessageDraft(conversationId, msg.getMessageId());
                break;

            case 4:
                // Delete passes the message id to the controller's clearConversationHistory.
                ConversationController.getInstance().clearConversationHistory(msg.getMessageId());
        }
    }

    private void showCopiedToast() {
        Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    private void toggleDetails() {
        // A full rebind is needed because every bubble row reads showDetails in bindReadReceipt.
        showDetails = !showDetails;
        notifyDataSetChanged();
    }

    private void bindReadReceipt(MessageViewHolder messageHolder, boolean isOutgoing) {
        // onBindViewHolder passes groupPosition == 1 here. So only rows that start a group show
        // the sender name and, with showDetails on, the time; continued rows hide both.
        if (isOutgoing) {
            // the first message of a group always shows the sender name
            messageHolder.getSenderName().setVisibility(View.VISIBLE);
            // the time is only shown while details are toggled on
            if (showDetails) {
                messageHolder.getTimeText().setVisibility(View.VISIBLE);
            } else {
                messageHolder.getTimeText().setVisibility(View.GONE);
            }
        } else {
            messageHolder.getTimeText().setVisibility(View.GONE);
            messageHolder.getSenderName().setVisibility(View.GONE);
        }
    }

}
