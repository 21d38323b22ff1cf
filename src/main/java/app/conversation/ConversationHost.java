package app.conversation;

import androidx.appcompat.widget.Toolbar;

/**
 * The host of a conversation. Two parties play it: the chat service's manager (ScfModuleManager,
 * handed to ConversationController.initialize) answers the service callbacks, and the screen that
 * shows a conversation (MessageDetailsFragment, handed to ConversationFragment.setConversationHost)
 * answers the screen callbacks below. Each overrides its own share.
 */
public interface ConversationHost {

    // ----- screen callbacks -----

    /**
     * A contact action chosen in the conversation; actionType is the menu item id (call, video
     * call, view profile, call room, join room, view shared content, leave room). source is the
     * contact's address, id its number or id.
     */
    default void onContactAction(int actionType, String source, String id) {
    }

    default void launchSpaceEditFragment(String roomId) {
    }

    default void launchNotificationFragment(String roomId) {
    }

    default void launchParticipantsFragment(String roomId, boolean isModerator) {
    }

    /** The page shown by the host: 0 the conversation, 1 the shared content. */
    default int getCurrentPage() {
        return 0;
    }

    default Toolbar getToolbar() {
        return null;
    }

    /**
     * Shows title as the conversation's title; with refreshTitle the presence of the contact named
     * by key / jid is shown under it.
     */
    default void updateTitle(String title, String key, String jid, boolean refreshTitle) {
    }
}
