/*
 * Builds the conversation page in code: a message list stacked from the bottom, above a row with a
 * text field, a send button and, when a GIF manager exists, a GIF button. The conversation id read
 * from the arguments in onCreate drives the rest. It is used for the MessageAdapter bound in
 * onCreateView, for the toolbar entries added in onViewCreated and removed in onDestroyView, and
 * for every lookup through ConversationController. Between onResume and onPause the fragment is
 * the controller's conversation listener, and its callbacks refresh the list and the host's title
 * on the UI thread. GIF search and download run on plain threads and post back through runOnUi.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.giphy.GiphyClient;
import com.belrito.android.common.giphy.GiphyImageInfo;
import com.belrito.android.common.giphy.GiphyResponse;
import com.belrito.android.common.giphy.GiphyViewHelper;
import com.cisco.uc.Contact;
import com.cisco.uc.SendFile;
import com.swisscom.businesstelephony.android.R;

import app.conversation.ConversationChangeListener;
import app.conversation.ConversationController;
import app.conversation.ConversationEntry;
import app.conversation.ConversationHost;
import app.logging.Logger2;
import app.messages.MessageAdapter;

import client.android.common.support.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.MessageBean;

/**
 * The conversation page: the messages of one chat-service conversation (argument "message", a
 * MessageBean whose window id is the conversation id) and a field to send a new one. It follows
 * the controller's changes while it is shown.
 */
public class ConversationFragment extends Fragment implements ConversationChangeListener {
    private static final String TAG = Logger2.tagFor(ConversationFragment.class);
    /**
     * The value must be a serialized MessageBean; otherwise conversationId stays null and
     * bindConversation shows no messages.
     */
    public static final String ARG_MESSAGE = "message";

    /**
     * May stay null; toolbar entries and the title are then skipped.
     */
    private ConversationHost conversationHost;
    private String conversationId;
    private RecyclerView messageList;
    private MessageAdapter adapter;
    private EditText input;

