/*
 * Coordinates all VoIP calling through one process-wide instance that the constructor stores for
 * getInstance. configure must run before calls work: it reads the configuration XML and builds the
 * SIP call manager, audio controller, intent and notification helpers and XSI call manager, and
 * until then most call methods return early or empty because sipCallManager is null. Engine events
 * come in through the CallEventListener methods, which stop tones, run the call timer,
 * notifications and audio, and mostly end in refreshCallScreen, which updates the proximity wake
 * lock, the call screen and the registered DialogHelpers. User actions from the screens travel the
 * other way, into SipCallManager, the audio controller or XsiCallManager, and deinit stops the
 * timer, ringtone, engine and notifications and marks the controller unconfigured.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.ImageView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.Lifecycle;

import app.bluetooth.headset.BluetoothListener;
import app.calls.PushNotificationQueue;
import app.calls.PushRegistration;
import app.calls.RingSplashNotification;
import app.calls.prefs.AppPreferences;
import app.calls.prefs.CallPreferences;
import app.calls.prefs.SynchronizedPreferences;
import app.logging.Logger2;
import app.util.ColorProvider;
import app.wakelock.WakeLockManager;
import app.xsi.XsiService;
import app.xsi.error.SearchError;
import app.xsi.conference.ConferenceData;

import client.android.common.features.conversation.CallerInfoLookup;

import com.belrito.android.common.activity.DialogHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.common.sip.CallEventListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.RingSplashInfo;
import com.belrito.xsicore.XsiManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The centre of the calling module. It owns the SIP call engine (VoIPManager, SipCallManager,
 * SipConnectionManager), audio routing, tones, call notifications and the XSI call manager; it
 * turns the engine's call events into call-screen updates and app callbacks (ICallCallbacks),
 * and carries out what the call screens ask for.
 */
