package app.conversation;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cisco.uc.SearchResult;

/**
 * The app side of the chat controller: contact names, avatars, presence flags and the push token
 * come from it, and list, avatar, search and sign-in events go to it.
 */
public interface ChatServiceHost {

    boolean hasNetwork();

    boolean isSyncing();

    boolean isArcDevice();

    boolean isCallAvailable();

    String getPushToken();

    String getDisplayName(String contactId, String email);

    StatusFlags getContactStatus(String contactId, String email);

    Bitmap getConversationAvatar(String conversationId);

    Bitmap getContactAvatar(String contactId);

    void loadSelfAvatar();

    void setAvatar(ImageView imageView, String name, Bitmap bitmap, String contactId, String email, boolean withPresence);

    void onAvatarLoaded(String id, Bitmap avatar);

    void onConversationUpdated();

    void onConversationsLoaded();

    void onUnreadCountChanged(int newCount);

    void onUnreadChanged();

    void onSearchResults(String query, SearchResult[] results);

    void onNetworkChanged(int status);

    void onRefresh();

    void onContactsUpdated();

    void onReAuthRequired();
}
