/*
 * Keeps one conversation on screen, keyed by the window id of a MessageBean. The view model's
 * thread for that id is observed with the view's lifecycle and copied into a list shared with the
 * adapter. Sending, resending, deleting and read receipts go through the message history manager
 * and the HTTP manager, and each is followed by refresh. While the fragment is resumed, a content
 * observer on the database also calls refresh and asks a MessageDetailsFragment parent to reload
 * its message. A ConversationHost parent supplies the toolbar that carries the profile entry, and
 * its current page.
 */
package org.belrito.iris.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.swisscom.businesstelephony.android.R;

import app.actions.MessageHistoryManager;
import app.chat.model.ChatItem;
import app.chat.viewmodel.MessageListViewModel;
import app.conversation.ConversationHost;
import app.http.HttpManager;
import app.messages.ActionMenuAdapter;
import app.recyclerview.RecyclerItemClicks;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.ChatMessageAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.RecyclerHelper;

/**
 * The conversation page of a messaging-server chat (argument "message", a MessageBean of the
 * conversation): its messages and room events in time order (MessageListViewModel, shown by
 * ChatMessageAdapter: pending, sent and failed balloons) and a field to send a new one. Received
 * messages shown here are reported read. A tap on a failed message's error mark sends it again,
 * a tap on a balloon shows or hides the times, a long press offers copy and delete. It follows the database while it is shown.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * The conversation's reference message. Its window id keys the thread, and its type, sender
     * flag and addresses shape outgoing messages. While it is null, nothing is observed or sent.
     */
    private MessageBean message;
    private PresenceBean presence;
    private RecyclerView list;
    private ChatMessageAdapter adapter;
    /**
     * Shared with the adapter, which was given this same list; showItems refills it in place so
     * the adapter sees the new contents.
     */
    private final List<ChatItem> items = new ArrayList<>();
    private EditText input;
    private MessageListViewModel viewModel;
    private BottomSheetDialog actionSheet;
    /**
     * Runs on the main looper so onChange can touch the fragment and its views. It is registered
     * only between onResume and onPause.
     */
    private final ContentObserver messagesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            refresh();
            // A peer named by a directory lookup titles the open chat, as it does the list's row.
            if (getParentFragment() instanceof MessageDetailsFragment) {
                ((MessageDetailsFragment) getParentFragment()).reloadMessage();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = (MessageBean) getArguments().getSerializable("message");
        }
        // Scoped to this fragment, so the view model outlives a view that is rebuilt.
        viewModel = new ViewModelProvider(this).get(MessageListViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        list = root.findViewById(R.id.chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        // Fills from the bottom, so a short conversation sits next to the input field and the
        // newest messages come last.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        // The fragment is passed as the click listener, so onClick receives the adapter's taps on
        // error marks, balloons and times.
        adapter = new ChatMessageAdapter(inflater.getContext(), items, null, this);
        list.setAdapter(adapter);
        RecyclerHelper.addTo(list).setOnItemLongClickListener((parent, position, row) -> showActionMenu(position));
        input = root.findViewById(R.id.chat_input);
        root.findViewById(R.id.chat_send).setOnClickListener(v -> sendTypedMessage());
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (message != null) {
            // Observed with the view's lifecycle owner, so updates stop when the view is destroyed
            // and each new view adds its own observer.
            viewModel.getThreadMessages(message.getWindowId()).observe(getViewLifecycleOwner(), this::showItems);
        }
        // A one-to-one chat offers its peer's profile on the host's toolbar; the host opens it.
        Menu menu = getParentFragment() instanceof ConversationHost && ((ConversationHost) getParentFragment()).getToolbar() != null
                ? ((ConversationHost) getParentFragment()).getToolbar().getMenu() : null;
        // Only one-to-one chats get the entry, and only if the menu lacks it, so a rebuilt view
        // does not add it twice. The contact id is passed for both id arguments.
        if (menu != null && message != null && "chat".equalsIgnoreCase(message.getType()) && menu.findItem(R.id.action_viewprofile) == null) {
            menu.add(Menu.NONE, R.id.action_viewprofile, Menu.NONE, R.string.profile).setOnMenuItemClickListener(item -> {
                ((ConversationHost) getParentFragment()).onContactAction(item.getItemId(), message.getContactId(), message.getContactId());
                return true;
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host's toolbar may be the screen's own: the entry leaves with the chat.
        if (getParentFragment() instanceof ConversationHost && ((ConversationHost) getParentFragment()).getToolbar() != null) {
            ((ConversationHost) getParentFragment()).getToolbar().getMenu().removeItem(R.id.action_viewprofile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DatabaseManager db = getDatabase();
        if (db != null) {
            // Registered here and removed in onPause, so database changes are followed only while
            // the page is in front; refresh also runs on each resume.
            db.registerObserver(messagesObserver);
        }
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        DatabaseManager db = getDatabase();
        if (db != null) {
            db.unregisterObserver(messagesObserver);
        }
    }

    private DatabaseManager getDatabase() {
        // Null once the fragment is detached; otherwise the database manager of the application,
        // which must be an IrisApp.
        return getActivity() == null ? null : ((IrisApp) getActivity().getApplication()).getDatabaseManager();
    }

    private void showItems(List<ChatItem> thread) {
        items.clear();
        if (thread != null) {
            items.addAll(thread);
        }
        // Redraws the whole list; with no items there is nothing to scroll to.
        adapter.notifyDataSetChanged();
        if (!items.isEmpty()) {
            list.scrollToPosition(items.size() - 1);
        }
        sendReadReceipts();
    }

    /** Reports the received messages not yet read as read, to the server and in the database. */
    private void sendReadReceipts() {
        List<MessageListRequest.MessageId> ids = new ArrayList<>();
        for (ChatItem item : items) {
            // Skips room events and any other items that are not MessageBeans; only unread message
            // beans are collected.
            if (item instanceof MessageBean && ((MessageBean) item).isMsgUnread()) {
                ids.add(new MessageListRequest.MessageId(((MessageBean) item).getMsgId()));
            }
        }
        // With nothing unread, no request is made. Otherwise the server is told the ids, the whole
        // window is marked read in the history, and refresh runs.
        if (!ids.isEmpty()) {
            MessageListRequest request = new MessageListRequest();
            request.setFrom(message.getWindowId());
            request.setMessages(ids);
            HttpManager.getInstance().markMessagesRead(request);
            MessageHistoryManager.getInstance().setReadState(message.getWindowId(), MessageHistoryManager.READ_STATE_READ);
            refresh();
        }
    }

    private void sendTypedMessage() {
        String text = input.getText().toString().trim();
        // Blank or whitespace-only text sends nothing and leaves the field as typed.
        if (TextUtils.isEmpty(text) || message == null) {
            return;
        }
        MessageBean outgoing = new MessageBean();
        // A room is addressed by its owner (the other side of its messages), a chat by its window.
        outgoing.setTo("groupchat".equalsIgnoreCase(message.getType())
                ? (message.isSender() ? message.getTo() : message.getFrom()) : message.getWindowId());
        // A room keeps groupchat. Otherwise a custom type of SMS, in any letter case, gives SMS;
        // for example, a chat with custom type sms sends type SMS. Any other conversation reuses
        // its own type.
        outgoing.setType("groupchat".equalsIgnoreCase(message.getType()) ? "groupchat"
                : "SMS".equalsIgnoreCase(message.getCustomType()) ? "SMS" : message.getType());
        outgoing.setWindowId(message.getWindowId());
        outgoing.setLang(IrisUtils.getLanguage2());
        outgoing.setBody(text);
        send(outgoing);
        input.setText("");
    }

    private void send(MessageBean outgoing) {
        // The bean is handed to the history manager before the request is built from it. A resend
        // from onClick passes the failed bean through this same path.
        MessageHistoryManager.getInstance().prepareMessage(outgoing);
        HttpManager.getInstance().sendMessage(new SendMessageRequest(outgoing));
        refresh();
    }

    @Override
    public void onClick(View v) {
        // The adapter tags the error mark with its message bean, and only a tagged mark sends that
        // bean again. A tap on a balloon or a time toggles the adapter's expanded state.
        if (v.getId() == R.id.msgSendErrorImg && v.getTag() instanceof MessageBean) {
            send((MessageBean) v.getTag());
        } else if (v.getId() == R.id.baloonRootItem || v.getId() == R.id.timeView) {
            adapter.toggleExpanded();
        }
    }

    /**
     * A long press on a message offers the action sheet (ActionMenuAdapter): copy its text, and
     * for the user's own messages delete it from the conversation.
     */
    private boolean showActionMenu(int position) {
        // A long press while the sheet is open closes it instead of opening another.
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
            return true;
        }
        // Out-of-range positions and rows that are not messages, such as room events, leave the
        // press unhandled.
        if (position < 0 || position >= items.size() || !(items.get(position) instanceof MessageBean)) {
            return false;
        }
        final MessageBean bean = (MessageBean) items.get(position);
        List<ActionMenuAdapter.ActionItem> actions = new ArrayList<>();
        // Ids 3 and 4 are the ones onActionSelected matches, and delete is offered only for
        // messages the user sent.
        actions.add(new ActionMenuAdapter.ActionItem(3, getString(R.string.action_copy)));
        if (bean.isSender()) {
            actions.add(new ActionMenuAdapter.ActionItem(4, getString(R.string.action_delete)));
        }
        final ActionMenuAdapter menuAdapter = new ActionMenuAdapter(actions);
        View content = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_actions, null);
        RecyclerView actionList = content.findViewById(R.id.action_list);
        actionList.setLayoutManager(new LinearLayoutManager(getContext()));
        actionList.setAdapter(menuAdapter);
        RecyclerItemClicks.from(actionList).setOnItemClickListener((v, index, view) -> onActionSelected(menuAdapter.getItem(index), bean));
        actionSheet = new BottomSheetDialog(requireContext());
        actionSheet.setContentView(content);
        actionSheet.show();
        return true;
    }

    private void onActionSelected(ActionMenuAdapter.ActionItem action, MessageBean bean) {
        // The sheet is closed first, whichever action was picked.
        actionSheet.dismiss();
        if (action.getId() == 3) {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("ClipBoardData", bean.getBody()));
            Toast.makeText(getContext(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        } else if (action.getId() == 4) {
            MessageHistoryManager.getInstance().deleteMessage(bean.getMsgId());
            refresh();
        }
    }

    /** Shows the conversation of another message (same rules as the "message" argument). */
    public void setMessage(MessageBean message) {
        MessageBean previous = this.message;
        // Only a non-null message with a different window id counts as a change; a new bean with
        // the same id just replaces the field. Null clears the field without touching the
        // observers.
        boolean changed = message != null && (previous == null
                || !TextUtils.equals(message.getWindowId(), previous.getWindowId()));
        this.message = message;
        // Without a view the new message is only stored, and onViewCreated observes its thread
        // when the view is made.
        if (changed && getView() != null) {
            viewModel.getThreadMessages(message.getWindowId()).removeObservers(getViewLifecycleOwner());
            viewModel.getThreadMessages(message.getWindowId()).observe(getViewLifecycleOwner(), this::showItems);
        }
    }

    public void refresh() {
        // Does nothing while detached or without a message.
        if (message != null && isAdded()) {
            viewModel.getThreadMessages(message.getWindowId());
        }
    }

    /** The presence of the peer of a one-to-one conversation, as shown by the host. */
    public void updatePresence(PresenceBean presence) {
        this.presence = presence;
    }

    public void onPresenceLoaded() {
    }

    /** True while the host shows its hub page instead of this one. */
    public boolean isHubShown() {
        Fragment parent = getParentFragment();
        // Treats page index 1 of a ConversationHost parent as its hub page; any other parent gives
        // false.
        return parent instanceof ConversationHost && ((ConversationHost) parent).getCurrentPage() == 1;
    }
}