public class CallController implements ICallController, CallEventListener,
        IAudioController.SpeakerphoneListener, CallTimerListener {

    private static final String TAG = Logger2.tagFor(CallController.class);

    /** Reasons given to ICallCallbacks.requestNumber. */
    public static final int REQUEST_NEW_CALL = 1;
    /**
     * requestNumber stores the transfer, conference and new-call reasons in pendingRequest; the
     * room-participants and dialpad reasons go straight to the callbacks.
     */
    public static final int REQUEST_TRANSFER = 2;
    public static final int REQUEST_CONFERENCE = 3;
    public static final int REQUEST_ROOM_PARTICIPANTS = 4;
    public static final int REQUEST_DIALPAD = 5;

    /**
     * Assigned early in the constructor, before its other fields are built; null until the first
     * controller is constructed and replaced by each later one.
     */
    private static CallController instance;

    /**
     * The application context when there is one, so the long-lived singleton holds no activity.
     */
    private final Context context;

    private final ICallCallbacks callbacks;

    /**
     * Filled by readConfiguration and never replaced, so settings absent from newer XML keep their
     * earlier values across configure and updateConfiguration.
     */
    private CallPreferences ucConfiguration = new CallPreferences();

    private final SynchronizedPreferences preferenceManager;

    private ColorProvider colorProvider;

    private final VoIPManager voipManager;

    private final PhoneCallStateHandler phoneCallStateHandler;

    private final CallTonePlayer callTonePlayer;

    private final SipConnectionManager sipConnectionManager;

    private SipCallManager sipCallManager;

    private AudioController audioController;

    private CallNotificationManager callNotificationManager;

    private CallIntentHelper callIntentHelper;

    private XsiService xsiRequestManager;

    private XsiCallManager xsiCallManager;

    private XsiManager xsiManager;

    private m callSettingsData;

    /**
     * The value that callSettingsData replaced; set only when a previous value existed (see
     * setCallSettingsData).
     */
    private m lastCallSettingsData;

    private CallEventsListener fragmentListener;

    /**
     * Copy-on-write lists let listeners be added or removed while onCallTerminated or
     * refreshCallScreen are iterating over them.
     */
    private final List<EndCallListener> endCallListeners = new CopyOnWriteArrayList<EndCallListener>();

    private final List<DialogHelper> activeCallsUpdateListeners = new CopyOnWriteArrayList<DialogHelper>();

    /**
     * A plain list guarded by synchronizing on itself; while it is non-empty
     * updateProximityWakeLock releases the proximity wake lock.
     */
    private final List<Dialog> proximityDialogs = new ArrayList<Dialog>();

    private WakeLockManager wakeLockManager;

    private ICallRequestMode chooserMode;

    /**
     * Kept from requestNumber until onNumberChosen consumes it; onNumberChosen then resets both
     * fields to a new SIP call.
     */
    private int pendingRequest = REQUEST_NEW_CALL;

    private boolean pendingRequestIsXsi;

    /**
     * An upgrade request still waiting for the user's answer, kept so a call screen created later
     * can show it; cleared on the answer and when the last call ends.
     */
    private VideoUpgradeListener pendingVideoUpgrade;

    private Timer callTimer;

    private MediaPlayer ringtone;

    private Dialog blockingSpinner;

    private String configXml;

    /**
     * The four licence flags default to true until configure or updateConfiguration sets them.
     */
    private boolean audioLicensed = true;

    private boolean videoLicensed = true;

    private boolean uvsAudioLicensed = true;

    private boolean uvsVideoLicensed = true;

    private boolean callUiEnabled = true;

    private boolean ignoreRemoteOffice;

    /**
     * True from the end of configure until deinit.
     */
    private volatile boolean initCompleted;

    private volatile boolean pnConnected;

    /**
     * True from onStartHandover until onHandoverCompleted or until the last call ends.
     */
    private volatile boolean inHandover;

    /**
     * Starts true; AppLifecycleObserver can change it only once the constructor's posted task has
     * added it on the main thread.
     */
    private volatile boolean appInForeground = true;

    private volatile boolean callScreenVisible;

    private boolean videoRemoteViewZoomEnabled;

    /**
     * Both counters are read and written only inside synchronized methods.
     */
    private int vmCount;

    private int newMissedCallsCount;

    private int tokenType;

    private boolean loggingEnabled;

    private boolean packetLossLoggingEnabled;

    private String logFolderPath;

    private final AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();

    /**
     * Sets callScreenVisible on resume and pause of whichever lifecycle this observer is added to,
     * as returned by getCallFragmentLifecycleObserver.
     */
    private final DefaultLifecycleObserver callFragmentLifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onResume(LifecycleOwner owner) {
            callScreenVisible = true;
        }

        @Override
        public void onPause(LifecycleOwner owner) {
            callScreenVisible = false;
        }
    };

    /**
     * Headset connection and audio-state events only refresh the screen; AudioController gets this
     * listener in prepareForCall and drops it in release.
     */
    private final BluetoothListener bluetoothListener = new BluetoothListener() {
        @Override
        public void onBluetoothHeadsetConnected() {
            refreshCallScreen();
        }

        @Override
        public void onBluetoothHeadsetDisconnected() {
            refreshCallScreen();
        }

        @Override
        public void onBluetoothCallButtonPressed() {
            // The headset button answers a ringing or waiting call when there is one, otherwise
            // hangs up the current call; a long press hangs up in either case.
            Call incoming = getIncomingCall();
            if (incoming != null) {
                acceptIncomingCall(incoming.getId(), false);
            } else {
                endCall();
            }
        }

        @Override
        public void onBluetoothCallButtonLongPressed() {
            endCall();
        }

        @Override
        public void onAudioStateChanged(int state) {
            refreshCallScreen();
        }
    };

    /**
     * Tracks whether the app is in the foreground (see the generated lifecycle adapter).
     */
    public class AppLifecycleObserver implements LifecycleObserver {

        /**
         * ProcessLifecycleOwner's START and STOP follow the app as a whole, not any single
         * activity.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            appInForeground = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            appInForeground = false;
        }
    }

    /**
     * After construction only the phone-state receiver, tone player and connection manager are
     * ready; SIP calling, audio and notifications wait for configure.
     */
    CallController(Context context, ICallCallbacks callbacks) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = callbacks;
        // getInstance returns this object from here on, even while the rest of the constructor is
        // still running.
        instance = this;
        this.preferenceManager = new SynchronizedPreferences(this.context);
        this.voipManager = new VoIPManager();
        this.phoneCallStateHandler = new PhoneCallStateHandler(this.context);
        // A failed registration is only logged, and construction carries on without phone-state
        // broadcasts.
        try {
            this.context.registerReceiver(phoneCallStateHandler,
                    new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        } catch (RuntimeException e) {
            Logger2.error(TAG, "phone state receiver not registered", e);
        }
        this.callTonePlayer = new CallTonePlayer(this.context);
        this.sipConnectionManager = new SipConnectionManager(this.context, voipManager, callbacks);
        // Observers are added on the main thread.
        new Handler(Looper.getMainLooper()).post(
                () -> ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver));
    }

    public static CallController getInstance() {
        return instance;
    }

    // ---------------------------------------------------------------- configuration

    @Override
    public void configure(String configXml, boolean videoLicensed, boolean uvsVideoLicensed,
                          boolean audioLicensed, boolean uvsAudioLicensed, boolean callUiEnabled,
                          boolean ignoreRemoteOffice, CallerInfoLookup callerInfoLookup,
                          XsiService xsiRequestManager, Class<?> callActivityClass) {
        // The XML is stored for hasUCConfiguration before parsing; a parse failure is logged
        // inside readConfiguration and configure carries on.
        this.configXml = configXml;
        readConfiguration(configXml);
        this.videoLicensed = videoLicensed;
        this.uvsVideoLicensed = uvsVideoLicensed;
        this.audioLicensed = audioLicensed;
        this.uvsAudioLicensed = uvsAudioLicensed;
        this.callUiEnabled = callUiEnabled;
        this.ignoreRemoteOffice = ignoreRemoteOffice;
        this.xsiRequestManager = xsiRequestManager;

        // Each configure call builds fresh managers that replace the previous ones; the controller
        // registers itself as the engine's call event listener.
        sipCallManager = new SipCallManager(context, this, voipManager, phoneCallStateHandler, callerInfoLookup);
        sipCallManager.setCallEventListener(this);
        audioController = new AudioController(context, sipCallManager,
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE), this);
        callIntentHelper = new CallIntentHelper(context, callActivityClass);
        callNotificationManager = new CallNotificationManager(context, callActivityClass);
        xsiCallManager = new XsiCallManager(xsiRequestManager);
        // Set last, so isInitCompleted and isSipActive turn true only once every manager above
        // exists.
        initCompleted = true;
        Logger2.info(TAG, "configured");
    }

    @Override
    public void updateConfiguration(String configXml, boolean videoLicensed, boolean uvsVideoLicensed,
                                    boolean audioLicensed, boolean uvsAudioLicensed) {
        // Empty XML keeps the current configuration, so only the licence flags change; non-empty
        // XML is parsed over the existing preferences.
        if (!TextUtils.isEmpty(configXml)) {
            this.configXml = configXml;
            readConfiguration(configXml);
        }
        this.videoLicensed = videoLicensed;
        this.uvsVideoLicensed = uvsVideoLicensed;
        this.audioLicensed = audioLicensed;
        this.uvsAudioLicensed = uvsAudioLicensed;
    }

    @Override
    public void recreateXsiManagers(XsiService xsiRequestManager) {
        this.xsiRequestManager = xsiRequestManager;
        // The event-channel state and screen listener are read before release so they can be
        // carried over to the new manager.
        boolean listening = xsiCallManager != null && xsiCallManager.isListening();
        XsiCallEventsListener screen = xsiCallManager != null ? xsiCallManager.getUIListener() : null;
        if (xsiCallManager != null)
            xsiCallManager.release();
        xsiCallManager = new XsiCallManager(xsiRequestManager);
        // Cleared so that getXsiManager builds a new one on its next use.
        xsiManager = null;
        // The new manager listens to the server's call events as the old one did, for the
        // remote call screen that shows.
        xsiCallManager.setUIListener(screen);
        if (listening)
            xsiCallManager.startEventChannel();
    }

    public void startXsiCallManager() {
        // An existing manager is kept as is; a new one is built only when none exists and an XSI
        // service has been set.
        if (xsiCallManager == null && xsiRequestManager != null)
            xsiCallManager = new XsiCallManager(xsiRequestManager);
    }

    @Override
    public void deinit() {
        // The session ends: the telephony server stops pushing this user's calls to the device.
        PushRegistration.deregisterAsync();
        stopCallTimer();
        stopRingtone();
        // The instance stays reachable through getInstance after deinit, and a later configure
        // builds its managers again.
        voipManager.unload();
        if (xsiCallManager != null)
            xsiCallManager.release();
        if (callNotificationManager != null) {
            callNotificationManager.cancelIncomingCallNotification();
            callNotificationManager.stopCallingNotificationService();
        }
        // ucConfiguration and the managers are kept; only configXml and initCompleted are reset,
        // so hasUCConfiguration and isSipActive read false afterwards.
        configXml = null;
        initCompleted = false;
    }

    /**
     * Fills the call preferences from the configuration XML: the user name and password, the
     * domain and proxy of its &lt;sip&gt; section, the gateway, timeout, locationUpdateEnabled,
     * verifyLocation, locationUpdateAtWill and callPriority of its &lt;emergency&gt; section, and the calling options that it names like the preferences do
     * (callBackEnabled, callThroughEnabled, nativeCallingEnabled, roomsEnabled, conferenceEnabled,
     * mobileCallRoutingEnabled, mobileCallEnabled, callServicesSyncEnabled, outgoingCallOptionEnabled,
     * conferenceType), and dualPersonaEnabled as the persona setting.
     * The domain is also the account name that numbers are dialled at (CallUtils.toSipUri). Other
     * elements are skipped.
     */
    private void readConfiguration(String configXml) {
        if (TextUtils.isEmpty(configXml))
            return;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(configXml));
            // A stack of the open element names; after the end tag's own name is popped, its top
            // is the parent, which tells sip and emergency children apart.
            ArrayList<String> path = new ArrayList<String>();
            String text = null;
            String domain = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    path.add(parser.getName());
                    text = null;
                } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    // Whitespace-only text such as indentation is ignored, and kept text is
                    // trimmed.
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    // Example: for a domain element holding "d" inside sip, the end of domain pops
                    // "domain", leaves section "sip" and value "d"; the end of sip then finds text
                    // null and is skipped.
                    String name = path.remove(path.size() - 1);
                    String section = path.isEmpty() ? "" : path.get(path.size() - 1);
                    // Only elements with text and no child elements carry a value.
                    String value = text;
                    text = null;
                    if (value == null)
                        continue;
                    // Any value other than "true" in some letter case, such as "1" or "yes", turns
                    // a flag off.
                    boolean on = "true".equalsIgnoreCase(value);
                    if ("sip".equals(section) && "domain".equals(name)) {
                        domain = value;
                        ucConfiguration.setSipDomain(value);
                        ucConfiguration.setAccountName(value);
                    } else if ("sip".equals(section) && "proxy".equals(name)) {
                        ucConfiguration.setProxyAddress(value);
                    } else if ("username".equals(name)) {
                        // username and password match under any parent element, not only under
                        // sip, and the user name is also stored as the user URI.
                        ucConfiguration.setUserName(value);
                        ucConfiguration.setUserUri(value);
                    } else if ("password".equals(name)) {
                        ucConfiguration.setPassword(value);
                    } else if ("emergency".equals(section) && "gateway".equals(name)) {
                        ucConfiguration.setGateway(value);
                    } else if ("emergency".equals(section) && "timeout".equals(name) && TextUtils.isDigitsOnly(value)
                            && !value.isEmpty()) {
                        // Only a digit string reaches parseInt, e.g. "30" gives 30; "30s" or "-1"
                        // is skipped and the old timeout stays.
                        ucConfiguration.setTimeout(Integer.parseInt(value));
                    } else if ("emergency".equals(section) && "locationUpdateEnabled".equals(name)) {
                        // read by Call911Manager as "location update on" and "verified (advanced) mode"
                        ucConfiguration.setSilentRinging(on);
                    } else if ("emergency".equals(section) && "verifyLocation".equals(name)) {
                        ucConfiguration.setAutoConnect(on);
                    } else if ("emergency".equals(section) && "locationUpdateAtWill".equals(name)) {
                        // read by Call911Manager.shouldShowEmergencyLocationUpdateAtWill
                        ucConfiguration.setDialOut(on);
                    } else if ("emergency".equals(section) && "callPriority".equals(name)) {
                        ucConfiguration.setCallPriority(value);
                    } else if ("callBackEnabled".equals(name)) {
                        ucConfiguration.setCallBackEnabled(on);
                    } else if ("callThroughEnabled".equals(name)) {
                        ucConfiguration.setCallThroughEnabled(on);
                    } else if ("nativeCallingEnabled".equals(name)) {
                        ucConfiguration.setNativeCallEnabled(on);
                    } else if ("roomsEnabled".equals(name)) {
                        ucConfiguration.setRoomsEnabled(on);
                    } else if ("conferenceEnabled".equals(name)) {
                        ucConfiguration.setConferenceEnabled(on);
                    } else if ("mobileCallRoutingEnabled".equals(name)) {
                        ucConfiguration.setMobileCallRoutingEnabled(on);
                    } else if ("mobileCallEnabled".equals(name)) {
                        ucConfiguration.setMobileCallEnabled(on);
                    } else if ("callServicesSyncEnabled".equals(name)) {
                        ucConfiguration.setCallServicesSyncEnabled(on);
                    } else if ("outgoingCallOptionEnabled".equals(name)) {
                        ucConfiguration.setOutgoingCallOptionEnabled(on);
                    } else if ("conferenceType".equals(name)) {
                        // Unlike the flags around it, conferenceType is stored as its raw text.
                        ucConfiguration.setConferenceType(value);
                    } else if ("dualPersonaEnabled".equals(name)) {
                        ucConfiguration.setPersonaEnabled(on);
                    }
                }
            }
            // Called once after the whole document, with null when no domain element appeared
            // inside sip.
            ucConfiguration.setDomainIfMissing(domain);
        } catch (XmlPullParserException | IOException e) {
            Logger2.error(TAG, "configuration not read", e);
        }
    }

    public boolean isInitCompleted() {
        return initCompleted;
    }

    public boolean hasUCConfiguration() {
        // Reflects the last non-empty XML given; updateConfiguration with empty XML leaves it as
        // it is, and deinit clears it.
        return !TextUtils.isEmpty(configXml);
    }

    // ---------------------------------------------------------------- getters

    public Context getContext() {
        return context;
    }

    public CallPreferences getUCConfiguration() {
        // The live object, so callers see later readConfiguration changes and their own writes
        // change the controller's settings.
        return ucConfiguration;
    }

    public SynchronizedPreferences getPreferenceManager() {
        return preferenceManager;
    }

    @Override
    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    /**
     * Built on first use when no provider was set, and kept after that.
     */
    public ColorProvider getColorProvider() {
        if (colorProvider == null)
            colorProvider = new ColorProvider();
        return colorProvider;
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    public VoIPManager getVoipManager() {
        return voipManager;
    }

    @Override
    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    public XsiCallManager getXsiCallManager() {
        return xsiCallManager;
    }

    public XsiService getXsiRequestManager() {
        return xsiRequestManager;
    }

    public boolean hasXSIRequestManager() {
        return xsiRequestManager != null;
    }

    /**
     * Built on first use after a reset to null; returns null while no XSI service is set.
     */
    public synchronized XsiManager getXsiManager() {
        if (xsiManager == null && xsiRequestManager != null)
            xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
        return xsiManager;
    }

    public synchronized void clearXsiManager() {
        xsiManager = null;
    }

    public CallIntentHelper getCallIntentHelper() {
        return callIntentHelper;
    }

    @Override
    public CallNotificationManager getAppNotificationManager() {
        return callNotificationManager;
    }

    public LifecycleObserver getCallFragmentLifecycleObserver() {
        return callFragmentLifecycleObserver;
    }

    public m getCachedCallSettingsData() {
        return callSettingsData;
    }

    /**
     * Fetches from the server when an XSI service exists, which may throw SearchError; otherwise
     * returns the stored value unchanged.
     */
    public m getCallSettingsData() throws SearchError {
        if (xsiRequestManager != null)
            setCallSettingsData(xsiRequestManager.getCallFeatures());
        return callSettingsData;
    }

    public m getLastCallSettingsData() {
        // Falls back to the current value until a second value has been stored.
        return lastCallSettingsData != null ? lastCallSettingsData : callSettingsData;
    }

    public void setCallSettingsData(m data) {
        // Example: storing A and then B leaves last at A; storing A, null and then B also leaves
        // last at A, since a null current value is never moved over.
        if (callSettingsData != null)
            lastCallSettingsData = callSettingsData;
        callSettingsData = data;
    }

    public ConferenceData getConferenceData(String user, String commandSum, String roomId) {
        return callbacks.getConferenceData(user, commandSum, roomId);
    }

    public CharSequence getApplicationName() {
        return callbacks.getApplicationName();
    }

    public String getBusinessPhoneNumber() {
        return callbacks.getBusinessPhoneNumber();
    }

    public boolean toShowNumberOnLogin() {
        return callbacks.toShowNumberOnLogin();
    }

    public Bitmap getCallNotificationDisplayImage(Call call) {
        return callbacks.getCallNotificationDisplayImage(call);
    }

    public String getNameDisplayOrder() {
        return callbacks.getNameDisplayOrder();
    }

    public String getCallPushToken() {
        return callbacks.getCallPushToken();
    }

    public void clearRestoreInfo() {
        callbacks.clearRestoreInfo();
    }

    public String getCurrentUsername() {
        // Null while no XSI service is set, as is the password getter below.
        return xsiRequestManager != null ? xsiRequestManager.getUsername() : null;
    }

    public String getCurrentPassword() {
        return xsiRequestManager != null ? xsiRequestManager.getPassword() : null;
    }

    public int getTokenType() {
        return tokenType;
    }

    /**
     * A "tablet" form factor from the callbacks decides on its own; otherwise a smallest width of
     * 600 dp counts as a tablet and 599 does not.
     */
    public boolean isTablet() {
        if ("tablet".equalsIgnoreCase(callbacks.getFormFactor()))
            return true;
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public boolean isScreenOff() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen is treated as on.
        return powerManager != null && !powerManager.isInteractive();
    }

    @Override
    public ICallRequestMode getChooserMode() {
        return chooserMode;
    }

    @Override
    public void setLoggingInfo(boolean enable, boolean enablePacketLoss, String logFolderPath) {
        this.loggingEnabled = enable;
        this.packetLossLoggingEnabled = enablePacketLoss;
        this.logFolderPath = logFolderPath;
    }

    // ---------------------------------------------------------------- licences and state

    @Override
    public boolean isAudioEnabled() {
        return audioLicensed;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoLicensed;
    }

    @Override
    public boolean isUvsAudioEnabled() {
        return uvsAudioLicensed;
    }

    @Override
    public boolean isUvsVideoEnabled() {
        return uvsVideoLicensed;
    }

    public boolean ignoreRemoteOffice() {
        return ignoreRemoteOffice;
    }

    public boolean isVideoAvailable() {
        return videoLicensed && ucConfiguration.isVideoEnabled();
    }

    public boolean isSipConnected() {
        // SIP counts as connected only while audio is licensed.
        return audioLicensed && voipManager.isSipConnected();
    }

    public boolean isOneTimeVoipReady() {
        return voipManager.isOneTimeVoipReady();
    }

    public boolean isSipActive() {
        // Also false before configure and after deinit.
        return audioLicensed && initCompleted && voipManager.isInitialized();
    }

    @Override
    public boolean isNativeCallInProgress() {
        return phoneCallStateHandler.isPhoneCallInProgress();
    }

    public boolean canCallEmergencyNumbers() {
        return phoneCallStateHandler.canCallEmergencyNumbers();
    }

    public boolean hasXsiCall() {
        return xsiCallManager != null && xsiCallManager.hasCalls();
    }

    public boolean hasBluetoothHardware() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean arePNConnected() {
        return pnConnected;
    }

    public void onPNRegisterSuccesfull() {
        pnConnected = true;
    }

    public void onPNRegisterFailed() {
        pnConnected = false;
    }

    public boolean isVoipOnCellularAndEnabledOrOnWiFI() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null)
            return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities == null)
            return false;
        // Only a network that is cellular without Wi-Fi consults the VoIP-over-cellular setting;
        // any other active network returns true, and no active network returns false.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return AppPreferences.isVoipOverCellularEnabled();
        return true;
    }

    public void setVOIPOverCellularState(boolean enabled) {
        voipManager.setVOIPOverCellularState(enabled);
    }

    public boolean shouldShowVoipCallWarning() {
        // The warning is wanted only while AppLifecycleObserver reports the app in the background.
        return !appInForeground;
    }

    public String getFacCallPark() {
        return voipManager.getFacCallPark();
    }

    public String getFacCallRetrieve() {
        return voipManager.getFacCallRetrieve();
    }

    public String getFacCallPull() {
        return voipManager.getFacCallPull();
    }

    public String getFacPNRetrieve() {
        return voipManager.getFacPNRetrieve();
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return videoRemoteViewZoomEnabled;
    }

    public boolean isInHandover() {
        return inHandover;
    }

    // ---------------------------------------------------------------- calls

    @Override
    public ArrayList<Call> getAllCalls() {
        if (sipCallManager == null)
            return new ArrayList<Call>();
        // A copy, so callers can iterate while the engine changes its own list; empty before
        // configure.
        return new ArrayList<Call>(sipCallManager.getCallsList());
    }

    @Override
    public Call getCurrentCall() {
        // Null before configure and when no call is current.
        return sipCallManager != null ? sipCallManager.getCurrentCall() : null;
    }

    public Call getCall(int callId) {
        return sipCallManager != null ? sipCallManager.getCallById(callId) : null;
    }

    public Call getBackgroundCall() {
        if (sipCallManager == null)
            return null;
        ArrayList<Call> others = sipCallManager.getOtherCalls();
        // The first of the other calls stands for the background call; any further ones are not
        // returned here.
        return others.isEmpty() ? null : others.get(0);
    }

    public boolean hasBackgroundCalls() {
        return getBackgroundCall() != null;
    }

    public Call getIncomingCall() {
        for (Call call : getAllCalls()) {
            // 2: incoming, 4: waiting
            if (call.getState() == 2 || call.getState() == 4)
                return call;
        }
        return null;
    }

    public String getDisplayName(Call call) {
        if (call == null)
            return "";
        // Room calls prefer the name the callbacks supply; an empty name falls back to the call's
        // own display name.
        if (call.isRoomCall()) {
            String roomName = callbacks.getRoomCallName(call);
            if (!TextUtils.isEmpty(roomName))
                return roomName;
        }
        return call.getDisplayName();
    }

    public String getDisplayNumber(Call call) {
        return call != null ? call.getDisplayNumber() : "";
    }

    public boolean hasJoinedRoom(Call call) {
        return call != null && callbacks.hasJoinedRoom(call);
    }

    public void acceptIncomingCall(int callId, boolean video) {
        if (sipCallManager == null)
            return;
        Call call = sipCallManager.getCallById(callId);
        if (call == null)
            return;
        // A waiting call (state 4) goes through acceptWaitingCall with the video choice; any other
        // state picks the plain voice or video accept.
        if (call.getState() == 4) {
            sipCallManager.acceptWaitingCall(video, callId);
        } else if (video) {
            sipCallManager.acceptIncomingVideoCall(callId);
        } else {
            sipCallManager.acceptIncomingCall(callId);
        }
        // Re-evaluated because an answered call on the handset should now hold the proximity lock.
        updateProximityWakeLock();
    }

    public void declineIncomingCall() {
        Call call = getIncomingCall();
        // Without a ringing or waiting call only the incoming-call notification is removed.
        if (call != null && sipCallManager != null)
            endCall(call.getId());
        else if (callNotificationManager != null)
            callNotificationManager.cancelIncomingCallNotification();
    }

    /**
     * Hangs up whatever the engine holds as the current call; endCall(int) targets one call and
     * rejects it when it is still ringing.
     */
    public void endCall() {
        if (sipCallManager != null)
            sipCallManager.hangupCurrentCall();
    }

    @Override
    public void endCall(int callId) {
        if (sipCallManager == null)
            return;
        Call call = sipCallManager.getCallById(callId);
        if (call != null && (call.getState() == 2 || call.getState() == 4)) {
            // The rejected call is gone at once, so its end is taken here.
            sipCallManager.rejectCall(callId);
            onCallTerminated(true, call);
            // Cancelled here as well because onCallTerminated cancels it only when no call is
            // left, and other calls may still be up.
            if (callNotificationManager != null)
                callNotificationManager.cancelIncomingCallNotification();
        } else
            sipCallManager.hangupCall(callId);
    }

    public void toggleHold() {
        if (sipCallManager != null)
            sipCallManager.toggleHold();
    }

    public void executeMute() {
        // getCurrentCall is null without a SIP manager, so sipCallManager is non-null below.
        Call call = getCurrentCall();
        if (call == null)
            return;
        if (call.isMuted())
            sipCallManager.unmuteCurrentCall();
        else
            sipCallManager.muteCurrentCall();
        refreshCallScreen();
    }

    @Override
    public void sendDTMF(char digit) {
        if (sipCallManager != null)
            sipCallManager.sendDtmf(digit);
    }

    public void swapCalls() {
        Call background = getBackgroundCall();
        // A background call can only come from sipCallManager, so it is non-null here.
        if (background != null)
            sipCallManager.swapToCall(background);
    }

    public void mergeCalls(Activity activity) {
        if (sipCallManager == null)
            return;
        // With a conference already up, the ids from getCallIds(true) are added to it; otherwise a
        // new conference starts from the existing calls, as video when the current call is video.
        if (sipCallManager.getConferenceCall() != null) {
            int[] ids = sipCallManager.getCallIds(true);
            if (ids != null && ids.length > 0)
                sipCallManager.addConferenceParticipantsById(ids);
        } else {
            Call current = getCurrentCall();
            sipCallManager.startConferenceWithCalls(current != null && current.isVideo());
        }
    }

    public boolean canAddParticipants() {
        // Participants can be added only to an existing conference call.
        return sipCallManager != null && sipCallManager.getConferenceCall() != null;
    }

    public boolean isConferenceEnabled() {
        return ucConfiguration.isConferenceEnabled();
    }

    public boolean isTransferEnabled() {
        return ucConfiguration.isBlindTransferAllowed() || ucConfiguration.isTalkFirstAllowed();
    }

    public boolean hasTransferTalkFirstCalls() {
        return sipCallManager != null && sipCallManager.hasTransferableCall();
    }

    public boolean isCallParkEnabled() {
        return !TextUtils.isEmpty(getFacCallPark());
    }

    public boolean canAddVideo() {
        Call call = getCurrentCall();
        return call != null && !call.isVideo() && call.isAccepted() && isVideoAvailable();
    }

    public void addVideo() {
        if (sipCallManager != null)
            sipCallManager.addVideo();
    }

    public void executeRemoveVideo() {
        if (sipCallManager != null)
            sipCallManager.removeVideo();
    }

    public void swapCamera() {
        Call call = getCurrentCall();
        if (call != null)
            voipManager.swapCamera(call.getId());
    }

    public void acceptVideoUpgrade() {
        // Cleared before accepting, so fragmentViewsReady can't show the same request again.
        VideoUpgradeListener listener = pendingVideoUpgrade;
        pendingVideoUpgrade = null;
        if (listener != null)
            listener.accept();
    }

    public void startTransferToBackgroundCall(Activity activity) {
        if (sipCallManager != null)
            sipCallManager.transferOtherCall();
    }

    public void startDirectTransfer(Activity activity, String number) {
        if (sipCallManager != null && !TextUtils.isEmpty(number))
            sipCallManager.transferCurrentCallTo(number);
    }

    public void finalizeTransferTalkFirst(Activity activity) {
        if (sipCallManager != null)
            sipCallManager.completeTransfer();
    }

    private void requestNumber(int reason, boolean xsi) {
        // Remembered before asking the callbacks, since the answer comes back later through
        // onNumberChosen.
        pendingRequest = reason;
        pendingRequestIsXsi = xsi;
        callbacks.requestNumber(reason);
    }

    public void requestSipTransfer() {
        // SIP requests clear the XSI flag, so the chosen number goes to sipCallManager.
        requestNumber(REQUEST_TRANSFER, false);
    }

    public void requestSipConference() {
        requestNumber(REQUEST_CONFERENCE, false);
    }

    public void requestNewSipCall() {
        requestNumber(REQUEST_NEW_CALL, false);
    }

    public void requestXsiTransfer() {
        // XSI requests send the chosen number to XsiCallManager instead of the SIP engine.
        requestNumber(REQUEST_TRANSFER, true);
    }

    public void requestXsiConference() {
        requestNumber(REQUEST_CONFERENCE, true);
    }

    public void showRoomParticipants() {
        // No follow-up is expected, so pendingRequest is left as it was.
        callbacks.requestNumber(REQUEST_ROOM_PARTICIPANTS);
    }

    public void showDialpadTab() {
        callbacks.requestNumber(REQUEST_DIALPAD);
    }

    @Override
    public void onNumberChosen(Activity activity, String number, String displayName) {
        // An empty number returns before the pending request is consumed, so it stays for a later
        // choice.
        if (TextUtils.isEmpty(number))
            return;
        // Consumed before acting, so the next chosen number starts from a new SIP call whatever
        // happens below.
        int request = pendingRequest;
        boolean xsi = pendingRequestIsXsi;
        pendingRequest = REQUEST_NEW_CALL;
        pendingRequestIsXsi = false;
        if (request == REQUEST_TRANSFER) {
            if (xsi) {
                if (xsiCallManager != null)
                    xsiCallManager.transferTo(number);
            } else if (sipCallManager != null) {
                sipCallManager.transferCurrentCallTo(number);
            }
        } else if (request == REQUEST_CONFERENCE) {
            if (xsi) {
                if (xsiCallManager != null)
                    xsiCallManager.addParticipant(number);
            } else if (sipCallManager != null) {
                // Example: for a SIP conference request, an existing conference gets the number
                // added; with none, a new conference starts with it, as video when the current
                // call is video.
                if (sipCallManager.getConferenceCall() != null) {
                    sipCallManager.addConferenceParticipant(number);
                } else {
                    Call current = getCurrentCall();
                    sipCallManager.startConferenceWithUri(number, current != null && current.isVideo());
                }
            }
        } else if (activity != null) {
            new CallHelper(activity).makeVoiceCall(number);
        }
    }

    @Override
    public void onNumberChosenNewVoiceCall(Activity activity, String number) {
        // Resets the pending request even when no call is placed, dropping a transfer or
        // conference request in progress.
        pendingRequest = REQUEST_NEW_CALL;
        if (activity != null && !TextUtils.isEmpty(number))
            new CallHelper(activity).makeVoiceCall(number);
    }

    @Override
    public void onNumberChosenNewVideoCall(Activity activity, String number) {
        pendingRequest = REQUEST_NEW_CALL;
        if (activity != null && !TextUtils.isEmpty(number))
            new CallHelper(activity).makeVideoCall(number);
    }

    // ---------------------------------------------------------------- audio

    public boolean getSpeakerOn() {
        return audioController != null && audioController.getSpeakerOn();
    }

    public boolean isBluetoothDeviceAvailable() {
        return audioController != null && audioController.isBluetoothDeviceAvailable();
    }

    public boolean isAudioThroughBluetooth() {
        return audioController != null && audioController.isAudioThroughBluetooth();
    }

    public boolean isHandsetDisabledModel() {
        return audioController != null && audioController.isHandsetDisabledModel();
    }

    public void switchSpeakerphone() {
        if (audioController != null)
            audioController.switchSpeakerphone(!audioController.getSpeakerOn());
    }

    public void audioThroughSpeaker() {
        if (audioController != null)
            audioController.audioThroughSpeaker();
    }

    public void audioThroughHandset() {
        if (audioController != null)
            audioController.audioThroughHandset();
    }

    public void audioThroughBluetooth() {
        if (audioController != null)
            audioController.audioThroughBluetooth();
    }

    @Override
    public void onSpeakerPhoneSwitched(boolean isSpeakerOn) {
        // A route change can change both the proximity lock and the screen's audio buttons, so
        // both are refreshed.
        refreshCallScreen();
    }

    @Override
    public void onHeadSetStateChange(boolean isPlugged) {
        refreshCallScreen();
    }

    // ---------------------------------------------------------------- avatars and dialogs

    public void displayDefaultImage(ImageView imageView) {
        callbacks.displayDefaultImage(imageView);
    }

    public void displayImage(String name, String number, String[] alternativeNumbers, ImageView imageView) {
        callbacks.displayImage(name, number, alternativeNumbers, imageView);
    }

    public void displayRoomImage(Call call, ImageView imageView) {
        callbacks.displayRoomImage(call, imageView);
    }

    /**
     * Shows a dialog over the call screen; while any such dialog is open the proximity sensor
     * must not turn the screen off.
     */
    public void showDialogWithProximityChange(Dialog dialog) {
        if (dialog == null)
            return;
        synchronized (proximityDialogs) {
            // Added before show and the lock updated after, so the screen stays on while the
            // dialog is up.
            proximityDialogs.add(dialog);
        }
        dialog.show();
        updateProximityWakeLock();
    }

    public void dismissDialogWithProximityChange(DialogInterface dialog) {
        if (dialog == null)
            return;
        synchronized (proximityDialogs) {
            // Removing a dialog that isn't listed only re-evaluates the lock.
            proximityDialogs.remove(dialog);
        }
        dialog.dismiss();
        updateProximityWakeLock();
    }

    /**
     * Holds the proximity wake lock while a call is up on the handset; releases it on speaker or
     * Bluetooth, while a dialog is shown over the call screen, and when no call is left.
     */
    private void updateProximityWakeLock() {
        // Nothing to do before the first call creates the wake-lock manager.
        if (wakeLockManager == null)
            return;
        boolean dialogShown;
        synchronized (proximityDialogs) {
            dialogShown = !proximityDialogs.isEmpty();
        }
        // Example: a current call on the handset with no dialog acquires the lock; switching to
        // speaker or Bluetooth, or opening any proximity dialog, releases it.
        if (getCurrentCall() != null && !getSpeakerOn() && !isAudioThroughBluetooth() && !dialogShown)
            wakeLockManager.acquireProximityWakeLock2();
        else
            wakeLockManager.releaseProximityWakeLock2();
    }

    public void hideBlockingSpinner() {
        // The field is cleared first, so repeated calls dismiss the spinner at most once.
        Dialog spinner = blockingSpinner;
        blockingSpinner = null;
        if (spinner != null && spinner.isShowing())
            spinner.dismiss();
    }

    // ---------------------------------------------------------------- listeners

    public void setFragmentListener(CallEventsListener listener) {
        // One call-screen listener at a time; setting another replaces it and null detaches it.
        this.fragmentListener = listener;
    }

    /**
     * The call screen's views exist: it gets the current state at once.
     */
    public void fragmentViewsReady(int callId) {
        CallEventsListener listener = fragmentListener;
        if (listener == null)
            return;
        // A screen created after earlier events redraws at once and, when an upgrade request is
        // still unanswered, shows it now.
        listener.updateUI();
        if (pendingVideoUpgrade != null) {
            // A callId of -1 selects the current call.
            Call call = callId != -1 ? getCall(callId) : getCurrentCall();
            if (call != null)
                listener.createVideoAcceptDialog(call, clearingPendingOnAnswer(pendingVideoUpgrade));
        }
    }

    @Override
    public void setEndCallListener(EndCallListener listener) {
        // Null and duplicates are ignored, so each listener is told once per end of the last call.
        if (listener != null && !endCallListeners.contains(listener))
            endCallListeners.add(listener);
    }

    @Override
    public void removeEndCallListener(EndCallListener listener) {
        endCallListeners.remove(listener);
    }

    public void addActiveCallsUpdateListener(DialogHelper listener) {
        if (listener != null && !activeCallsUpdateListeners.contains(listener))
            activeCallsUpdateListeners.add(listener);
    }

    public void removeActiveCallsUpdateListener(DialogHelper listener) {
        activeCallsUpdateListeners.remove(listener);
    }

    public void refreshCallScreen() {
        // Runs on whichever thread raised the event; DialogHelper moves its own work to the UI
        // thread, but updateUI is called here directly.
        updateProximityWakeLock();
        CallEventsListener listener = fragmentListener;
        if (listener != null)
            listener.updateUI();
        // Each helper decides on the UI thread whether to show, keep or remove its incoming-call
        // dialog.
        for (DialogHelper helper : activeCallsUpdateListeners)
            helper.onActiveCallsUpdated();
    }

    // ---------------------------------------------------------------- notifications

    public void notifyInCall() {
        callbacks.notifyInCall();
    }

    public void notifyNoCall() {
        callbacks.notifyNoCall();
    }

    public void notifyEmergencyNumberDial(String number) {
        callbacks.notifyEmergencyNumberDial(number);
    }

    public void notifyRingSplash(RingSplashNotification notification) {
        callbacks.notifyRingSplash(notification);
    }

    public void showRingSplash(RingSplashInfo info) {
        if (callNotificationManager != null)
            callNotificationManager.showRingSplashNotification();
    }

    public void onNewCallPushNotification() {
        callbacks.onNewCallPushNotification();
    }

    public void onPNForceLogout() {
        callbacks.onPNForceLogout();
    }

    private PushNotificationQueue pushNotificationQueue;

    /**
     * Call pushes go to the push queue, which hands them to the SIP client once registered.
     */
    public synchronized boolean onNewPushNotification(HashMap<String, String> data) {
        // Built on the first push and then kept for the controller's lifetime.
        if (pushNotificationQueue == null)
            pushNotificationQueue = new PushNotificationQueue();
        return pushNotificationQueue.enqueueNotification(data);
    }

    public void showMissedCallsNotification(IUri caller, IUri[] alternativeUris) {
        // The caller's display name, or else its user name, becomes the name, and the user name is
        // also passed as the number.
        String name = caller != null ? caller.getDisplayName() : null;
        if (TextUtils.isEmpty(name) && caller != null)
            name = caller.getUserName();
        showMissedCallsNotification(caller != null ? caller.getUserName() : null, null, name);
    }

    public synchronized void showMissedCallsNotification(String number, String[] alternativeNumbers, String name) {
        // Counted even before notifications exist, so a later notification shows the full count.
        newMissedCallsCount++;
        if (callNotificationManager == null)
            return;
        // Example: the first missed call shows the caller's name, or the number when the name is
        // empty; the second and later show the count, e.g. 3, until notifyNewMissedCallsResolved
        // sets it back to 0.
        if (newMissedCallsCount == 1)
            callNotificationManager.showMissedCallsNotificationForName(!TextUtils.isEmpty(name) ? name : number);
        else
            callNotificationManager.showMissedCallsNotification(newMissedCallsCount);
    }

    public synchronized void notifyNewMissedCallsResolved() {
        newMissedCallsCount = 0;
    }

    @Override
    public synchronized int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    @Override
    public synchronized int getVMCount() {
        return vmCount;
    }

    public synchronized void notifyVoiceMailMessageCountChanged(int count) {
        vmCount = count;
        if (callNotificationManager == null)
            return;
        // A count of 0 or less removes the voicemail notification.
        if (count > 0)
            callNotificationManager.showVoicemailNotification(count);
        else
            callNotificationManager.cancelVoicemailNotification();
    }

    public void onXsiCallsChanged() {
        if (callNotificationManager == null)
            return;
        // A call on another device is announced by its notification, whose tap opens the remote
        // call screen (ACTION_XSI_CALL); notifyInCall would open the VoIP call screen over it.
        if (hasXsiCall()) {
            callNotificationManager.showXsiCallNotification();
        } else {
            callNotificationManager.cancelXsiCallNotification();
            // With no remote call and no SIP call left, the app is told that no call is up.
            if (sipCallManager == null || !sipCallManager.hasCalls())
                notifyNoCall();
        }
    }

    // ---------------------------------------------------------------- registration and tones

    public void onSipSignIn() {
        sipConnectionManager.onSignIn();
    }

    public void onSipSignInFailed(int reason) {
        sipConnectionManager.onSignInFailed(reason);
    }

    public void onSipSignOut() {
        sipConnectionManager.onSignOut();
    }

    public void onSipForcedSignOut(int reason) {
        // A forced sign-out also tells the app to log out, which a normal sign-out does not.
        sipConnectionManager.onSignOut();
        callbacks.onForceLogout();
    }

    public void onRingStarted() {
        // Any ringtone still playing is stopped first, so two never overlap.
        stopRingtone();
        try {
            ringtone = CallTonePlayer.getRingToneTypePhone(context);
            // A null player means no sound, yet Bluetooth is still told that ringing started.
            if (ringtone != null) {
                ringtone.prepare();
                ringtone.start();
            }
        } catch (IOException | RuntimeException e) {
            Logger2.error(TAG, "ringtone not played", e);
        }
        if (audioController != null)
            audioController.notifyBluetoothRingtoneStarted();
    }

    public void onRingStopped() {
        stopRingtone();
        if (audioController != null)
            audioController.notifyBluetoothRingtoneStopped();
    }

    private synchronized void stopRingtone() {
        // The field is swapped to null under the lock, so concurrent callers release a player only
        // once.
        MediaPlayer player = ringtone;
        ringtone = null;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Logger2.debug(TAG, "ringtone already stopped");
            }
            player.release();
        }
    }

    public void onRingBackStarted() {
        // Ringback plays while an outgoing call rings; it stops on early media, establishment or
        // termination.
        callTonePlayer.playOutgoingTone();
    }

    public void onRingBackStopped() {
        callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
    }

    // ---------------------------------------------------------------- timer

    private synchronized void startCallTimer() {
        // Replaces any running timer; ticks start at once and repeat every 1000 ms on the timer's
        // own thread.
        stopCallTimer();
        callTimer = new Timer("CallTimer");
        callTimer.scheduleAtFixedRate(new CallTimerTask(this), 0, 1000);
    }

    private synchronized void stopCallTimer() {
        if (callTimer != null) {
            // Timer.cancel stops future ticks; a tick already running still finishes.
            callTimer.cancel();
            callTimer = null;
        }
    }

    @Override
    public void onTimeChanged(String clockText) {
        // The screen and the app callbacks get the same text, the callbacks only while a current
        // call exists.
        CallEventsListener listener = fragmentListener;
        if (listener != null)
            listener.updateTimer(clockText);
        Call call = getCurrentCall();
        if (call != null)
            callbacks.onCurrentCallDurationChanged(call, clockText);
    }

    // ---------------------------------------------------------------- engine call events

    private void onFirstCall(Call call) {
        // The wake-lock manager is created on the first call and kept, which is why
        // updateProximityWakeLock does nothing before any call.
        if (wakeLockManager == null)
            wakeLockManager = new WakeLockManager(context);
        // Hooks audio and Bluetooth up for calls; onCallTerminated undoes this with release once
        // no call is left.
        if (audioController != null)
            audioController.prepareForCall(this, bluetoothListener);
        if (callNotificationManager != null)
            callNotificationManager.startCallingNotificationService(call);
    }

    @Override
    public void onNewOutgoingCall(Call call) {
        onFirstCall(call);
        // The call screen intent is sent only when the app's own call UI is enabled.
        if (callIntentHelper != null && callUiEnabled)
            callIntentHelper.sendCallIntent(call.getId());
        refreshCallScreen();
    }

    @Override
    public void onNewIncomingCall(Call call) {
        // A missing SIP manager, or only one call, counts as the first call; with several calls
        // the new one gets a waiting tone instead of first-call setup.
        boolean first = sipCallManager == null || !sipCallManager.hasMultipleCalls();
        if (first) {
            onFirstCall(call);
        } else {
            // Waiting tone only; first-call setup has already run for the call in progress.
            callTonePlayer.playWaitingTone();
        }
        // Every incoming call, first or waiting, gets an incoming notification, which
        // establishment and the end paths cancel.
        if (callNotificationManager != null)
            callNotificationManager.showIncomingCallNotification(call);
        refreshCallScreen();
    }

    @Override
    public void onCallAdded(Call currentCall, Call addedCall) {
        // Sends an update intent for the added call, again only while the app's call UI is
        // enabled.
        if (callIntentHelper != null && callUiEnabled)
            callIntentHelper.sendUpdateCallIntent(addedCall.getId());
        refreshCallScreen();
    }

    @Override
    public void onCallRinging() {
        refreshCallScreen();
    }

    @Override
    public void onCallEstablished(Call call) {
        // All call tones and the ringtone stop, since the call now carries media.
        callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
        callTonePlayer.stopTone(CallTonePlayer.WAITING);
        stopRingtone();
        if (callNotificationManager != null) {
            callNotificationManager.cancelIncomingCallNotification();
            callNotificationManager.startCallingNotificationService(call);
        }
        Call current = getCurrentCall();
        // Only the current call restarts the clock; a background call becoming established leaves
        // the running timer alone.
        if (current != null && current.getId() == call.getId())
            startCallTimer();
        refreshCallScreen();
    }

    @Override
    public void onCallTerminated(boolean rejected, Call call) {
        stopRingtone();
        callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
        callTonePlayer.stopTone(CallTonePlayer.WAITING);
        if (call != null && call.isPendingParticipant()) {
            // Merged into a conference, not ended for the user.
            refreshCallScreen();
            return;
        }
        // Example: ending one of two calls keeps the timer and audio and redraws the incoming
        // notification for the current call; ending the last call stops the timer, resets handover
        // and upgrade state, and tears down notifications and audio.
        boolean callsLeft = sipCallManager != null && sipCallManager.hasCalls();
        if (!callsLeft) {
            stopCallTimer();
            inHandover = false;
            // Dropped so a later call's screen is not offered the ended call's upgrade request.
            pendingVideoUpgrade = null;
            // A busy tone plays only when the last call was an outgoing one that was rejected.
            if (rejected && call != null && call.isOutgoing())
                callTonePlayer.playBusyTone();
            if (callNotificationManager != null) {
                callNotificationManager.cancelIncomingCallNotification();
                callNotificationManager.stopCallingNotificationService();
            }
            if (audioController != null)
                audioController.release(this, bluetoothListener);
            // The app and the end listeners are told only after audio has been released.
            notifyNoCall();
            for (EndCallListener listener : endCallListeners)
                listener.onCallEnded();
        } else if (callNotificationManager != null) {
            // With calls left, the incoming notification is redrawn for the current call.
            Call current = getCurrentCall();
            if (current != null)
                callNotificationManager.refreshIncomingCallNotification(current);
        }
        // Refreshed on both paths, so the screen and the DialogHelpers drop the ended call.
        refreshCallScreen();
    }

    @Override
    public void onAcceptWaitingCallFailed() {
        refreshCallScreen();
    }

    @Override
    public void onAcceptWaitingCallSuccess(Call oldCall, Call newCall) {
        if (callNotificationManager != null)
            callNotificationManager.cancelIncomingCallNotification();
        // The clock restarts for the accepted call, which is now the current one.
        startCallTimer();
        refreshCallScreen();
    }

    @Override
    public void onSwapFailed() {
        refreshCallScreen();
    }

    @Override
    public void onSwapSuccess(Call oldCall, Call newCall) {
        // The clock restarts for the call swapped to.
        startCallTimer();
        refreshCallScreen();
    }

    @Override
    public void onRemoteHold() {
        refreshCallScreen();
    }

    @Override
    public void onRemoteResume() {
        refreshCallScreen();
    }

    @Override
    public void onExecuteCurrentCallHold() {
        refreshCallScreen();
    }

    @Override
    public void onExecuteCurrentCallResume() {
        refreshCallScreen();
    }

    @Override
    public void onCallUpdated(Call call) {
        refreshCallScreen();
    }

    @Override
    public void onCallInfoGathered(Call call) {
        // Only a ringing or waiting call's notification is redrawn with the new caller details.
        if (callNotificationManager != null && (call.getState() == 2 || call.getState() == 4))
            callNotificationManager.refreshIncomingCallNotification(call);
        refreshCallScreen();
    }

    @Override
    public void onEarlyMediaReceived(Call call) {
        // The far end's own early audio replaces the local ringback tone.
        callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
        refreshCallScreen();
    }

    @Override
    public void onVideoInviteAnswered(Call call, boolean accepted) {
        // Audio is tuned for video only when the far end accepted.
        if (accepted && audioController != null)
            audioController.tuneAudioForVideoCall();
        refreshCallScreen();
    }

    /**
     * Without a call screen the request waits for one (see fragmentViewsReady).
     */
    @Override
    public void askForVideoUpgrade(Call call, VideoUpgradeListener listener) {
        // Stored even when a screen shows it now, so a screen built before the answer can show it
        // again.
        pendingVideoUpgrade = listener;
        CallEventsListener fragment = fragmentListener;
        if (fragment != null)
            fragment.createVideoAcceptDialog(call, clearingPendingOnAnswer(listener));
    }

    /** Passes the user's answer on to listener after clearing the pending request. */
    private VideoUpgradeListener clearingPendingOnAnswer(VideoUpgradeListener listener) {
        return new VideoUpgradeListener() {
            @Override
            public void onAccepted() {
                // Clearing first means fragmentViewsReady won't show the same request again after
                // the user answered.
                pendingVideoUpgrade = null;
                listener.accept();
            }

            @Override
            public void onRejected() {
                pendingVideoUpgrade = null;
                listener.reject();
            }
        };
    }

    @Override
    public void onCallQualityChanged(int quality) {
        // Quality goes only to the call screen, with no full refresh.
        CallEventsListener listener = fragmentListener;
        if (listener != null)
            listener.updateCallQuality(quality);
    }

    @Override
    public void onTransferFailed() {
        refreshCallScreen();
    }

    @Override
    public void onCreateConferenceSuccess() {
        refreshCallScreen();
    }

    @Override
    public void onCreateConferenceFailed() {
        refreshCallScreen();
    }

    @Override
    public void onAddConferenceParticipantSuccess() {
        refreshCallScreen();
    }

    @Override
    public void onAddConferenceParticipantFailed() {
        refreshCallScreen();
    }

    @Override
    public void onHandoverCompleted() {
        // Pairs with onStartHandover: clears the flag and stops the tone it started.
        inHandover = false;
        callTonePlayer.stopTone(CallTonePlayer.HANDOVER);
        refreshCallScreen();
    }

    @Override
    public void onStartHandover() {
        inHandover = true;
        // The handover tone plays until onHandoverCompleted; inHandover is also reset when the
        // last call ends.
        callTonePlayer.playHandoverTone();
        refreshCallScreen();
    }

    @Override
    public void onMobileCallEnded() {
        // The audio controller reacts to the end of the native mobile call before the screen is
        // redrawn.
        if (audioController != null)
            audioController.onMobileCallEnded();
        refreshCallScreen();
    }
}