    public void setConversationHost(ConversationHost host) {
        conversationHost = host;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // instanceof also rejects a missing value, so the cast never sees null or another type.
        if (args != null && args.getSerializable(ARG_MESSAGE) instanceof MessageBean) {
            conversationId = ((MessageBean) args.getSerializable(ARG_MESSAGE)).getWindowId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        messageList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short conversation at the bottom, next to the input row.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // Height 0 with weight 1 gives the list all the room left above the input row.
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(context);
        input.setId(R.id.messageComposeEdtText);
        input.setHint(R.string.chat_hint);
        ConversationController.getInstance().getSettings().styleEditText(input);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setId(R.id.sendMessage);
        send.setText(R.string.send);
        ConversationController.getInstance().getSettings().styleButton(send);
        send.setOnClickListener(v -> sendTypedMessage());
        inputRow.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Whether the button is shown depends only on the GIF manager; searchGifs and sendGif then
        // use getGiphyHelper and return when that is null.
        if (ConversationController.getInstance().getGiphyManager() != null) {
            // GIFs: the typed text is the search; the GIF picked is sent.
            Button gif = new Button(context);
            gif.setId(R.id.gif_button);
            gif.setText(R.string.gif_button);
            ConversationController.getInstance().getSettings().styleButton(gif);
            gif.setOnClickListener(v -> searchGifs());
            inputRow.addView(gif, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(inputRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Called only once messageList exists, so bindConversation's null check on the list passes
        // here.
        bindConversation();
        return root;
    }

    /** The conversation's notification settings and, for a space, its editor: entries on the host's toolbar, opened by the host. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu belongs to the host's toolbar, which outlives this view, so these entries are
        // shared state that onDestroyView must remove.
        Menu menu = conversationHost != null && conversationHost.getToolbar() != null ? conversationHost.getToolbar().getMenu() : null;
        ConversationEntry entry = ConversationController.getInstance().getConversation(conversationId);
        // An existing notifications entry means the entries were already added, so a recreated
        // view adds no duplicates.
        if (menu == null || entry == null || entry.getConversation() == null || menu.findItem(R.id.action_scf_notifications) != null) {
            return;
        }
        menu.add(Menu.NONE, R.id.action_scf_notifications, Menu.NONE, R.string.scf_notifications_title).setOnMenuItemClickListener(item -> {
            conversationHost.launchNotificationFragment(conversationId);
            return true;
        });
        // Only group conversations get the space editor entry; a one-to-one chat gets the
        // notifications entry alone.
        if (!entry.getConversation().getOneToOne()) {
            menu.add(Menu.NONE, R.id.action_scf_space_edit, Menu.NONE, R.string.scf_space_name).setOnMenuItemClickListener(item -> {
                conversationHost.launchSpaceEditFragment(conversationId);
                return true;
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (conversationHost != null && conversationHost.getToolbar() != null) {
            // Removing by id on teardown keeps the shared toolbar from offering actions for a
            // conversation no longer shown; removeItem ignores ids that are absent.
            conversationHost.getToolbar().getMenu().removeItem(R.id.action_scf_notifications);
            conversationHost.getToolbar().getMenu().removeItem(R.id.action_scf_space_edit);
        }
    }

    private void bindConversation() {
        if (messageList == null || TextUtils.isEmpty(conversationId)) {
            return;
        }
        adapter = new MessageAdapter(requireContext(), conversationId, null, null, null);
        messageList.setAdapter(adapter);
        scrollToEnd();
    }

    private void scrollToEnd() {
        // An empty list needs no scroll; with 5 items the last position is 4.
        if (adapter != null && adapter.getItemCount() > 0) {
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private void sendTypedMessage() {
        String text = input.getText().toString().trim();
        ConversationEntry entry = ConversationController.getInstance().getConversation(conversationId);
        // Whitespace-only text trims to empty and sends nothing; the field is cleared only after a
        // send, so typed text stays when the conversation is missing.
        if (text.isEmpty() || entry == null || entry.getConversation() == null) {
            return;
        }
        // An empty SendFile array sends the text with no attachments.
        ConversationController.getInstance().sendMessage(entry.getConversation(), text, new SendFile[0]);
        input.setText("");
    }

    private void searchGifs() {
        String query = input.getText().toString().trim();
        GiphyClient gifs = ConversationController.getInstance().getGiphyHelper();
        if (query.isEmpty() || gifs == null) {
            return;
        }
        // The search blocks, so it runs off the UI thread; results return through runOnUi, which
        // drops them if the fragment has lost its activity.
        new Thread(() -> {
            GiphyResponse response = gifs.search(query, 0);
            // A null response becomes an empty list, which makes showGifs show the "none found"
            // toast.
            List<GiphyImageInfo> found = response != null ? response.getData() : new ArrayList<>();
            runOnUi(() -> showGifs(found));
        }, "gif-search").start();
    }

    /** The GIFs found, by title; the one tapped is fetched and sent as a GIF attachment (type 5). */
    private void showGifs(List<GiphyImageInfo> found) {
        // The fragment may have been detached while the search ran.
        if (getContext() == null) {
            return;
        }
        if (found.isEmpty()) {
            ToastUtil.show(getContext(), getString(R.string.gif_none_found));
            return;
        }
        String[] titles = new String[found.size()];
        for (int i = 0; i < titles.length; i++) {
            // A GIF without a title is listed by its id, so each entry has a label.
            titles[i] = TextUtils.isEmpty(found.get(i).getTitle()) ? found.get(i).getId() : found.get(i).getTitle();
        }
        // which indexes both found and titles, since titles was filled in the same order.
        new AlertDialog.Builder(requireContext()).setTitle(R.string.gif_button)
                .setItems(titles, (dialog, which) -> sendGif(found.get(which), titles[which])).show();
    }

    private void sendGif(GiphyImageInfo gif, String title) {
        ConversationEntry entry = ConversationController.getInstance().getConversation(conversationId);
        GiphyClient gifs = ConversationController.getInstance().getGiphyHelper();
        if (entry == null || entry.getConversation() == null || gifs == null || gif.getImages() == null
                || gif.getImages().getFixedWidth() == null) {
            return;
        }
        // The field held the search text and is cleared as soon as a GIF is picked, before the
        // download finishes.
        input.setText("");
        // The file is named by the GIF's id in the controller's downloads directory, so picking
        // the same GIF twice targets the same file.
        File target = new File(ConversationController.getInstance().getDownloadsDir(), gif.getId() + GiphyViewHelper.getGifExtension());
        new Thread(() -> {
            // On a failed download nothing is sent and only a debug line is logged.
            if (gifs.download(gif.getImages().getFixedWidth(), target)) {
                // The message text is empty; the single attachment is named by the chosen title
                // plus the GIF extension.
                ConversationController.getInstance().sendMessage(entry.getConversation(), "",
                        new SendFile[]{new SendFile(target.getAbsolutePath(), title + GiphyViewHelper.getGifExtension(), 5)});
            } else {
                Logger2.debug(TAG, "GIF not fetched: " + gif.getId());
            }
        }, "gif-send").start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and cleared in onPause, so the controller's change callbacks
        // reach this page only while it is visible.
        ConversationController.getInstance().setConversationListener(this);
        ConversationController.getInstance().setCurrentConversation(conversationId);
        // Opened, the conversation's notice goes, whatever other conversations still notify.
        app.chat.listener.ScfModuleManager.getInstance().cancelNotification(conversationId);
        // refresh posts to the UI thread, so the list and title update after onResume returns.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        ConversationController.getInstance().setConversationListener(null);
    }

    public void refresh() {
        runOnUi(() -> {
            // adapter is null when no conversation id was given; the title is still attempted.
            if (adapter != null) {
                adapter.refresh();
                scrollToEnd();
            }
            showTitle();
        });
    }

    /** The host's header: the conversation's title and, one to one, the other participant's presence. */
    private void showTitle() {
        ConversationEntry entry = ConversationController.getInstance().getConversation(conversationId);
        if (conversationHost == null || entry == null || entry.getConversation() == null) {
            return;
        }
        // One to one: the first participant who is not the user, as buildConversationTitle takes it.
        Contact peer = null;
        if (entry.getConversation().getOneToOne()) {
            for (Contact contact : entry.getConversation().getContactList()) {
                if (!contact.getEmail().equals(ConversationController.getInstance().getUserEmail())) {
                    peer = contact;
                    break;
                }
            }
        }
        // refreshTitle is true only when a peer was found, so group conversations, and a
        // one-to-one chat with no other participant, get no presence line.
        conversationHost.updateTitle(ConversationController.getInstance().buildConversationTitle(entry),
                peer != null ? peer.getContactId() : null, peer != null ? peer.getEmail() : null, peer != null);
    }

    private void runOnUi(Runnable action) {
        // Once the fragment is detached, getActivity is null and the action is dropped without
        // notice.
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }

    // ConversationChangeListener

    @Override
    public void onChanged() {
        // Any change in the list reloads this page as well.
        refresh();
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void onConversationUpdated() {
        Logger2.debug(TAG, "conversation updated " + conversationId);
        // A message arriving in the open conversation is read here, so no notice of it comes later;
        // other updates (a transfer's progress) find it read and mark nothing.
        ConversationEntry entry = ConversationController.getInstance().getConversation(conversationId);
        if (entry != null && entry.isUnread()) {
            ConversationController.getInstance().setCurrentConversation(conversationId);
        }
        refresh();
    }
}
