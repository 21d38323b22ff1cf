/*
 * Keeps the app's process-wide conversation state on top of a session facade. A singleton signs
 * in, caches conversations by id, and passes the facade's message, conversation, client and image
 * callbacks on to a host and to one open-conversation listener. Sign-in runs signIn, then either a
 * fast sign-in or a token authorization, then connect, which installs the delegates, fills the
 * cache and notifies the waiting sign-in callback once. Most code guards conversationsById by
 * synchronizing on it, and ConversationCreateWrapper shares it the same way; presenceListeners is
 * copied under its own lock before dispatch. Push payloads that arrive before the client is ready
 * are queued and replayed in onSignedIn. init must run first, because it creates the facade and
 * sets the host that nearly every other method uses.
 */
package app.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.giphy.GiphyClient;
import com.belrito.android.common.giphy.GiphyMarker;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;
import com.cisco.uc.SendFile;
import com.cisco.uc.SparkClient;
import com.cisco.uc.impl.SparkClientContext;
import com.facebook.drawee.backends.pipeline.Fresco;

import com.swisscom.businesstelephony.android.R;
import app.spark.client.SparkFacade;
import app.sso.ThemeColors2;
import app.ui.ConversationFragment;
import app.ui.DetailsDialogFragment;
import app.ui.InviteDialogFragment;
import app.logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.belrito.iris.util.IrisUtils;

/**
 * Implements the sign-in callback itself (connect and disconnect) plus the four delegate
 * interfaces whose handlers appear below. signIn registers it for client events; connect registers
 * it for messages, conversations and images.
 */
