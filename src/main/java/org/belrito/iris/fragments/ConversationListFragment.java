package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import app.actions.ContactsManager;
import app.actions.DialManager;
import app.actions.MUCManager;
import app.actions.MessageHistoryManager;
import app.http.HttpManager;
import app.logging.Logger2;
import app.recyclerview.RecyclerItemClicks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageHistoryAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * The list of conversations of the messaging tab, shown under TAG: the newest message of each
 * conversation, newest first, unread ones in bold, with a mark-all-read row while any is unread.
 * Typing in the search field filters it; a row opens its conversation, and its swipe buttons
 * call, delete the conversation or leave the room. It reloads whenever the stored messages change.
 */
public class ConversationListFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ConversationListFragment.class.getSimpleName();

    /** msgId of the mark-all-read row (MessageHistoryAdapter's view type 4). */
    private static final String MARK_ALL_READ_ID = "-200";

    private RecyclerView list;
    private MessageHistoryAdapter adapter;
    private EditText searchField;
    private final ContentObserver messagesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reload(false);
        }
    };

    /** Changes of the chat service's conversations (told on its own threads) reload the list. */
    private final app.chat.core.events.ConversationListener chatServiceListener = new app.chat.core.events.ConversationListener() {
        @Override
        public void onConversationUpdated() {
            new Handler(Looper.getMainLooper()).post(() -> reload(false));
        }

        @Override
        public void onConversationsLoaded() {
            onConversationUpdated();
        }

        @Override
        public void onUnreadCountChanged(int newCount) {
        }

        @Override
        public void onSearchResults(String query, java.util.ArrayList<MessageBean> results) {
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        list = root.findViewById(R.id.conversation_list);
        list.setLayoutManager(new WrapContentLinearLayoutManager(inflater.getContext()));
        adapter = new MessageHistoryAdapter(inflater.getContext(), new ArrayList<>(), this);
        list.setAdapter(adapter);
        RecyclerItemClicks.from(list).setOnItemClickListener((recyclerView, position, v) -> openConversation(adapter.getMessageAt(position)));
        searchField = root.findViewById(R.id.conversation_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString().trim());
            }
        });
        root.findViewById(R.id.new_chat_button).setOnClickListener(this::chooseNewChat);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        DatabaseManager db = getDatabase();
        if (db != null) {
            db.registerObserver(messagesObserver);
        }
        if (org.belrito.iris.util.IrisUtils.isScfEnabled()) {
            app.chat.listener.ScfModuleManager.getInstance().setConversationListener(chatServiceListener);
        }
        reload(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (org.belrito.iris.util.IrisUtils.isScfEnabled()) {
            app.chat.listener.ScfModuleManager.getInstance().setConversationListener(null);
        }
        DatabaseManager db = getDatabase();
        if (db != null) {
            db.unregisterObserver(messagesObserver);
        }
    }

    private DatabaseManager getDatabase() {
        return getActivity() == null ? null : ((IrisApp) getActivity().getApplication()).getDatabaseManager();
    }

    public void reload(boolean scrollToTop) {
        Logger2.debug(TAG, "reload " + scrollToTop);
        // MessageHistoryManager reads the database of the app's current session: a list left on
        // another one (a closed session's) has nothing to show.
        if (adapter == null || getDatabase() == null
                || getDatabase() != ((IrisApp) org.belrito.iris.util.IrisUtils.getAppContext()).getDatabaseManager()) {
            return;
        }
        List<MessageBean> conversations = MessageHistoryManager.getInstance().getAllMessages();
        // The chat service's conversations join the list where the user has it (as in MessageListViewModel).
        if (org.belrito.iris.util.IrisUtils.isScfEnabled()) {
            conversations = app.chat.listener.ScfModuleManager.getInstance().getConversationsSorted(conversations);
        }
        Map<String, Integer> unreadCounts = new HashMap<>();
        int totalUnread = 0;
        for (MessageBean bean : conversations) {
            int count = MessageHistoryManager.getInstance().getUnreadCount(bean.getWindowId());
            unreadCounts.put(bean.getWindowId(), count);
            // The row's room status (Leave for a joined room), keyed by the row's contact as the adapter reads it.
            adapter.cacheUnreadCount("groupchat".equalsIgnoreCase(bean.getType()) ? (bean.isSender() ? bean.getTo() : bean.getFrom()) : bean.getContactId());
            totalUnread += count;
        }
        List<MessageBean> rows = new ArrayList<>();
        if (totalUnread > 0) {
            MessageBean markAllRead = new MessageBean();
            markAllRead.setMsgId(MARK_ALL_READ_ID);
            rows.add(markAllRead);
        }
        rows.addAll(conversations);
        adapter.clearMessages();
        adapter.setUnreadCounts(unreadCounts);
        adapter.appendMessages(rows);
        adapter.notifyDataSetChanged();
        if (scrollToTop) {
            list.scrollToPosition(0);
        }
    }

    private void openConversation(MessageBean bean) {
        if (bean != null && getActivity() instanceof HomeScreenActivity
                && adapter.getItemViewType(adapter.getMessages().indexOf(bean)) == 1) {
            ((HomeScreenActivity) getActivity()).showConversation(bean);
        }
    }

    /** The kinds of new chat NewChatFragment handles: message (2), broadcast (4), to all (8), SMS (16). */
    private void chooseNewChat(View anchor) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, 2, 0, R.string.new_message);
        menu.getMenu().add(0, 4, 1, R.string.new_broadcast);
        menu.getMenu().add(0, 8, 2, R.string.broadcast_all);
        menu.getMenu().add(0, 16, 3, R.string.new_sms_message);
        menu.setOnMenuItemClickListener(item -> {
            openNewChat(item.getItemId());
            return true;
        });
        menu.show();
    }

    private void openNewChat(int chatType) {
        if (getActivity() instanceof BaseActivity) {
            NewChatFragment newChat = new NewChatFragment();
            Bundle args = new Bundle();
            args.putInt("chat_type", chatType);
            newChat.setArguments(args);
            ((BaseActivity) getActivity()).getDialogHelper().showDialogForActivity(newChat, NewChatFragment.TAG);
        }
    }

    /** The row buttons: the message of the row is their tag. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.markAllReadButton) {
            HttpManager.getInstance().markAllMessagesRead();
            MessageHistoryManager.getInstance().markAllRead();
            return;
        }
        if (!(v.getTag() instanceof MessageBean)) {
            return;
        }
        MessageBean bean = (MessageBean) v.getTag();
        if (id == R.id.swipeDelete && org.belrito.iris.util.IrisUtils.isScfEnabled()
                && app.chat.listener.ScfModuleManager.getInstance().getConversation(bean.getWindowId()) != null) {
            // A chat-service row's button is Leave (MessageHistoryAdapter): the user leaves the conversation.
            app.chat.listener.ScfModuleManager.getInstance().removeConversation(bean.getWindowId());
        } else if (id == R.id.swipeDelete) {
            // A room the user is still in is left at the server too, so its messages don't bring the row back.
            if ("groupchat".equalsIgnoreCase(bean.getType()) && MUCManager.getInstance().isRoomActive(bean.getWindowId())) {
                MUCManager.getInstance().leaveRoom(bean.getWindowId(), true);
            }
            MessageHistoryManager.getInstance().deleteConversation(bean.getWindowId());
        } else if (id == R.id.leaveRoom) {
            MUCManager.getInstance().leaveRoom(bean.getWindowId(), true);
        } else if (id == R.id.swipeCall) {
            Contact2 contact = ContactsManager.getInstance().findContact(bean.getContactId());
            if (contact != null) {
                DialManager.getInstance().dialDbContact(getActivity(), contact, 1);
            } else {
                DialManager.getInstance().dialNumber(getActivity(), bean.getContactId());
            }
        } else if (id == R.id.swipeMore) {
            openConversation(bean);
        }
    }
}
