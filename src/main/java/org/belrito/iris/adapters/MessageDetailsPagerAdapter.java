package org.belrito.iris.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.actions.HubManager;
import app.chat.listener.ScfModuleManager;
import app.ui.ConversationFragment;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.util.IrisUtils;

/**
 * Pages of the conversation screen: 0 the conversation itself (a chat-service room's
 * ConversationFragment, else the messaging server's ChatFragment), 1 the hub page for one-to-one
 * chats when the hub is configured and switched on. Both pages get the screen's arguments.
 */
public class MessageDetailsPagerAdapter extends FragmentStatePagerAdapter {

    private MessageBean message;
    private final Bundle args;
    private ChatFragment chatFragment;
    /** Decided with the message: the pager's page count may only change with notifyDataSetChanged. */
    private boolean hubPage;
    private Fragment currentFragment;

    public MessageDetailsPagerAdapter(FragmentManager fm, MessageBean message, Bundle args) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.message = message;
        this.args = args != null ? args : new Bundle();
        this.hubPage = hasHubPage();
    }

    /** The same test as MessageDetailsFragment's isScfRoom. */
    private boolean isScfRoom() {
        return message != null && IrisUtils.isScfEnabled()
                && ScfModuleManager.getInstance().getConversation(message.getWindowId()) != null;
    }

    private boolean hasHubPage() {
        return message != null && "chat".equalsIgnoreCase(message.getType())
                && HubManager.getInstance().isUcOneHubConfigured()
                && HubManager.getInstance().isHubUserEnabled();
    }

    @Override
    public int getCount() {
        return hubPage ? 2 : 1;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle pageArgs = new Bundle(args);
        pageArgs.putSerializable("message", message);
        Fragment page = position == 1 ? new HubFragment() : isScfRoom() ? new ConversationFragment() : new ChatFragment();
        page.setArguments(pageArgs);
        return page;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        if (page instanceof ChatFragment) {
            chatFragment = (ChatFragment) page;
        }
        return page;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
