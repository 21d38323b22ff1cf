package org.belrito.iris.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.actions.PermissionManager;
import app.actions.XsiSessionManager;
import app.xsi.contacts.ContactInfo;
import client.app.core.listeners.PermissionCallback;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;

import io.reactivex.observers.DisposableObserver;

import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;

import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.WebLandingFragment;
import org.belrito.iris.fragments.WebLinkDialogFragment;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.NavigationUtil;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The main screen after login: one tab per part of the deployment (messaging, recent calls, dial
 * pad, landing page; the first one shown is pref "landing_page", a DeploymentModel.TargetType
 * ordinal), with badges for unread messages, missed calls and voicemail, and the menu of the
 * other screens. Tab screens sit in content_frame under the menu toolbar; screens opened from
 * them go on the back stack and get the content toolbar.
 */
public class HomeScreenActivity extends BaseActivity
        implements com.belrito.android.common.connection.EmergencyLocationListener {

    private static final String TAG = "HomeScreenActivity";

    /** Contact sync states of SavedContactsSync: 0 idle, 1 running. */
    private int contactSyncState;
    private boolean destroyed;
    private boolean booting = true;
    private String openChatId;
    private String launchAction;
    private String launchType;
    private java.util.ArrayList<String> launchRecipients;
    private DeploymentModel.TargetType selectedTarget;
    private Toolbar toolbar;
    private Toolbar menuToolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private io.reactivex.disposables.Disposable fastLogin;
    /** A launch that waits for the fast login (its call or chat needs the session). */
    private Intent pendingLaunch;
    private final java.util.EnumMap<DeploymentModel.TargetType, View> tabViews = new java.util.EnumMap<>(DeploymentModel.TargetType.class);
    private android.database.ContentObserver badgeObserver;
    private io.reactivex.disposables.CompositeDisposable linkRequests = new io.reactivex.disposables.CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(R.layout.activity_home, savedInstanceState);
        int landing = PreferenceUtil.getInt("landing_page", DeploymentModel.TargetType.MESSAGING.ordinal());
        selectedTarget = DeploymentModel.TargetType.values()[Math.min(landing, DeploymentModel.TargetType.values().length - 1)];
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateToolbarMode);
        refreshTabs();
        refreshDrawer();
        if (savedInstanceState == null) {
            showTab(isTabOffered(selectedTarget) ? selectedTarget : firstOfferedTab());
        } else {
            // Rebuilt (e.g. for a new appearance): the tab whose screen came back stays selected.
            for (DeploymentModel.TargetType target : tabViews.keySet()) {
                if (getSupportFragmentManager().findFragmentByTag(target.name()) != null) {
                    selectedTarget = target;
                }
            }
            markTab(selectedTarget);
        }
        boolean signedIn = XsiSessionManager.getInstance().getCredentials() != null;
        if (!signedIn) {
            startFastLogin();
        } else {
            signInToChatService();
            if (savedInstanceState == null) {
                updateEmergencyLocation();
            }
        }
        // The call screens and call dialogs show over this screen.
        app.call.callbacks.CallingModuleManager.getInstance().attachActivity(this);
        // Room list replies and room dialogs are taken while this screen shows.
        app.actions.MUCManager.getInstance().setActivity(this);
        android.content.IntentFilter signOutFilter = new android.content.IntentFilter("connect.app.SIGN_OUT");
        signOutFilter.addAction("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver, signOutFilter);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new android.content.IntentFilter(getString(R.string.gcm_broadcast_event_name)));
        if (savedInstanceState == null) {
            handleLaunchIntent(getIntent());
            // On mobile data with background data restricted, the user is led to allow it.
            app.actions.PermissionManager.checkUnrestrictedDataAccess(this);
        }
        if (signedIn && getIntent().getStringExtra(NavigationUtil.EXTRA_PHONE_FIELD) != null) {
            requestPhoneNumber();
        }
        booting = isFastLoginRunning();
    }

    @Override
    public void getUiControls(View v) {
        menuToolbar = findViewById(R.id.menu_tool_bar);
        toolbar = findViewById(R.id.content_tool_bar);
        toolbarTitle = menuToolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = menuToolbar.findViewById(R.id.toolbar_subtitle);
        tabViews.put(DeploymentModel.TargetType.MESSAGING, findViewById(R.id.tab_messaging));
        tabViews.put(DeploymentModel.TargetType.RECENT_CALLS, findViewById(R.id.tab_recent_calls));
        tabViews.put(DeploymentModel.TargetType.DIAL_PAD, findViewById(R.id.tab_dial_pad));
        tabViews.put(DeploymentModel.TargetType.LANDING_PAGE, findViewById(R.id.tab_landing_page));
        for (java.util.Map.Entry<DeploymentModel.TargetType, View> tab : tabViews.entrySet()) {
            final DeploymentModel.TargetType target = tab.getKey();
            tab.getValue().setOnClickListener(view -> showTab(target));
        }
    }

    @Override
    public void setupToolbar() {
        final androidx.drawerlayout.widget.DrawerLayout drawer = findViewById(R.id.drawer_layout);
        findViewById(R.id.menu_button).setOnClickListener(view -> {
            refreshDrawer();
            drawer.openDrawer(androidx.core.view.GravityCompat.START);
        });
        com.google.android.material.navigation.NavigationView navigation = findViewById(R.id.navigation_view);
        navigation.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawers();
            return onHomeMenuItemClick(item);
        });
        updateToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Message, call and voicemail changes are dispatched on the database; system
        // notifications on their manager.
        badgeObserver = new android.database.ContentObserver(new android.os.Handler(getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                refreshTabs();
                refreshDrawer();
            }
        };
        org.belrito.iris.datamodel.db.DatabaseManager db = ((IrisApp) getApplication()).getDatabaseManager();
        if (db != null) {
            db.registerObserver(badgeObserver);
        }
        app.actions.SystemNotificationManager.getInstance().registerObserver(badgeObserver);
        refreshTabs();
        refreshDrawer();
    }

    /** How old the voicemail count may get before coming back to this screen refreshes it. */
    private static final long VOICEMAIL_REFRESH_AGE = 60000L;

    @Override
    protected void onResume() {
        super.onResume();
        // The config is downloaded again once a day.
        ((IrisApp) getApplication()).getAppInitializer().refreshConfigIfStale(this);
        if (app.call.callbacks.CallingModuleManager.isInitialized()) {
            app.call.callbacks.CallingModuleManager.getInstance().refreshVoicemailIfStale(VOICEMAIL_REFRESH_AGE);
        }
    }

    @Override
    protected void onStop() {
        org.belrito.iris.datamodel.db.DatabaseManager db = ((IrisApp) getApplication()).getDatabaseManager();
        if (db != null) {
            db.unregisterObserver(badgeObserver);
        }
        app.actions.SystemNotificationManager.getInstance().unregisterObserver(badgeObserver);
        super.onStop();
    }

    /**
     * Started from the launcher with stored credentials: the session is logged in here, since
     * the fast login refreshes this screen's views.
     */
    private void startFastLogin() {
        AppInitializer appInitializer = ((IrisApp) getApplication()).getAppInitializer();
        fastLogin = appInitializer.getSavedCredentials()
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .flatMap(credentials -> appInitializer.fastLogin(this, credentials))
                .subscribeOn(appInitializer.getScheduler())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            Logger2.info(TAG, "Fast login done: " + result);
                            onSessionReady();
                        },
                        error -> {
                            Logger2.error(TAG, "Fast login failed: " + error.getMessage());
                            NavigationUtil.openLogin(this);
                        });
    }

    /**
     * Where the user has the chat service (IrisUtils.isScfEnabled), it signs in with the stored
     * chat login; its conversations then join the messaging tab.
     */
    private void signInToChatService() {
        if (!org.belrito.iris.util.IrisUtils.isScfEnabled()) {
            return;
        }
        app.chat.listener.ScfModuleManager.getInstance().setUnreadListener(() -> runOnUiThread(this::refreshTabs));
        app.chat.listener.ScfModuleManager.getInstance().loginWithStoredProfile(new app.conversation.SignInCallback() {
            @Override
            public void connect() {
                runOnUiThread(() -> refreshTabs());
            }

            @Override
            public void disconnect() {
                Logger2.info(TAG, "Chat service not signed in");
            }
        });
    }

    private boolean isFastLoginRunning() {
        return fastLogin != null && !fastLogin.isDisposed() && booting;
    }

    /**
     * The session is up: the views follow it and a launch that waited for it runs.
     */
    private void onSessionReady() {
        booting = false;
        signInToChatService();
        updateEmergencyLocation();
        refreshTabs();
        refreshDrawer();
        if (pendingLaunch != null) {
            Intent launch = pendingLaunch;
            pendingLaunch = null;
            handleLaunchIntent(launch);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * The telephony server refused the session (its sign-in no longer valid, or the account
     * disabled; XsiSessionManager and CallingModuleManager send these): the user is signed out.
     */
    private final android.content.BroadcastReceiver signOutReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            Logger2.info(TAG, "Sign out from " + intent.getAction());
            if (!XsiSessionManager.getInstance().isSigningOut()) {
                signOut(false);
            }
        }
    };

    /**
     * While the app is open, pushes and room events come as this local broadcast in the push's
     * layout ("message": type, data; GCMListenerService, MUCManager, HttpManager) instead of a
     * notification. Room events are handled as a tap on their notification is (the launch extras
     * of AppInitializer.launchHomeScreen); messages and presence reach the screens through the
     * database.
     */
    private final android.content.BroadcastReceiver pushReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            Bundle message = intent.getBundleExtra("message");
            String type = message != null ? message.getString("type") : null;
            Logger2.info(TAG, "Push while open: " + type);
            String extra = "MucInvite".equals(type) ? "mucinvite" : "GcJoin".equals(type) ? "mucgcjoin"
                    : type != null && type.startsWith("MUC_JOIN_") ? "mucAccessRequest" : null;
            if (extra != null) {
                Bundle data = message.getBundle("data");
                Intent launch = new Intent().putExtra("launch-type", type).putExtra(extra, data != null ? data : new Bundle());
                app.actions.MUCManager.getInstance().handleIntent(HomeScreenActivity.this, launch);
            }
        }
    };

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
        destroyed = true;
        if (fastLogin != null) {
            fastLogin.dispose();
        }
        linkRequests.dispose();
        if (call911Manager != null) {
            call911Manager.releaseEmergencyCall();
        }
        super.onDestroy();
    }

    private com.belrito.android.common.connection.Call911Manager call911Manager;

    /**
     * Signed in: the emergency (911) location update that the config asks for, with the calling
     * account of the config; its dialogs show over this screen.
     */
    private void updateEmergencyLocation() {
        app.calls.prefs.CallPreferences config = com.belrito.android.common.calls.controller.CallController.getInstance()
                .getUCConfiguration();
        call911Manager = new com.belrito.android.common.connection.Call911Manager(this, this, config.getUserName(),
                config.getPassword());
        call911Manager.updateEmergencyLocation();
    }

    @Override
    public void onLocationUpdateAccepted() {
        Logger2.info(TAG, "Emergency location update accepted");
    }

    @Override
    public void onLocationUpdateSkipped() {
        Logger2.info(TAG, "Emergency location update skipped");
    }

    @Override
    public void onLocationUpdateCancelled() {
        Logger2.info(TAG, "Emergency location update cancelled");
    }

    @Override
    public void onVerificationSuccessful() {
        Logger2.info(TAG, "Emergency location verified");
    }

    /**
     * Takes the launch extras of a deep link or notification: a message launch opens its
     * conversation, a call launch dials the number, a room invite or join bundle goes to
     * MUCManager. A call or chat launch that arrives during the fast login waits for it.
     */
    public void handleLaunchIntent(Intent intent) {
        setIntent(intent);
        // The call intents of CallIntentHelper and the call notifications (this is the call
        // activity given to the calling module).
        if (app.call.callbacks.CallingModuleManager.getInstance().handleCallIntent(this, intent)) {
            return;
        }
        if (intent.getStringExtra("launch-action") == null && intent.hasExtra("threadId")) {
            // A message notification's tap: the initializer makes it a message launch.
            ((IrisApp) getApplication()).getAppInitializer().launchHomeScreen(this, intent);
            return;
        }
        launchAction = intent.getStringExtra("launch-action");
        launchType = intent.getStringExtra("launch-type");
        launchRecipients = intent.getStringArrayListExtra("recipients");
        String threadId = intent.getStringExtra("threadId");
        String msgId = intent.getStringExtra("msgId");
        Logger2.info(TAG, "Launch action=" + launchAction + " type=" + launchType + " recipients=" + launchRecipients + " thread=" + threadId);
        if (isFastLoginRunning() && (launchAction != null || threadId != null || hasRoomExtras(intent))) {
            pendingLaunch = intent;
            return;
        }
        if (hasRoomExtras(intent)) {
            app.actions.MUCManager.getInstance().handleIntent(this, intent);
        } else if ("message".equalsIgnoreCase(launchAction) && threadId != null) {
            MessageBean message = null;
            org.belrito.iris.datamodel.db.DatabaseManager db = ((IrisApp) getApplication()).getDatabaseManager();
            if (db != null && msgId != null) {
                message = db.findMessage(msgId);
            }
            if (message == null) {
                // No stored message yet (a new chat from a deep link): the conversation starts
                // empty with the launch's thread, type and recipient.
                message = new MessageBean();
                message.setWindowId(threadId);
                message.setType(launchType);
                if (launchRecipients != null && launchRecipients.size() == 1) {
                    message.setTo(launchRecipients.get(0));
                }
            }
            showConversation(message);
        } else if ("call".equalsIgnoreCase(launchAction) && launchRecipients != null && !launchRecipients.isEmpty()) {
            // The launch type picks the way to call (call-back, call-through, VoIP, ...); a plain
            // number is dialled as typed.
            app.call.callbacks.CallingModuleManager.getInstance().handleDeepLink(launchType != null ? launchType : "", launchRecipients);
        }
    }

    private static boolean hasRoomExtras(Intent intent) {
        return intent.hasExtra("mucinvite") || intent.hasExtra("mucAcceptInviteNotification")
                || intent.hasExtra("mucRejectInviteNotification") || intent.hasExtra("mucgcjoin")
                || intent.hasExtra("mucAcceptGcJoinInviteNotification") || intent.hasExtra("mucRejectGcJoinInviteNotification")
                || intent.hasExtra("mucAccessRequest");
    }

    // ---- tabs ----

    /**
     * Whether the deployment offers the tab: its component is listed (all are when the config
     * lists none), messaging needs the messaging service, the landing page its link.
     */
    public boolean isTabOffered(DeploymentModel.TargetType target) {
        if (!tabViews.containsKey(target)) {
            return false;
        }
        com.belrito.android.umslibrary.model.ConfigDetailsBean config = IrisUtils.getConfigBean();
        DeploymentModel model = config != null ? config.getDeploymentModel() : null;
        if (model != null && !model.isComponentPresent(target.name(), true)) {
            return false;
        }
        switch (target) {
            case MESSAGING:
                return IrisUtils.isMessagingSupported();
            case LANDING_PAGE:
                return model != null && model.getLandingPageLink() != null
                        || !TextUtils.isEmpty(PreferenceUtil.getUserString("landing_page_url", null));
            default:
                return true;
        }
    }

    private DeploymentModel.TargetType firstOfferedTab() {
        for (DeploymentModel.TargetType target : tabViews.keySet()) {
            if (isTabOffered(target)) {
                return target;
            }
        }
        return DeploymentModel.TargetType.RECENT_CALLS;
    }

    private void markTab(DeploymentModel.TargetType target) {
        selectedTarget = target;
        for (java.util.Map.Entry<DeploymentModel.TargetType, View> tab : tabViews.entrySet()) {
            tab.getValue().setSelected(tab.getKey() == target);
        }
    }

    public void showTab(DeploymentModel.TargetType target) {
        markTab(target);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openChatId = null;
        Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
        if (current != null && target.name().equals(current.getTag())) {
            return;
        }
        Fragment screen = createTabFragment(target);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (screen != null) {
            transaction.replace(R.id.content_frame, screen, target.name());
        } else if (current != null) {
            transaction.remove(current);
        }
        transaction.commitNow();
        updateToolbar();
    }

    protected Fragment createTabFragment(DeploymentModel.TargetType target) {
        switch (target) {
            case MESSAGING:
                return new org.belrito.iris.fragments.ConversationListFragment();
            case LANDING_PAGE:
                return new WebLandingFragment();
            case RECENT_CALLS:
                return new org.belrito.iris.fragments.RecentCallsFragment();
            case DIAL_PAD:
                Bundle dialArgs = new Bundle();
                dialArgs.putInt("type", 1);
                NewCallFragment dialer = new NewCallFragment();
                dialer.setArguments(dialArgs);
                return dialer;
            default:
                return null;
        }
    }

    /**
     * Screens on the back stack get the content toolbar; the tabs get the menu toolbar and the
     * tab bar.
     */
    private void updateToolbarMode() {
        boolean screenOpen = getSupportFragmentManager().getBackStackEntryCount() > 0;
        toolbar.setVisibility(screenOpen ? View.VISIBLE : View.GONE);
        menuToolbar.setVisibility(screenOpen ? View.GONE : View.VISIBLE);
        findViewById(R.id.tab_bar).setVisibility(screenOpen ? View.GONE : View.VISIBLE);
        if (!screenOpen) {
            openChatId = null;
        }
    }

    private static void setBadge(TextView badge, int count) {
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    // ---- the menu ----

    private boolean onHomeMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_my_profile) {
            // The user's own profile: photo and presence location (LocationFragment).
            getDialogHelper().showDialogForActivity(new org.belrito.iris.fragments.LocationFragment(), org.belrito.iris.fragments.LocationFragment.TAG);
        } else if (id == R.id.menu_settings) {
            getDialogHelper().showDialogForActivity(new org.belrito.iris.fragments.SettingsFragment(), org.belrito.iris.fragments.SettingsFragment.TAG);
        } else if (id == R.id.menu_call_settings) {
            showCallSettings(getSupportFragmentManager());
        } else if (id == R.id.menu_call_from) {
            // The caller identity for outgoing calls (CallFromFragment; onCallFromDismissed on close).
            showScreen(new org.belrito.iris.fragments.CallFromFragment(), null);
        } else if (id == R.id.menu_voicemail) {
            showScreen(new org.belrito.iris.fragments.VoicemailFragment(), null);
        } else if (id == R.id.menu_favorites) {
            showScreen(new org.belrito.iris.fragments.FavoritesFragment(), null);
        } else if (id == R.id.menu_meeting_settings) {
            showScreen(new org.belrito.iris.fragments.MeetingSettingsFragment(), null);
        } else if (id == R.id.menu_anywhere) {
            // A new reachable-anywhere location (the editor's add mode).
            showScreen(new org.belrito.iris.fragments.LocationEditFragment(), new Bundle());
        } else if (id == R.id.menu_support_links) {
            showScreen(new org.belrito.iris.fragments.WebLinksFragment(), null);
        } else if (id == R.id.menu_assistant) {
            showScreen(new org.belrito.iris.fragments.PaFragment(), null);
        } else if (id == R.id.menu_emergency_location) {
            app.calls.prefs.CallPreferences config = com.belrito.android.common.calls.controller.CallController.getInstance().getUCConfiguration();
            com.belrito.android.common.connection.Call911Manager.updateEmeregencyLocationOnDemand(this, config.getUserName(), config.getPassword());
        } else if (id == R.id.menu_notifications) {
            startActivity(new Intent(this, SystemNotificationsActivity.class));
        } else if (id == R.id.menu_sign_out) {
            signOut(true);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Shows a screen in the content area of the given fragment manager (a tablet dialog's, or
     * this screen's), on its back stack.
     */
    private void showScreen(Fragment fragment, Bundle args, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager == getSupportFragmentManager()) {
            showScreen(fragment, args);
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Shows a screen in the content area, on the back stack; on tablets in the dialog host
     * (CommonDialogFragment), opened for it.
     */
    private void showScreen(Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        if (getResources().getBoolean(R.bool.isTablet)) {
            Fragment host = getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (!(host instanceof org.belrito.iris.fragments.CommonDialogFragment)) {
                host = new org.belrito.iris.fragments.CommonDialogFragment();
                ((org.belrito.iris.fragments.CommonDialogFragment) host).showNow(getSupportFragmentManager(), "CommonDialogFragment");
            }
            showScreen(fragment, null, host.getChildFragmentManager());
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    private android.app.Dialog inviteDialog;

    private Intent pendingNotificationIntent;

    /**
     * The room invite dialog on screen, if any; MUCManager shows one invite at a time.
     */
    public android.app.Dialog getInviteDialog() {
        return inviteDialog;
    }

    public void setInviteDialog(android.app.Dialog inviteDialog) {
        this.inviteDialog = inviteDialog;
    }

    /**
     * A notification tap that arrived before the messaging service was ready, replayed later.
     */
    public void setPendingNotificationIntent(Intent intent) {
        this.pendingNotificationIntent = intent;
    }

    public boolean isInBackground() {
        return !getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
    }

    /**
     * A photo picked on My profile (PhotoPicker starts its picker from this screen) goes to that
     * screen; back from the phone's dialer with an emergency number, the notice on emergency calls
     * over Wi-Fi.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        androidx.fragment.app.Fragment profile = getSupportFragmentManager().findFragmentByTag(org.belrito.iris.fragments.LocationFragment.TAG);
        if (profile != null && (requestCode == org.belrito.iris.crop.PhotoPicker.REQUEST_CAMERA
                || requestCode == org.belrito.iris.crop.PhotoPicker.REQUEST_GALLERY)) {
            profile.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == com.belrito.android.common.connection.Call911Manager.EMERGENCY_DIAL_REQUEST) {
            com.belrito.android.common.connection.Call911Manager.checkEmergencyCalling(this);
        }
    }

    public void showPendingGuestRequests() {
        startActivity(new Intent(this, SystemNotificationsActivity.class));
    }

    /**
     * Called when the active room list gained a room; the room list views follow the
     * mucroomlistupdate change that MUCManager dispatches.
     */
    public void onNewRoomAdded() {
        Logger2.debug(TAG, "New room added to the active room list");
    }

    public void signOut(boolean userInitiated) {
        ((IrisApp) getApplication()).signOut(userInitiated, this);
    }

    /**
     * The user declined the optional update offered on this screen; the session goes on.
     */
    public void onUpdateDeclined(boolean showPrompt) {
        Logger2.debug(TAG, "Optional update declined, prompt " + showPrompt);
    }

    // ---- state asked by the login chain, push and sync ----

    public void prepareFastLogin() {
        Logger2.debug(TAG, "prepareFastLogin");
        booting = true;
    }

    public boolean isBootingApp() {
        return booting;
    }

    public boolean isActivityDestroyed() {
        return destroyed || isFinishing();
    }

    public int getContactSyncState() {
        return contactSyncState;
    }

    public void setContactSyncState(int contactSyncState) {
        this.contactSyncState = contactSyncState;
    }

    public boolean isChatOpen(String owner) {
        return owner != null && owner.equals(openChatId) && !isInBackground();
    }

    /**
     * The selected tab, whose screens take this screen's content toolbar (BaseFragment.setupToolbar);
     * none on tablets, where they open in the dialog host and take its toolbar.
     */
    public DeploymentModel.TargetType getSelectedTarget() {
        return getResources().getBoolean(R.bool.isTablet) ? null : selectedTarget;
    }

    public HomeScreenActivity getActivity() {
        return this;
    }

    // ---- refreshes after login or config changes ----

    public void refreshTabs() {
        for (java.util.Map.Entry<DeploymentModel.TargetType, View> tab : tabViews.entrySet()) {
            tab.getValue().setVisibility(isTabOffered(tab.getKey()) ? View.VISIBLE : View.GONE);
        }
        org.belrito.iris.datamodel.db.DatabaseManager db = ((IrisApp) getApplication()).getDatabaseManager();
        setBadge(findViewById(R.id.badge_unread_messages), (db != null ? db.getUnreadCount() : 0)
                + (IrisUtils.isScfEnabled() ? app.chat.listener.ScfModuleManager.getInstance().getUnreadCount() : 0));
        boolean calling = app.call.callbacks.CallingModuleManager.isInitialized();
        setBadge(findViewById(R.id.badge_missed_calls), calling ? app.call.callbacks.CallingModuleManager.getInstance().getMissedCallCount() : 0);
        setBadge(findViewById(R.id.badge_voicemail), calling ? app.call.callbacks.CallingModuleManager.getInstance().getVoicemailCount() : 0);
    }

    public void refreshDrawer() {
        com.google.android.material.navigation.NavigationView navigation = findViewById(R.id.navigation_view);
        android.view.Menu menu = navigation.getMenu();
        com.belrito.android.umslibrary.model.ConfigDetailsBean config = IrisUtils.getConfigBean();
        menu.findItem(R.id.menu_support_links).setVisible(config != null && config.getLinkBean() != null);
        menu.findItem(R.id.menu_assistant).setVisible(IrisUtils.isAssistantEnabled());
        menu.findItem(R.id.menu_emergency_location).setVisible(com.belrito.android.common.calls.controller.CallController.getInstance() != null
                && com.belrito.android.common.connection.Call911Manager.shouldShowEmergencyLocationUpdateAtWill());
        boolean calling = app.call.callbacks.CallingModuleManager.isInitialized();
        menu.findItem(R.id.menu_voicemail).setVisible(calling && app.call.callbacks.CallingModuleManager.getInstance().isVisualVoicemailEnabled());
        menu.findItem(R.id.menu_meeting_settings).setVisible(calling && app.call.callbacks.CallingModuleManager.getInstance().hasMeetMeRooms());
        app.actions.CallSettingsStore.Feature<?> anywhere = app.actions.CallSettingsStore.getInstance().getFeature(207);
        menu.findItem(R.id.menu_anywhere).setVisible(anywhere != null && anywhere.isEnabled());
        int notifications = app.actions.SystemNotificationManager.getInstance().getCount();
        menu.findItem(R.id.menu_notifications).setTitle(notifications > 0
                ? getString(R.string.system_notifications) + " (" + notifications + ")" : getString(R.string.system_notifications));
    }

    public void refreshProfileViews() {
        updateToolbar();
    }

    public void refreshCallViews() {
        refreshFragmentsUi();
    }

    public void refreshFragmentsUi() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null) {
                fragment.getView().invalidate();
            }
        }
    }

    public void refreshContent() {
        refreshFragmentsUi();
    }

    /** With reloadMenu the menu (badges, tabs) is rebuilt as well. */
    public void refreshContent(boolean reloadMenu) {
        if (reloadMenu) {
            refreshTabs();
            refreshDrawer();
        }
        refreshContent();
    }

    public void refreshMissedCallsUi() {
        refreshTabs();
        refreshCallViews();
    }

    /** The app went to the background: the call views show the state it was left in. */
    public void onAppBackground() {
        refreshCallStatus();
    }

    public void refreshCallerInfo() {
        refreshFragmentsUi();
    }

    public void refreshCallStatus() {
        refreshFragmentsUi();
    }

    public void refreshVoicemailBadge() {
        refreshTabs();
    }

    public void updateSliderList(boolean firstInitialize) {
        refreshDrawer();
    }

    public void updateCallBarText(String callBarText) {
        if (toolbarSubtitle != null) {
            toolbarSubtitle.setText(callBarText);
        }
    }

    public void requestPhoneNumber() {
        String field = getIntent().getStringExtra(NavigationUtil.EXTRA_PHONE_FIELD);
        Logger2.info(TAG, "Phone number requested, field " + field);
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.phone_number)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String number = input.getText().toString().trim();
                    if (!number.isEmpty()) {
                        PreferenceUtil.putUserString("uPhoneNo", number);
                    }
                })
                .show();
    }

    // ---- toolbar ----

    public void setToolbarNavigation(boolean showBack, View.OnClickListener listener, int titleRes) {
        if (toolbar == null) {
            return;
        }
        if (showBack) {
            toolbar.setNavigationIcon(R.drawable.navigation_back);
            toolbar.setNavigationOnClickListener(listener != null ? listener : v -> navigateBack(false));
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        if (titleRes > 0 && title != null) {
            title.setText(titleRes);
        }
    }

    public void setToolbarViews(TextView subtitle, TextView title) {
        this.toolbarSubtitle = subtitle;
        this.toolbarTitle = title;
    }

    public void restoreToolbar() {
        setToolbarNavigation(false, null, -1);
        updateToolbar();
    }

    public void updateToolbar() {
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.app_name);
        }
    }

    public void setDetailsVisible(boolean visible) {
        View details = findViewById(R.id.detail_frame);
        if (details != null) {
            details.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (!visible && getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void setOverlayVisible(boolean visible) {
        View overlay = findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---- navigation ----

    public void navigateBack(boolean isTablet) {
        Fragment host = getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (isTablet && host instanceof org.belrito.iris.fragments.CommonDialogFragment) {
            // The tablet dialog host steps back through its screens, then closes.
            if (host.getChildFragmentManager().getBackStackEntryCount() > 1) {
                host.getChildFragmentManager().popBackStack();
            } else {
                ((org.belrito.iris.fragments.CommonDialogFragment) host).dismiss();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            restoreToolbar();
        }
    }

    public void closeCurrentPage() {
        navigateBack(false);
    }

    public void returnToHome(boolean isTablet) {
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openChatId = null;
        restoreToolbar();
    }

    public void closeCallScreens(boolean isTablet) {
        returnToHome(isTablet);
    }

    public void clearDetailFragment() {
        Fragment detail = getSupportFragmentManager().findFragmentById(R.id.detail_frame);
        if (detail != null) {
            getSupportFragmentManager().beginTransaction().remove(detail).commitAllowingStateLoss();
        }
    }

    public void onNewCallDismissed() {
        restoreToolbar();
    }

    public void onCallFromDismissed() {
        restoreToolbar();
    }

    public void onNativeCallStarted() {
        Logger2.debug(TAG, "Native call started");
    }

    public boolean isCallScreenVisible() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment;
    }

    public boolean isDialerShown() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewCallFragment;
    }

    public boolean isVoicemailScreenShown() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof org.belrito.iris.fragments.VoicemailFragment
                || selectedTarget != null && "VOICEMAIL".equals(selectedTarget.name());
    }

    // ---- screens ----

    public void openChat(MessageBean message) {
        showConversation(message);
    }

    public void showConversation(MessageBean message) {
        openChatId = message.getWindowId();
        Bundle args = new Bundle();
        args.putSerializable("message", message);
        showScreen(new MessageDetailsFragment(), args);
    }

    /**
     * A contact's profile ("contactInfo"), shown in the profile dialog that hosts
     * ContactProfileFragment in its dialog mode.
     */
    public void showContactProfile(Bundle args) {
        org.belrito.iris.fragments.ContactDetailDialogFragment dialog = new org.belrito.iris.fragments.ContactDetailDialogFragment();
        dialog.setArguments(args);
        getDialogHelper().showDialogForActivity(dialog, org.belrito.iris.fragments.ContactDetailDialogFragment.TAG);
    }

    /**
     * The tablet dialog host: CommonDialogFragment shows the screen its "fragmentId" names.
     */
    public void showTabletFragment(Bundle args) {
        org.belrito.iris.fragments.CommonDialogFragment dialog = new org.belrito.iris.fragments.CommonDialogFragment();
        dialog.setArguments(args);
        getDialogHelper().showDialogForActivity(dialog, "CommonDialogFragment");
    }

    public void showFragment(int position, int id, FragmentManager fragmentManager, Bundle args) {
        Logger2.debug(TAG, "showFragment " + position + " " + id);
        showScreen(new NewCallFragment(), args, fragmentManager);
    }

    /**
     * The dial pad over the current screen; position is the caller's call type (1 new call,
     * 2 transfer, 3 conference).
     */
    public void openDialpad(int position, int id, FragmentManager fragmentManager) {
        org.belrito.iris.fragments.DialPadDialogFragment.show(fragmentManager, position);
    }

    public void openContactPicker(Bundle args, FragmentManager fragmentManager) {
        showScreen(new NewCallFragment(), args, fragmentManager);
    }

    public void showCallSettings(FragmentManager fragmentManager) {
        showScreen(new WebCallSettingsFragment(), null, fragmentManager);
    }

    public void showParticipants(Bundle args, FragmentManager fragmentManager) {
        showScreen(new ConferenceParticipantsFragment(), args, fragmentManager);
    }

    public void showArcParticipants(java.util.ArrayList participants, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putSerializable("participants", participants);
        showScreen(new ConferenceParticipantsFragment(), args, fragmentManager);
    }

    public void showArcContent(FragmentManager fragmentManager) {
        showScreen(new ConferenceParticipantsFragment(), null, fragmentManager);
    }

    public void showCallTransfer(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("transfer", args, fragmentManager);
    }

    public void showBlindTransfer(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("blind_transfer", args, fragmentManager);
    }

    public void showCallConference(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("conference", args, fragmentManager);
    }

    public void showModifyConference(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("modify_conference", args, fragmentManager);
    }

    public void showJoin(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("join", args, fragmentManager);
    }

    public void showSetCallReturn(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("call_return", args, fragmentManager);
    }

    public void showIGoogleContacts(FragmentManager fragmentManager) {
        showCallTargetPicker("contacts", null, fragmentManager);
    }

    public void showIGoogleConference(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("conference", args, fragmentManager);
    }

    public void showIGoogleBlindTransfer(FragmentManager fragmentManager) {
        showCallTargetPicker("blind_transfer", null, fragmentManager);
    }

    /**
     * The new-call screen picks the other party of a transfer, conference or join.
     */
    private void showCallTargetPicker(String mode, Bundle args, FragmentManager fragmentManager) {
        Bundle pickerArgs = args != null ? new Bundle(args) : new Bundle();
        pickerArgs.putString("mode", mode);
        showScreen(new NewCallFragment(), pickerArgs, fragmentManager);
    }

    public void showFirstCallNotice() {
        showNotice(R.string.first_call_notice);
    }

    public void showSecondCallNotice() {
        showNotice(R.string.second_call_notice);
    }

    public void showThirdCallNotice() {
        showNotice(R.string.third_call_notice);
    }

    private void showNotice(int messageRes) {
        showInfoDialog(getString(R.string.app_name), getString(messageRes));
    }

    public Dialog showAlertDialog(String title, String message, String positive, String negative,
                                  DialogInterface.OnClickListener listener) {
        return showDialog(title, message, positive, negative, listener);
    }

    // ---- web links ----

    /** The "BWToken" parameter of a link, which gets the user's login token. */
    private static final java.util.regex.Pattern BW_TOKEN = java.util.regex.Pattern.compile("([?&])BWToken(=[^&]*)?(?=&|$)");

    /**
     * From the support links (fromList) the link opens in the in-app viewer
     * (WebLinkDialogFragment), or in the browser when not inApp. From the viewer the link is
     * decoded and handed back: a call settings link (target "csw") to post for, others to load.
     */
    public void openWebLink(LinkBean.Link link, boolean fromList, boolean inApp) {
        if (link == null || link.getUrl() == null) {
            return;
        }
        if (fromList) {
            if (inApp) {
                WebLinkDialogFragment viewer = new WebLinkDialogFragment();
                viewer.setLink(link);
                getDialogHelper().showDialogForActivity(viewer, WebLinkDialogFragment.TAG);
            } else {
                decodeLink(link, url -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))), null);
            }
            return;
        }
        decodeLink(link, url -> {
            Fragment viewer = getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
            if (viewer instanceof WebLinkDialogFragment) {
                if ("csw".equalsIgnoreCase(link.getTarget())) {
                    ((WebLinkDialogFragment) viewer).loadPage(url);
                } else {
                    ((WebLinkDialogFragment) viewer).loadUrl(url);
                }
            }
        }, message -> {
            Fragment viewer = getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
            if (viewer instanceof WebLinkDialogFragment) {
                ((WebLinkDialogFragment) viewer).showErrorPage(message);
            }
        });
    }

    /**
     * A link with target "main" or "csw" opens as a web page screen of the app.
     */
    public void openLinkInApp(LinkBean.Link link) {
        WebLandingFragment page = new WebLandingFragment();
        page.saveLink(link);
        showScreen(page, null);
        // The page, made for the Home tab, turns the back arrow off once its view is made: here it
        // gets the arrow back, under the link's name.
        getSupportFragmentManager().executePendingTransactions();
        setToolbarNavigation(true, null, -1);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(link.getName());
    }

    /**
     * Decodes the link of the web page on screen (the landing page or a page opened by
     * openLinkInApp) and hands the URL back to it.
     */
    public void decodeWebButtonLink(LinkBean.Link link, boolean fromList, boolean inApp) {
        decodeLink(link, url -> {
            Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (page instanceof WebLandingFragment) {
                ((WebLandingFragment) page).loadDecodedUrl(url);
            }
        }, message -> {
            Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (page instanceof WebLandingFragment) {
                ((WebLandingFragment) page).showError(message);
            }
        });
    }

    /**
     * Puts the user's login token into the link's "BWToken" parameter; a link without it
     * ("OptionalBWToken" included: that page is tried without the token first) is used as it is.
     */
    private void decodeLink(LinkBean.Link link, io.reactivex.functions.Consumer<String> onUrl,
                            io.reactivex.functions.Consumer<String> onError) {
        final String url = link.getUrl();
        if (!BW_TOKEN.matcher(url).find()) {
            try {
                onUrl.accept(url);
            } catch (Exception e) {
                Logger2.error(TAG, "Could not open link", e);
            }
            return;
        }
        linkRequests.add(XsiSessionManager.getInstance().fetchHubLogin()
                .firstOrError()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(token -> onUrl.accept(BW_TOKEN.matcher(url)
                                .replaceFirst("$1BWToken=" + java.util.regex.Matcher.quoteReplacement(Uri.encode(token)))),
                        error -> {
                            Logger2.error(TAG, "No login token for the link: " + error.getMessage());
                            if (onError != null) {
                                onError.accept(String.format(getString(R.string.hub_authentication_failed), link.getName()));
                            }
                        }));
    }

    public void closeWebLink() {
        Fragment viewer = getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        if (viewer instanceof WebLinkDialogFragment) {
            ((WebLinkDialogFragment) viewer).dismiss();
        }
    }

    public boolean handleSchemeUrl(Uri uri, WebView webView) {
        if (uri != null && getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            return ((IrisApp) getApplication()).getAppInitializer().handleViewIntent(this, intent);
        }
        return false;
    }

    public void handleAppSchemeUri(Uri uri, WebView webView) {
        handleSchemeUrl(uri, webView);
    }

    // ---- calls and location ----

    public DisposableObserver<Boolean> createRoomCallListener(boolean showErrors, ContactInfo contact) {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean started) {
                Logger2.debug(TAG, "Room call started " + started);
            }

            @Override
            public void onError(Throwable e) {
                if (showErrors) {
                    showInfoDialog(getString(R.string.error), e.getMessage());
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }

    public void checkLocationPermission(PermissionCallback callback) {
        PermissionManager.checkLocationPermission(this, () -> callback.onResult(
                PermissionManager.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)));
    }

    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    /** The location API client of the screen, built on first use; the caller connects it. */
    public com.google.android.gms.common.api.GoogleApiClient getGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();
        }
        return googleApiClient;
    }
}