public class ConversationController implements SignInCallback,
		MessagesManager.MessagesManagerDelegate,
		SparkClient.SparkClientDelegate, ConversationManager.ConversationManagerDelegate, ImageManager.ImageManagerDelegate  {

	/**
	 * Created when the class loads and returned by getInstance; resolveContactName also goes
	 * through it rather than through this.
	 */
	private final static ConversationController instance = new ConversationController();
	/**
	 * Created in init. Most methods dereference it without a null check, so they need init to have
	 * run.
	 */
	private SparkFacade sparkSession;
	private GiphyClient giphyHelper;
	private SignInCallback signInListener;
	/**
	 * init sets this to the same object as giphyHelper, so both getters return one instance, or
	 * both return null.
	 */
	private GiphyMarker giphyManager;
	/**
	 * The single listener for the open conversation. disconnect and onSignedOut clear it, so it
	 * must be set again after a new sign-in.
	 */
	private ConversationChangeListener conversationListener;
	/**
	 * Guarded by synchronizing on the list itself. presenceHandler copies it before calling out,
	 * so a listener may add or remove itself during dispatch.
	 */
	private ArrayList<PresenceManager.PresenceNotification> presenceListeners;
	private String sessionId;
	private ThemeColors2 settings;
	/**
	 * At most one pending search is kept, because startDelayedSearch cancels the previous thread
	 * before replacing it.
	 */
	private DelayedSearchThread searchThread;
	/**
	 * Package-private so that ConversationCreateWrapper can lock and update it; keyed by
	 * conversation id.
	 */
	final HashMap<String, ConversationEntry> conversationsById;
	/**
	 * Keyed by conversationId + messageId + index concatenated; unlike the conversation map,
	 * access to it is not synchronized.
	 */
	private final HashMap<String, DownloadTask> downloadsByKey = new HashMap<>();
	/**
	 * A concurrent queue, because mergeContactMap may add to it while onSignedIn drains it.
	 */
	private Queue<HashMap<String, String>> pendingRemoteMessages;
	private ChatServiceHost conversationHost;
	private PresenceSubscriber presenceHandler;
	/**
	 * Only 5 and 7 are ever stored here. The constructor and signIn set 5, onSignedIn sets 7, and
	 * onNetworkStatusChanged ignores any other value.
	 */
	private int networkStatus;
	/**
	 * Stays null until init sets it to directory + separator + "Downloads"; nothing creates the
	 * directory here.
	 */
	private String downloadsDir = null;
	/**
	 * Set on every signIn call, even one that returns early because a sign-in is already in
	 * progress.
	 */
	private boolean presenceEnabled;

	public ConversationController() {
		conversationsById = new HashMap<>();
		pendingRemoteMessages = new ConcurrentLinkedQueue<>();
		networkStatus = 5;
		presenceEnabled = true;
		presenceListeners = new ArrayList<>();
		// Fans presence changes out to the registered listeners; the delay callback does nothing.
		presenceHandler = new PresenceSubscriber() {

			@Override
			public void onPresenceChanged(final Presence contactWithChange) {
				// Copies under the lock and calls the listeners outside it, so a slow listener
				// does not block registration and changes to the list cannot disturb the loop.
				ArrayList<PresenceManager.PresenceNotification> snapshot;
				synchronized (presenceListeners) {
					snapshot = new ArrayList<>(presenceListeners);
				}
				for (PresenceManager.PresenceNotification pn : snapshot) {
					pn.onPresenceUpdated(contactWithChange);
				}
			}

			@Override
			public void onDelayElapsed() {
			}
		};
	}

    @NonNull
    private ConversationManager.ConversationCreate wrapCreate(String subject, ConversationManager.ConversationCreate callback) {
        // Every create path goes through this wrapper. It caches the new conversation and, when
        // subject is not null, posts subject as a first message before reporting success.
        return new ConversationCreateWrapper(this, subject, callback);
    }

	/**
	 * Starts two searches for the same query, with first arguments 2 and 1 and a limit of 10 each,
	 * and returns both ids so DelayedSearchThread can cancel them. Both results go to
	 * onSearchComplete with the query attached.
	 */
	private ArrayList<String> runSearch(String query) {
        SearchHelper sh = sparkSession.getSearchHelper();
        ArrayList<String> threads = new ArrayList<>();
        SearchHelper.SearchComplete markers = (id, results, start, complete) -> onSearchComplete(query, id, results, start, complete);
		threads.add(sh.search(2, query, 10, true, markers, null));
		threads.add(sh.search(1, query, 10, true, markers, null));
        return threads;
	}

    /**
     * Runs on an InitialMessageThread and posts subject into the new conversation with an empty
     * file array.
     */
    final void sendInitialMessage(Conversation conv, String subject, ConversationManager.ConversationCreate ref) {
        sparkSession.postMessage(conv.getConversationId(), subject, new SendFile[0],
                new MessagesManager.SendMessageComplete() {

                    @Override
                    public void onSuccess(String conversationId) {
                        // Looks the entry up again, because it may have been removed since the
                        // wrapper cached it. The last message is read after the post, so the list
                        // entry reflects the first message.
                        ConversationEntry entry = conversationsById.get(conv.getConversationId());
                        if (entry == null) {
                            entry = new ConversationEntry();
                        }
                        entry.setConversation(conv);
                        entry.setLastMessage(sparkSession.getLastMessage2(conv.getConversationId()));
                        conversationsById.put(conv.getConversationId(), entry);
                        ref.onSuccess(conv);
                        Logger2.info("[scf] ConversationUpdate", "sendInitialMessage");
                        notifyChanged();
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        ref.onSuccess(conv);
                        Logger2.info("[scf] ConversationUpdate", "sendInitialMessage");
                        notifyChanged();
                    }
                });
    }

	public static ConversationController getInstance() {
		return ConversationController.instance;
	}

	/**
	 * Must run before any other call, because it sets the host and creates the facade; calling it
	 * again replaces the facade.
	 */
	public void init(ChatServiceHost conv, String directory, String signature, ThemeColors2 colors) {
		conversationHost = conv;
		String dir = directory + File.separator + "Downloads";
		downloadsDir = dir;
		sessionId = signature;
		settings = colors;
		sparkSession = new SparkFacade();
		// GIFs are offered where a GIF search service is set; their views need the image pipeline.
		giphyHelper = GiphyClient.fromSettings(IrisUtils.getAppContext());
		giphyManager = giphyHelper;
		// Fresco is initialized at most once per process, and only when a GIF client was built.
		if (giphyHelper != null && !Fresco.hasBeenInitialized()) {
			Fresco.initialize(IrisUtils.getAppContext());
		}
	}

	public boolean isNetworkAvailable() {
		return conversationHost.hasNetwork();
	}

	public boolean isClientReady() {
		return sparkSession.isInitialized();
	}

	public boolean isSyncPending() {
		return conversationHost.isSyncing();
	}

	public boolean getPresenceEnabled() {
		return presenceEnabled;
	}

	/**
	 * Registers pn for the updates that presenceHandler dispatches. The list does not reject
	 * duplicates, so adding a listener twice delivers every update to it twice.
	 */
	public void onPresenceNotification(PresenceManager.PresenceNotification pn) {
		synchronized (presenceListeners) {
			presenceListeners.add(pn);
		}
	}

	public void addParticipant(String conversationId, String contactId, ConversationManager.GenericCallbackWithError callback) {
		sparkSession.addParticipant2(conversationId, contactId, callback);
	}

    /**
     * Synchronized so that concurrent calls see signInListener consistently. While it is set, a
     * sign-in is in progress, and further calls return without ever calling their delegate.
     */
    public synchronized void signIn(Context context, SparkClientContext deviceContext, String token, String email,
									SignInCallback delegate, boolean presence) {
        presenceEnabled = presence;
        if (signInListener != null) {
            return;
        }
		// When the facade is already authorized, the delegate hears connect at once and onSignedIn
		// runs directly, without this class's connect, so the cache is kept and signInListener
		// stays null.
		if (sparkSession.isAuthorized2()) {
			delegate.connect();
			onSignedIn();
            return;
		} else {
			// A fresh session starts with an empty cache. The facade is initialized and this is
			// registered as client delegate before sign-in, so onSignedIn and network events reach
			// it.
			conversationsById.clear();
			// The notification mark starts with the session: what is there now counts as seen,
			// what arrives later is announced.
			NotificationStore.getMessageTime(context);
			sparkSession.initialize(context, deviceContext);
			sparkSession.setClientDelegate(this);
			networkStatus = 5;
		}

		// Stored before the asynchronous attempt so that handleAuth and connect can report to it.
		signInListener = delegate;
		sparkSession.tryFastSignIn2(success -> handleAuth(token, email, success));
	}

	/**
	 * Falls back from fast sign-in to authorizing with the token. With an empty or null token
	 * there is nothing left to try, so the waiting callback hears disconnect.
	 */
	private void handleAuth(String token, String email, boolean success) {
		if (success) {
			connect();
		} else if (!TextUtils.isEmpty(token)) {
			sparkSession.authorize2(token, email, authorized -> onAuthResult(authorized));
		} else {
			signInListener.disconnect();
		}
	}

	/**
	 * A failed authorization goes through this class's disconnect. That reconnects if the facade
	 * reports it is authorized after all; otherwise it notifies and clears the listener and the
	 * cache.
	 */
	private void onAuthResult(boolean authorized) {
		if (authorized) {
			connect();
		} else {
			disconnect();
		}
	}

	public void createConversation(String group, String[] userIds, String text,
								   ConversationManager.ConversationCreate callback) {
		// An empty id array fails at once with -1 and never reaches the facade; otherwise the
		// result comes back through the create wrapper.
		if (userIds.length < 1) {
			callback.onError(-1);
			return;
		}
			sparkSession.getGroupConversation2(group, userIds, true,
					wrapCreate(text, callback));
	}

	/**
	 * Drops the local entry, asks the facade to leave, then notifies. refreshConversations adds
	 * back any conversation the facade still returns.
	 */
	public void removeConversation(final String conversationId) {
		Logger2.info("[scf] ConversationUpdate", "deleteConversation");
		synchronized (conversationsById) {
			conversationsById.remove(conversationId);
		}
		sparkSession.leaveConversation2(conversationId);
		notifyChanged();
	}

	public void leaveConversation(String conversationId) {
			sparkSession.stopWatchingPresence(conversationId);
	}

	public void toggleFavorite(String conversationId) {
		sparkSession.toggleConversationFavorite2(conversationId);
	}

	public void loadAvatarInto(ImageView avatar, String convId, String participantId, String email) {
		// Gets the participant's bitmap from the host, then hands it with the participant's email
		// to the host's setAvatar through updateAvatarView.
		Bitmap participantBitmap = loadAvatar(participantId);
		ConversationEntry entry = conversationsById.get(convId);
		boolean isPerson = entry != null && entry.getConversation() != null
				? !entry.getConversation().getOneToOne() : false;

		updateAvatarView(avatar, convId, participantBitmap, participantId, isPerson);
	}

	public void clearConversationHistory(String conversationId) {
			sparkSession.deleteMessage2(conversationId);
	}

	/**
	 * Clears the sign-in callback, the queued push payloads and the stored notification state
	 * first; deauthorization runs on a new thread. The conversation cache is not cleared here;
	 * onSignedOut clears it when that callback arrives.
	 */
	public void signOut(final Context context) {
        signInListener = null;
        pendingRemoteMessages.clear();
        NotificationStore.reset(context);
		if (presenceEnabled) {
			// Unsubscribes only when presence was enabled at the last signIn, which matches the
			// subscribe in onSignedIn.
			presenceHandler.unsubscribe();
		}

		if (sparkSession != null && sparkSession.isInitialized()) {
			new Thread() {
				@Override
				public void run() {
					sparkSession.deauthorize2();
				}
			}.start();
		}
	}

	public String getDownloadsDir() {
		return downloadsDir;
	}

	/**
	 * Returns null before the facade is initialized, or when the facade has no avatar for id.
	 */
	public Bitmap getImageBitmap(String id) {
		if (sparkSession != null && sparkSession.isInitialized()) {
			Image avatar = sparkSession.getAvatar2(id);
			if (avatar != null) {
				return avatar.getImage();
			}
		}
		return null;
	}

	/**
	 * The task is registered in state 1 before the download starts, so the callbacks can find it.
	 * The handlers below set 3 on completion and 4 on failure.
	 */
	public void startDownload(String conversationId, String messageId, int index, String modifiers) {
		DownloadTask task = new DownloadTask();
		task.setState(1);
		registerDownload(conversationId, messageId, index, task);
		sparkSession.downloadAttachment2(conversationId, messageId,  index, modifiers);
	}

	/**
	 * Example: conversation "c1", message "m2" and index 0 give the key "c1m20". The completion,
	 * failure and progress handlers rebuild the key the same way.
	 */
	public void registerDownload(String conversationId, String messageId, int index, DownloadTask task) {
		String key = conversationId + messageId + index;
		downloadsByKey.put(key, task);
	}

	public DownloadTask getDownload(String conversationId, String messageId, int index) {
		String key = conversationId + messageId + index;
		return downloadsByKey.get(key);
	}

	public Bitmap getParticipantAvatar(String conversationId) {
		Image avatar = sparkSession.getConversationAvatar2(conversationId);
		if (avatar != null) {
			return avatar.getImage();
		}
		return null;
	}

	/**
	 * Works on a snapshot, so entries added meanwhile are not marked. An entry with no last
	 * message is not flagged read locally but is still marked read on the facade. One notification
	 * follows the loop.
	 */
	public void markAllConversationsRead() {
		ArrayList<ConversationEntry> conversations = getConversations();
		for (ConversationEntry entry : conversations) {
			synchronized (conversationsById) {
				if (entry.getLastMessage() != null) {
					entry.setRead(true);
				}
			}
			sparkSession.markConversationAsRead2(entry.getConversation().getConversationId());
		}
		Logger2.info("[scf] ConversationUpdate", "notifyAllConversationsRead");
		notifyChanged();
	}

	public ConversationEntry getConversation(String conversationId) {
		synchronized (conversationsById) {
			return conversationsById.get(conversationId);
		}
	}

	/**
	 * Acts only when the entry is cached and has a last message; notifyChanged runs while the map
	 * lock is held.
	 */
	public void markConversationRead(Conversation item) {
		synchronized (conversationsById) {
			ConversationEntry entry = conversationsById.get(item.getConversationId());
			if (entry != null && entry.getLastMessage() != null) {
				entry.setRead(true);
				sparkSession.markConversationAsRead2(item.getConversationId());
				notifyChanged();
			}
		}
	}

	/**
	 * Returns a copy, so callers can iterate while callbacks change the map; the entries
	 * themselves are shared, not copied.
	 */
	public ArrayList<ConversationEntry> getConversations() {
		synchronized (conversationsById) {
			return new ArrayList<>(conversationsById.values());
		}
	}

	/**
	 * A group conversation uses the host's conversation avatar. A one-to-one conversation uses the
	 * avatar of the first participant whose id differs from the own id. Returns null when the id
	 * is not cached, is unknown to the facade, or has no other participant.
	 */
	public Bitmap getConversationAvatar(String conversationId) {
		ConversationEntry entry = conversationsById.get(conversationId);
		if (entry != null) {
			Conversation conv = sparkSession.getConversationById(conversationId);
			if (conv != null) {
				if (!conv.getOneToOne()) {
					return conversationHost.getConversationAvatar(conversationId);
				}
				for (Contact part : conv.getContactList()) {
					if (!part.getContactId().equals(getSelfId())) {
						return conversationHost.getContactAvatar(part.getContactId());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Registers the host's push token with the facade; does nothing before the facade is
	 * initialized.
	 */
	public void syncContacts() {
		if (!sparkSession.isInitialized()) {
			return;
		}
		String token = conversationHost.getPushToken();
		sparkSession.registerPushNotificationToken(token);
	}

	public void createDirectConversation(String email, String text, ConversationManager.ConversationCreate callback) {
		// An empty or null email fails at once with -1; otherwise createNew is passed as true to
		// the lookup.
		if (TextUtils.isEmpty(email)) {
			callback.onError(-1);
			return;
		}
		boolean createNew = true;
		sparkSession.getConversationByContact2(email, createNew,
				wrapCreate(text, callback));
	}

	public void setConversationListener(ConversationChangeListener listener) {
		conversationListener = listener;
	}

	/**
	 * Removes pn from the presence listeners; removing a listener that is not registered does
	 * nothing.
	 */
	public void onPresenceChanged(PresenceManager.PresenceNotification pn) {
		synchronized (presenceListeners) {
			presenceListeners.remove(pn);
		}
	}

	public void createGroupConversation(String email, String text, ConversationManager.ConversationCreate callback) {
		// Same contract as createDirectConversation, but the lookup goes by email through a
		// different facade call.
		if (TextUtils.isEmpty(email)) {
			callback.onError(-1);
			return;
		}
		boolean createNew = true;
		sparkSession.getConversationByEmail2(email, createNew,
				wrapCreate(text, callback));
	}

	public void uploadSelfAvatar(final Bitmap bitmap, ImageManager.UploadAvatarProgress progress) {
		sparkSession.uploadAvatar2(bitmap, progress);
	}

	public void sendPresenceSubscription(String participantEmail, String conversationId, ConversationManager.GenericCallback callback) {
			sparkSession.removeParticipant2(participantEmail, conversationId, callback);
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * If the facade is still authorized, this reconnects instead. Otherwise the waiting sign-in
	 * callback hears disconnect, and the listener and cache are cleared.
	 */
	@Override
	public void disconnect() {
		if (sparkSession.isAuthorized2()) {
			connect();
		} else {
			if (signInListener != null) {
                signInListener.disconnect();
            }
            signInListener = null;
			conversationListener = null;
			conversationsById.clear();
		}
	}

	/**
	 * Returns an empty string before the facade is ready, so comparisons against contact ids do
	 * not match.
	 */
	public String getSelfId() {
		if (isClientReady()) {
			return sparkSession.getSelfContactId();
		}
		return "";
	}

	public String getUserEmail() {
		return sparkSession.getSelfEmail();
	}

    public StatusFlags getContactInfo(Contact c) {
	    return conversationHost.getContactStatus(c.getContactId(), c.getEmail());
    }

	/**
	 * Only the success path touches the cache, and only to add a missing entry. An existing entry
	 * is left for onMessageSent and the message callbacks to refresh.
	 */
	public void sendMessage(final Conversation con, final String text, final SendFile[] files) {
        sparkSession.postMessage(con.getConversationId(), text, files, new MessagesManager.SendMessageComplete() {

			@Override
			public void onSuccess(String conversationId) {
				ConversationEntry entry = conversationsById.get(con.getConversationId());
				if (entry == null) {
					entry = new ConversationEntry();
					entry.setConversation(con);
					entry.setLastMessage(sparkSession.getLastMessage2(con.getConversationId()));
					conversationsById.put(con.getConversationId(), entry);
					Logger2.info("[scf] ConversationUpdate", "sendMessage");
                    notifyChanged();
				}
			}

			@Override
			public void onFailed(int i) {

			}
		});
	}

	/**
	 * When the facade is ready, hands it the payload and returns its result. Otherwise it stores
	 * messageId inside the map under REMOTE_MESSAGE_ID_LOCAL, queues the map and returns false;
	 * the caller's map is modified.
	 */
	public boolean mergeContactMap(final HashMap<String, String> remoteMessageData,
									 String messageId) {
		if (isClientReady()) {
			return sparkSession.handlePushNotification(remoteMessageData, messageId);
		}
		// queued until sign-in completes
		remoteMessageData.put("REMOTE_MESSAGE_ID_LOCAL", messageId);
		pendingRemoteMessages.add(remoteMessageData);
		return false;
	}

	/**
	 * Registers this for messages, conversations and images, then fills the cache. It asks the
	 * host for the own avatar only when the facade has none. The sign-in callback is cleared right
	 * after it is called, so it hears connect at most once.
	 */
	@Override
	public void connect() {
        sparkSession.setMessagesDelegate(this);
        sparkSession.setConversationDelegate(this);
        sparkSession.setImageDelegate(this);
        if (getAvatarBitmap(getSelfId()) == null)
		    conversationHost.loadSelfAvatar();
		refreshConversations();

		if (signInListener != null) {
			signInListener.connect();
		}
		signInListener = null;
	}

	/**
	 * Merges the facade's list into the cache under the lock and skips ephemeral conversations.
	 * New entries read their last message once; existing ones only take the new conversation
	 * object and read flag. Listeners hear about it only when an entry was added, and entries the
	 * facade no longer returns are kept.
	 */
	public void refreshConversations() {
		if (!isClientReady()) {
			Logger2.info("[scf] ConversationUpdate", "spark client not initialized");
			return;
		}

		boolean refresh = false;

		Conversation[] list = sparkSession.getConversations();

		synchronized (conversationsById) {
			for (Conversation item : list) {
                if (item.getIsEphemeral()) {
                    continue;
                }
				ConversationEntry entry = conversationsById
						.get(item.getConversationId());
				if (entry == null) {
					entry = new ConversationEntry();
					refresh = true;
					entry.setLastMessage(sparkSession.getLastMessage2(item.getConversationId()));
				}

				entry.setRead(item.getIsRead());
				entry.setConversation(item);
				conversationsById.put(item.getConversationId(), entry);
				Logger2.info("[scf] ConversationUpdate", "updateConversation");
			}
		}

		if (refresh) {
			Logger2.info("[scf] ConversationUpdate", "updateConversations");
			notifyChanged();
		}
	}

	/**
	 * Runs addConversation on a new thread, so the caller returns before the entry is cached.
	 */
	public void addConversationAsync(final Conversation conversation) {
		new Thread() {
			@Override
			public void run() {
				addConversation(conversation);
			}
		}.start();
	}

	/**
	 * Caches the conversation if it is absent, notifying under the lock. Then, outside the lock,
	 * it asks the facade for older messages whether or not the entry was new.
	 */
	private void addConversation(Conversation conversation) {
		synchronized (conversationsById) {
		ConversationEntry entry = conversationsById
				.get(conversation.getConversationId());

		if (entry == null) {
			entry = new ConversationEntry();
			entry.setConversation(conversation);
			entry.setLastMessage(sparkSession.getLastMessage2(conversation.getConversationId()));
			conversationsById.put(conversation.getConversationId(), entry);
			notifyChanged();
			Logger2.info("[scf] ConversationUpdate", "updateMessagesForConversation");
		}
		}
			sparkSession.fetchMoreOldMessages2(conversation.getConversationId());
	}

	public int getDefaultNotificationSetting() {
		return sparkSession.getGlobalNotifications();
	}

	public void setDefaultNotificationSetting(int setting) {
		sparkSession.setGlobalNotifications(setting);
	}

	public boolean shouldNotify(Context context, int newCount, long created) {
		// With nothing unread to announce (created 0) the mark becomes now: a stored 0 would be
		// stamped only when the next message is checked, after it arrived, so it would go unannounced.
		return NotificationStore.shouldUpdate(context, newCount, created == 0 ? System.currentTimeMillis() : created);
	}

	public Fragment createFragment() {
		return new ConversationFragment();
	}

	public int getUnreadCount(Context context) {
		return NotificationStore.getUnreadCount(context);
	}

	public void setConversationSubject(String conversationId, String text) {
        sparkSession.renameConversation2(conversationId, text);
	}

	/**
	 * Only records cid in the notification store; unlike the private refreshConversation(String),
	 * it does not touch the cache.
	 */
	public void refreshConversation(Context context, String cid) {
		NotificationStore.addThread(context, cid);
	}

	public int getNetworkStatus() {
		return networkStatus;
	}

    @Override
    public void onReAuthRequired() {
        Logger2.info("[scf] ", "onReAuthRequired");
        conversationHost.onReAuthRequired();
    }

	@Override
	public void onNetworkStatusChanged(int newStatus) {
		Logger2.info("[scf] ", "onNetworkStatusChanged");
		// Any other status value is dropped without updating the stored status or notifying
		// anyone. For 5 or 7 the list is notified before the host.
		if (newStatus != 7
				&& newStatus != 5) {
			return;
		}
		networkStatus = newStatus;
		notifyChanged();
		conversationHost.onNetworkChanged(newStatus);
	}

	@Override
	public void onConversationsChanged(String[] conversations) {
		Logger2.info("[scf] ConversationUpdate", "onConversationsChanged");
		for (String conversationId : conversations) {
			refreshConversation(conversationId);
		}
	}

	@Override
	public void onConversationsReceived(Conversation[] conversations) {
		Logger2.info("[scf] ConversationUpdate", "onConversationsReceived");
		refreshConversations();
	}

	@Override
	public void onConversationsRemoved(String[] removedConversations,
			boolean isInitialLoadComplete) {
		Logger2.info("[scf] ConversationUpdate", "onConversationsRemoved");

		// Removes each id under the lock, then merges the facade's list again; an id the facade
		// still returns is added back as a new entry.
		for (String conversationId : removedConversations) {
			synchronized (conversationsById) {
				conversationsById.remove(conversationId);
			}
		}

		refreshConversations();
	}

	@Override
	public void onMessageSent(String conversationId, int ignore, String convId,
			String messageId) {
		Logger2.info("[scf] ConversationUpdate", "onMessageSent");

		refreshConversation(conversationId);
	}

	@Override
	public void onMessagesArrived(String conversationId, int[] unreadMessages) {
		Logger2.info("[scf] ConversationUpdate", "onMessagesArrived");
		// Ignored until the client is ready, unlike onMessagesUpdated and onMessageSent, which
		// refresh regardless.
		if (isClientReady()) {
			refreshConversation(conversationId);
		}
	}

	@Override
	public void onMessagesUpdated(String conversationId, int[] modifiedMessages) {
		Logger2.info("[scf] ConversationUpdate", "onMessagesUpdated");

		refreshConversation(conversationId);
	}

	/**
	 * When no contact is known for participant, the email passed is empty; nothing happens before
	 * init sets the host.
	 */
	private void updateAvatarView(ImageView avatar, String convId, Bitmap participantBitmap, String participant, boolean isPerson) {
		Contact p = getContact(participant);
		String email = p != null ? p.getEmail() : "";
		if (conversationHost != null) {
			conversationHost.setAvatar(avatar, convId, participantBitmap, participant, email, isPerson);
		}
	}

	@Override
	public void onAllMessagesInvalidated(String conversationId) {
		Logger2.info("[scf] ConversationUpdate", "onAllMessagesInvalidated");
		refreshConversation(conversationId);
	}

	/**
	 * Notifies listeners first, then gives the host the current bitmap, which is null if the
	 * facade is not initialized or has no avatar.
	 */
	@Override
	public void onAvatarChanged(String sparkIdOfChangedContact) {
		Logger2.info("[scf] ConversationUpdate", "onAvatarChanged");
		notifyChanged();
		if (conversationHost != null) {
			conversationHost.onAvatarLoaded(sparkIdOfChangedContact, getImageBitmap(sparkIdOfChangedContact));
		}
	}

	@Override
	public void onConversationAvatarChanged(String conversationId) {
        Logger2.info("[scf] ConversationUpdate", "onConversationAvatarChanged");
        notifyChanged();
		if (conversationHost != null) {
			conversationHost.onAvatarLoaded(conversationId, getParticipantAvatar(conversationId));
		}
	}

	@Override
	public void onConversationErrorHappened(String convId, String error,
			int errorCode) {
		Logger2.info("[scf] ConversationUpdate", "onConversationErrorHappened");
		refreshConversations();
	}

	/**
	 * Drops the entry under the old id. The following refresh adds the conversation under its new
	 * id as a new entry and fetches its last message again.
	 */
	@Override
	public void onConversationIdChanged(String newId, String oldId) {
		synchronized (conversationsById) {
			conversationsById.remove(oldId);
		}
		Logger2.info("[scf] ConversationUpdate", "onConversationIdChanged");

		refreshConversations();
	}

	@Override
	public void onDownloadComplete(String conversationId, String messageId, int position, String filePath) {
		String id = conversationId + messageId + position;
		DownloadTask download = downloadsByKey.get(id);
		if (download != null) {
			download.setState(3);
			download.setFilePath(filePath);
		}
		notifyConversationChanged(conversationId);
	}

	@Override
	public void onDownloadFailed(String conversationId, String messageId, int position, int errorCode) {
		String id = conversationId + messageId + position;
		DownloadTask download = downloadsByKey.get(id);
		if (download != null) {
			download.setState(4);
			download.setError(errorCode);
		}
		notifyChanged();
	}

	@Override
	public void onDownloadProgress(String conversationId, String messageId, int position, int progress) {
		String id = conversationId + messageId + position;
		DownloadTask download = downloadsByKey.get(id);
		if (download != null) {
			download.setProgress(progress);
		}
		notifyConversationChanged(conversationId);
	}

	@Override
	public void onInitializationFailed(int reason) {
		Logger2.error("[scf] onInitializationFailed", "code:" + reason);
	}

	@Override
	public void onReadersChange(Conversation conv) {
		Logger2.info("[scf] ConversationUpdate", "onReadersChange");
	}

	/**
	 * Updates a cached entry from the facade and notifies the list; an id that is not cached, or
	 * that the facade no longer knows, is left alone. The open conversation's listener is told in
	 * every case, outside the lock.
	 */
	private void refreshConversation(String conversationId) {
		synchronized (conversationsById) {
			ConversationEntry entry = conversationsById.get(conversationId);
			final Conversation c = sparkSession.getConversationById(conversationId);
			if (entry != null && c != null) {
				entry.setConversation(c);
				entry.setLastMessage(sparkSession.getLastMessage2(conversationId));
				entry.setRead(c.getIsRead());

				notifyChanged();
			}
		}

		notifyConversationChanged(conversationId);
	}

	/**
	 * Subscribes presence for the own id only and registers the push token. It then replays every
	 * queued push payload with the id stored in it, and only after that sets status 7 and tells
	 * the host.
	 */
	@Override
	public void onSignedIn() {
        Logger2.info("[scf]", "onSignedIn");
		if (presenceEnabled) {
			ArrayList<String> contacts = new ArrayList<>();
			contacts.add(getSelfId());
			presenceHandler.subscribe(contacts);
		}
		final String token = conversationHost.getPushToken();
		sparkSession.registerPushNotificationToken(token);

		HashMap<String, String> remoteMessage;
		// poll returns null once the queue is empty, which ends the loop; payloads queued while
		// the loop runs are drained too.
		while ((remoteMessage = pendingRemoteMessages.poll()) != null) {
			String messageId = remoteMessage.get("REMOTE_MESSAGE_ID_LOCAL");
			sparkSession.handlePushNotification(remoteMessage, messageId);
		}
		networkStatus = 7;
        conversationHost.onNetworkChanged(7);
	}

	@Override
	public void onSignedOut() {
        Logger2.info("[scf]", "onSignedOut");
        conversationsById.clear();
        conversationListener = null;
	}

	@Override
	public void onReceivedMessage(String conversationId, String message, String file,
			String transactionId, String timeSent) {
		notifyChanged();
	}

	@Override
	public void onUnreadCountersChanged() {
		Logger2.info("[scf] ConversationUpdate", "onUnreadCountersChanged");
		refreshConversations();
	}

	/**
	 * Upload progress shares the download map and key format, so an upload is tracked only if a
	 * task was registered under the same key.
	 */
	@Override
	public void onUploadProgress(String conversationId, String messageId, int position, int progress) {
		String id = conversationId + messageId + position;
		DownloadTask download = downloadsByKey.get(id);
		if (download != null) {
			download.setProgress(progress);
		}
		notifyConversationChanged(conversationId);
	}

	@Override
	public void onThumbnailChanged(String sparkConversationId, String eventId, int position) {
		notifyChanged();
	}

	@Override
	public void onThumbnailPreviewChanged(String sparkConversationId, String sparkMessageId, int length, int width, Image previewData, boolean done) {

	}

	@Override
	public void onThumbnailDownloadFailed(String sparkConversationId, String sparkMessageId, int position) {
		notifyChanged();
	}

	/**
	 * Lets a new signIn proceed by forgetting the pending callback, which then never hears the
	 * outcome.
	 */
	public void clearListener() {
        signInListener = null;
	}

	public Presence getPresence(String userId) {
		if (sparkSession.isInitialized()) {
			return sparkSession.getCachedPresence2(userId);
		}
		return null;
	}

	public void setMessageDraft(String id, String text) {
        sparkSession.toggleMessageFlag2(id, text);
	}

	public Image getImage( String convId, String messageId, int position) {
		return sparkSession.getMessageAttachmentThumbnail2(convId, messageId, position);
	}

	public void setNotificationSetting(String id, int type) {
        sparkSession.setConversationNotifications(id, type);
	}

	public int getNotificationSetting(String conversationId) {
		return sparkSession.getConversationNotifications(conversationId);
	}

	/**
	 * Creates default colors on first use when init was given null or has not run.
	 */
	public ThemeColors2 getSettings() {
		if (settings == null) {
			settings = new ThemeColors2();
		}
		return settings;
	}

	public Message findMessage(String conId, String messageId) {
		return sparkSession.getRealTimeMessage2(conId, messageId);
	}

	/**
	 * True when any participant of the cached conversation is external; false when the
	 * conversation is not cached.
	 */
	public boolean hasExternalContact(String conId) {
		ConversationEntry entry = getConversation(conId);
		if (entry != null) {
			Conversation c = entry.getConversation();
			if (c != null) {
				for (Contact part : c.getContactList()) {
					if (part.getIsExternal()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isOneToOne(String conversationId) {
		return sparkSession.checkConversation2(conversationId);
	}

	public Contact getContact(String p) {
		return sparkSession.getContactById2(p);
	}

	private Bitmap loadAvatar(String participant) {
		return conversationHost.getContactAvatar(participant);
	}

	/**
	 * The host's name wins, and the contact's display name is the fallback when the host returns
	 * an empty or null name.
	 */
	private String resolveContactName(Contact part) {
		String name = getInstance().lookupName(part.getContactId(), part.getEmail());
		if (TextUtils.isEmpty(name)) {
			name = part.getDisplayName();
		}
		return name;
	}

	public String lookupName(String contactId, String name) {
		return conversationHost.getDisplayName(contactId, name);
	}

	/**
	 * An id the facade does not know gives a new empty list.
	 */
	public List<Contact> getModerators(String conId) {
		Conversation c = sparkSession.getConversationById(conId);
		if (c != null) {
			return c.getModeratorList();
		}
		return new ArrayList<>();
	}

	/**
	 * Does nothing unless the facade is authorized. Example: "a" at 0 ms and "ab" at 100 ms. The
	 * first thread is cancelled at 100 ms and returns when it wakes at 250 ms, and only "ab" is
	 * searched, at 350 ms.
	 */
	public void startDelayedSearch(String query) {
		if (sparkSession == null || !sparkSession.isAuthorized2()) {
			return;
		}

		if (searchThread != null) {
			searchThread.cancel();
		}

		searchThread = new DelayedSearchThread(query);
		searchThread.start();
	}

	public void showInviteDialog(String con, FragmentManager fm) {
		// Does nothing without a fragment manager; the dialog gets the normal style with the app's
		// default theme.
		if (fm == null) {
			return;
		}
		DialogFragment fragment = InviteDialogFragment.newInstance(con);
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DEFAULT_STYLE);
		fragment.show(fm, InviteDialogFragment.TAG);
	}

	public void showDetailsDialog(String con, FragmentManager fm) {
		if (fm == null) {
			return;
		}
		DialogFragment fragment = DetailsDialogFragment.newInstance(con);
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DEFAULT_STYLE);
		fragment.show(fm, DetailsDialogFragment.TAG);
	}

	public String subscribePresence(List<String> userId, PresenceManager.PresenceNotification notification) {
		return sparkSession.startWatchingPresence(userId, notification);
	}

	public Date getLastUpdated(String id) {
		if ((sparkSession != null && sparkSession.isInitialized())) {
			return sparkSession.getConversationLastSeen2(id);
		}
		return null;
	}

	public Bitmap getAvatarBitmap(String id) {
		if ((sparkSession != null && sparkSession.isInitialized())) {
			Image avatar = sparkSession.getFreshAvatar(id);
			if (avatar != null) {
				return avatar.getImage();
			}
		}
		return null;
	}

    /**
     * The host is called on a new thread for each call, while the open-conversation listener runs
     * on the caller's thread. Listener code therefore runs on whatever thread raised the event,
     * sometimes with the map lock held.
     */
    public void notifyChanged() {
	    new Thread() {
		    @Override
		    public void run() {
			    conversationHost.onConversationUpdated();
		    }
	    }.start();

        if (conversationListener != null) {
            conversationListener.onChanged();
        }
    }

    /**
     * Only the query and the results reach the host; the search id and both flags are dropped.
     */
    private void onSearchComplete(String query, String id, SearchResult[] queryResults, boolean partial, boolean isComplete) {
	    conversationHost.onSearchResults(query, queryResults);
    }

	/**
	 * Fires only when the listener's conversation id equals conId; conId must not be null.
	 */
	private void notifyConversationChanged(String conId) {
		if (conversationListener != null && conId.equals(conversationListener.getConversationId())) {
			conversationListener.onConversationUpdated();
		}
	}

    /**
     * One-to-one: the name of the first participant whose email differs from the own email, else
     * "Unknown". Group: the stored title, or, when it is empty, the other participants' non-empty
     * names joined by " + ", so names A and B give "A + B".
     */
    public String buildConversationTitle(ConversationEntry entry) {
        boolean single = entry.getConversation().getOneToOne();
		String email = getUserEmail();
        if (single) {
            for (Contact p : entry.getConversation().getContactList()) {
                if (p.getEmail().equals(email)) {
                    continue;
                }
                return resolveContactName(p);
            }
            return "Unknown";
        }

        String title = entry.getConversation().getTitle();
        if (title.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Contact p : entry.getConversation().getContactList()) {
                if (p.getEmail().equals(email)) {
                    continue;
                }
                String name = resolveContactName(p);
                if (!TextUtils.isEmpty(name)) {
                    if (builder.length() != 0) {
                        builder.append(" + ");
                    }
                    builder.append(name);
                }
            }
            title = builder.toString();
        }
        return title;
    }

    public void refreshUi() {
	    conversationHost.onRefresh();
    }

    public void refreshContacts() {
	    conversationHost.onContactsUpdated();
	    // The open conversation's title names its participants from the contacts too.
	    if (conversationListener != null) {
		    conversationListener.onChanged();
	    }
    }

	public Set<String> getNotifiedConversationIds(Context context) {
		return NotificationStore.getThreadIds(context);
	}

	public int getMessageCount(String conversationId) {
		return sparkSession.getMessagesCount2(conversationId);
	}

	/**
	 * Waits 250 ms, then starts the searches unless it has been cancelled. cancel and the start
	 * share the thread's lock, so a cancel either prevents the start or sees the ids and cancels
	 * those searches.
	 */
	class DelayedSearchThread extends Thread {
		private String query;
		private ArrayList<String> searchIds;
		private boolean cancelled;

		DelayedSearchThread(String query) {
			this.query = query;
		}

		synchronized void cancel() {
			this.cancelled = true;
			if (searchIds != null) {
				for (String id : searchIds) {
					sparkSession.getSearchHelper().cancelSearch(id);
				}
			}
			this.searchIds = null;
		}

		@Override
		public void run() {
			try {
				// An interrupt only shortens the wait; the cancelled flag still decides whether
				// the search runs.
				sleep(250);
			} catch (InterruptedException e) {
				Logger2.error("[scf] Search Thread", "Sleep Error: " + e);
			}
			synchronized (this) {
				if (cancelled) {
					return;
				}
				searchIds = ConversationController.this.runSearch(query);
			}
		}
	}

	public void setPresenceExpiry(int id, PresenceManager.SetPresenceCallback callback) {
        sparkSession.setPresence2(4, id, null, callback);
	}

	public GiphyClient getGiphyHelper() {
		return giphyHelper;
	}

	public GiphyMarker getGiphyManager() {
		return giphyManager;
	}

	public Message getMessageAt(String conversationId, int position) {
		return sparkSession.getMessageAt2(conversationId, position);
	}

	public void setActive(boolean isEnabled) {
		// true sends power state 0 and false sends 1.
		if (isEnabled) {
            sparkSession.updatePowerState(0);
        } else {
            sparkSession.updatePowerState(1);
        }
	}

	/**
	 * Asks for the avatar of id; a known avatar is handed to the host's onAvatarLoaded at once,
	 * later changes arrive through onAvatarChanged.
	 */
	public void requestAvatar(String id) {
		Bitmap avatar = getImageBitmap(id);
		if (avatar != null && conversationHost != null) {
			conversationHost.onAvatarLoaded(id, avatar);
		}
	}

	/**
	 * Drops the cached conversations and download states; the next refresh rebuilds them from the
	 * session.
	 */
	public void clearCache() {
		synchronized (conversationsById) {
			conversationsById.clear();
		}
		// The download map is cleared outside the conversation lock, as its other accesses are.
		downloadsByKey.clear();
	}

	/**
	 * True when the session knows the contact.
	 */
	public boolean isContactAvailable(String contactId) {
		return sparkSession != null && sparkSession.isInitialized() && getContact(contactId) != null;
	}

	/**
	 * The conversation the user opened: it is marked read.
	 */
	public void setCurrentConversation(String conversationId) {
		ConversationEntry entry = getConversation(conversationId);
		if (entry != null && entry.getConversation() != null) {
			// Goes through markConversationRead, so nothing is marked when the entry has no last
			// message.
			markConversationRead(entry.getConversation());
		}
	}

	/**
	 * Push messages waiting for the sign-in to complete.
	 */
	public int getPendingCount() {
		return pendingRemoteMessages.size();
	}
}
