package org.belrito.iris.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import org.belrito.iris.util.NavigationUtil;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The main screen after login.
 */
public class HomeScreenActivity extends BaseActivity {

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
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private io.reactivex.disposables.Disposable fastLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(R.layout.activity_home, savedInstanceState);
        int landing = PreferenceUtil.getInt("landing_page", DeploymentModel.TargetType.MESSAGING.ordinal());
        selectedTarget = DeploymentModel.TargetType.values()[Math.min(landing, DeploymentModel.TargetType.values().length - 1)];
        handleLaunchIntent(getIntent());
        if (XsiSessionManager.getInstance().getCredentials() == null) {
            startFastLogin();
        } else if (getIntent().getStringExtra(NavigationUtil.EXTRA_PHONE_FIELD) != null) {
            requestPhoneNumber();
        }
        booting = false;
    }

    @Override
    public void getUiControls(View v) {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarSubtitle = findViewById(R.id.toolbar_subtitle);
    }

    @Override
    public void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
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
                .subscribe(result -> Logger2.info(TAG, "Fast login done: " + result),
                        error -> {
                            Logger2.error(TAG, "Fast login failed: " + error.getMessage());
                            NavigationUtil.openLogin(this);
                        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (fastLogin != null) {
            fastLogin.dispose();
        }
        super.onDestroy();
    }

    /**
     * Takes the launch extras of a deep link or notification: a message launch opens its
     * conversation, a call launch opens the dial pad with the number.
     */
    public void handleLaunchIntent(Intent intent) {
        setIntent(intent);
        launchAction = intent.getStringExtra("launch-action");
        launchType = intent.getStringExtra("launch-type");
        launchRecipients = intent.getStringArrayListExtra("recipients");
        String threadId = intent.getStringExtra("threadId");
        Logger2.info(TAG, "Launch action=" + launchAction + " type=" + launchType + " recipients=" + launchRecipients + " thread=" + threadId);
        if ("message".equalsIgnoreCase(launchAction) && threadId != null) {
            openChatId = threadId;
            Bundle args = new Bundle();
            args.putString("threadId", threadId);
            args.putString("launch-type", launchType);
            showScreen(new MessageDetailsFragment(), args);
        } else if ("call".equalsIgnoreCase(launchAction) && launchRecipients != null && !launchRecipients.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("number", launchRecipients.get(0));
            showScreen(new NewCallFragment(), args);
        }
    }

    public String getLaunchAction() {
        return launchAction;
    }

    public String getLaunchType() {
        return launchType;
    }

    public java.util.ArrayList<String> getLaunchRecipients() {
        return launchRecipients;
    }

    /**
     * Shows a screen in the content area, on the back stack.
     */
    private void showScreen(Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        if (findViewById(R.id.content_frame) == null || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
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

    public Intent getPendingNotificationIntent() {
        return pendingNotificationIntent;
    }

    /**
     * True while this screen is not at least started (another app or screen is in front).
     */
    public boolean isInBackground() {
        return !getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
    }

    /**
     * Pending guest join requests are listed with the other system notifications.
     */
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

    /** Whether the conversation of this owner (thread id or sender) is on screen. */
    public boolean isChatOpen(String owner) {
        return owner != null && owner.equals(openChatId) && !isInBackground();
    }

    public DeploymentModel.TargetType getSelectedTarget() {
        return selectedTarget;
    }

    /**
     * The home screen itself (callers that hold the home screen as a host).
     */
    public HomeScreenActivity getActivity() {
        return this;
    }

    // ---- refreshes after login or config changes ----

    public void refreshTabs() {
        invalidateOptionsMenu();
    }

    public void refreshDrawer() {
        invalidateOptionsMenu();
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
            invalidateOptionsMenu();
        }
        refreshContent();
    }

    /** The missed-call count changed. */
    public void refreshMissedCallsUi() {
        invalidateOptionsMenu();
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
        invalidateOptionsMenu();
    }

    public void updateSliderList(boolean firstInitialize) {
        refreshDrawer();
    }

    public void updateCallBarText(String callBarText) {
        if (toolbarSubtitle != null) {
            toolbarSubtitle.setText(callBarText);
        }
    }

    /**
     * Asks for the user's phone number when none is stored.
     */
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
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(listener != null ? listener : v -> navigateBack(false));
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
        if (titleRes > 0 && toolbarTitle != null) {
            toolbarTitle.setText(titleRes);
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
    }

    public void setOverlayVisible(boolean visible) {
        View overlay = findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---- navigation ----

    public void navigateBack(boolean isTablet) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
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
        return selectedTarget != null && "VOICEMAIL".equals(selectedTarget.name());
    }

    // ---- screens ----

    public void openChat(MessageBean message) {
        showConversation(message);
    }

    public void showConversation(MessageBean message) {
        openChatId = message.getWindowId();
        Bundle args = new Bundle();
        args.putString("threadId", message.getWindowId());
        args.putString("launch-type", message.getType());
        showScreen(new MessageDetailsFragment(), args);
    }

    public void showContactProfile(Bundle args) {
        showScreen(new ContactProfileFragment(), args);
    }

    public void showTabletFragment(Bundle args) {
        showScreen(new NewCallFragment(), args);
    }

    public void showFragment(int position, int id, FragmentManager fragmentManager, Bundle args) {
        Logger2.debug(TAG, "showFragment " + position + " " + id);
        showScreen(new NewCallFragment(), args);
    }

    public void openDialpad(int position, int id, FragmentManager fragmentManager) {
        showScreen(new NewCallFragment(), null);
    }

    public void openContactPicker(Bundle args, FragmentManager fragmentManager) {
        showScreen(new NewCallFragment(), args);
    }

    public void showCallSettings(FragmentManager fragmentManager) {
        showScreen(new WebCallSettingsFragment(), null);
    }

    public void showParticipants(Bundle args, FragmentManager fragmentManager) {
        showScreen(new ConferenceParticipantsFragment(), args);
    }

    public void showArcParticipants(java.util.ArrayList participants, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putSerializable("participants", participants);
        showScreen(new ConferenceParticipantsFragment(), args);
    }

    public void showArcContent(FragmentManager fragmentManager) {
        showScreen(new ConferenceParticipantsFragment(), null);
    }

    public void showCallTransfer(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("transfer", args);
    }

    public void showBlindTransfer(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("blind_transfer", args);
    }

    public void showCallConference(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("conference", args);
    }

    public void showModifyConference(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("modify_conference", args);
    }

    public void showJoin(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("join", args);
    }

    public void showSetCallReturn(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("call_return", args);
    }

    public void showIGoogleContacts(FragmentManager fragmentManager) {
        showCallTargetPicker("contacts", null);
    }

    public void showIGoogleConference(Bundle args, FragmentManager fragmentManager) {
        showCallTargetPicker("conference", args);
    }

    public void showIGoogleBlindTransfer(FragmentManager fragmentManager) {
        showCallTargetPicker("blind_transfer", null);
    }

    /**
     * The new-call screen picks the other party of a transfer, conference or join.
     */
    private void showCallTargetPicker(String mode, Bundle args) {
        Bundle pickerArgs = args != null ? new Bundle(args) : new Bundle();
        pickerArgs.putString("mode", mode);
        showScreen(new NewCallFragment(), pickerArgs);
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

    public void openWebLink(LinkBean.Link link, boolean fromList, boolean inApp) {
        if (link == null || link.getUrl() == null) {
            return;
        }
        if (inApp) {
            openLinkInApp(link);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
        }
    }

    public void openLinkInApp(LinkBean.Link link) {
        Bundle args = new Bundle();
        args.putString("url", link.getUrl());
        showScreen(new WebLandingFragment(), args);
    }

    public void decodeWebButtonLink(LinkBean.Link link, boolean fromList, boolean inApp) {
        openWebLink(link, fromList, inApp);
    }

    public void closeWebLink() {
        navigateBack(false);
    }

    /**
     * Links with the app's own scheme are handled as deep links; true when handled.
     */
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

    /**
     * Observer of a room call: errors are shown to the user.
     */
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
