/*
 * Tracks the user's XSI calls and drives them by XSI call-control requests. Calls enter through
 * onCallEvent, fed by the event channel from startEventChannel and by the call list read once that
 * channel is subscribed; state is a calls list plus a separate waiting call, guarded by this
 * object's lock. After each event the manager starts or stops its timer, tells the CallController,
 * and posts screen updates to the main thread. Each action sends one HTTP request on its own
 * thread.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.logging.Logger2;
import app.xsi.XsiService;

import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Call control of the user's calls on other devices (desk phone) through the XSI server: the
 * calls are learnt from XSI call events ({@link #onCallEvent}) and every action is an XSI
 * call-control request (PUT/POST/DELETE under user/&lt;user&gt;/calls).
 */
public class XsiCallManager implements CallTimerListener {

    private static final String TAG = Logger2.tagFor(XsiCallManager.class);

    /**
     * Used both in the engine's XSI settings and in every call-control URL built by sendAction.
     */
    private static final String ACTIONS_PATH = "/com.belrito.xsi-actions/";

    private static final String EVENTS_PATH = "/com.belrito.xsi-events/";

    private final XsiService xsiService;

    /**
     * Known calls in arrival order, except the waiting call, which is kept in waitingCall; guarded
     * by this object's lock.
     */
    private final List<XsiCall> calls = new ArrayList<XsiCall>();

    private XsiCall waitingCall;

    /**
     * Not guarded by the lock; readers copy it to a local before posting.
     */
    private XsiCallEventsListener uiListener;

    private Timer timer;

    /**
     * Non-null means the event channel is open; release closes it and clears it so the channel can
     * be opened again.
     */
    private XsiManager eventSource;

    private final OkHttpClient httpClient;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null service turns call control off: isCallControlEnabled is false, actions are dropped
     * and the event channel is not opened.
     */
    public XsiCallManager(XsiService xsiService) {
        this.xsiService = xsiService;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Settings for the XSI client of the VoIP engine, from the current XSI request manager:
     * server host, credentials and the app's user agent.
     */
    public static XsiSettings createXsiSettings() {
        XsiSettings settings = new XsiSettings();
        CallController controller = CallController.getInstance();
        // With no controller yet, the settings carry only the two paths and basic authentication.
        XsiService service = controller != null ? controller.getXsiRequestManager() : null;
        settings.setXsiActionsPath(ACTIONS_PATH);
        settings.setXsiEventsPath(EVENTS_PATH);
        if (service != null) {
            String serverUrl = service.getServerUrl();
            if (!TextUtils.isEmpty(serverUrl)) {
                // Only scheme and authority are kept, so any path in the server URL is dropped; a
                // URL with no host is used unchanged.
                Uri uri = Uri.parse(serverUrl);
                // The scheme and port stay: the server need not answer on the default HTTPS port.
                settings.setXsiDomain(uri.getHost() != null ? uri.getScheme() + "://" + uri.getEncodedAuthority() : serverUrl);
            }
            settings.setUserName(service.getUsername());
            settings.setPassword(service.getPassword());
            settings.setUserAgent(service.getAppId());
        }
        settings.setAuthentication(XsiSettings.AUTHENTICATION_BASIC);
        return settings;
    }

    /**
     * Opens the XSI event channel for the user's calls ("Advanced Call" events): each call event
     * goes to onCallEvent. Once per manager.
     */
    public synchronized void startEventChannel() {
        CallController controller = CallController.getInstance();
        // Any missing piece leaves eventSource null, so a later call can try again.
        if (eventSource != null || xsiService == null || controller == null || controller.getXsiManager() == null)
            return;
        eventSource = controller.getXsiManager();
        eventSource.openEventChannel("Advanced Call", new XsiManager.IEventListener() {
            @Override
            public void onEvent(Variant event) {
                onXsiCall(event.getSubValue("call"));
            }

            @Override
            public void onChannelSubscribed() {
                // Calls also seen as events are merged by call id in onCallEvent, so reading both
                // does not duplicate them.
                readCalls();
            }
        });
    }

    /**
     * The calls that the server holds already (begun before the channel was subscribed), read
     * once the channel is subscribed.
     */
    private void readCalls() {
        // Read once into a local, since this method is not synchronized and release may clear the
        // field.
        XsiManager source = eventSource;
        if (source == null)
            return;
        source.getCalls((code, response, httpStatusCode, headers) -> {
            if (code != 0 || response == null)
                return;
            for (Variant call : response.getSubValue("call*", Variant.TYPE_LIST).getList())
                onXsiCall(call);
        });
    }

    /**
     * A call of an event or of the call list: its id, state and remote party (name, and address
     * without its "tel:" or "sip:" scheme); a call in a conference carries the conference id.
     */
    private void onXsiCall(Variant call) {
        if (call == null || call.getSubValue("callId") == null || call.getSubValue("state") == null)
            return;
        Variant name = call.getSubValue("remoteParty/name");
        Variant address = call.getSubValue("remoteParty/address");
        String number = address != null ? address.getString() : null;
        // Everything up to the first colon is cut: "tel:100" gives "100", and "sip:100@host:5060"
        // gives "100@host:5060".
        if (number != null && number.indexOf(':') >= 0)
            number = number.substring(number.indexOf(':') + 1);
        // The conference flag is true whenever a conferenceId value is present, whatever it holds.
        onCallEvent(call.getSubValue("callId").getString(), call.getSubValue("state").getString(),
                name != null ? name.getString() : null, number, call.getSubValue("conferenceId") != null);
    }

    public synchronized boolean isListening() {
        return eventSource != null;
    }

    public void setUIListener(XsiCallEventsListener listener) {
        this.uiListener = listener;
    }

    public XsiCallEventsListener getUIListener() {
        return uiListener;
    }

    public boolean isCallControlEnabled() {
        return xsiService != null;
    }

    public synchronized boolean hasCalls() {
        return !calls.isEmpty();
    }

    /**
     * First call not held, else the first call, else null: [A held, B active] gives B; [A held, B
     * held] gives A. The waiting call is never returned.
     */
    public synchronized XsiCall getCurrentCall() {
        for (XsiCall call : calls) {
            if (!call.isHeld())
                return call;
        }
        return calls.isEmpty() ? null : calls.get(0);
    }

    /**
     * The first call other than the current one, so null with fewer than two calls; with [A held,
     * B active] it is A.
     */
    public synchronized XsiCall getBackgroundCall() {
        XsiCall current = getCurrentCall();
        for (XsiCall call : calls) {
            if (call != current)
                return call;
        }
        return null;
    }

    public synchronized boolean hasBackgroundCall() {
        return getBackgroundCall() != null;
    }

    public synchronized XsiCall getWaitingCall() {
        return waitingCall;
    }

    public synchronized boolean hasConference() {
        for (XsiCall call : calls) {
            if (call.isConference())
                return true;
        }
        return false;
    }

    /**
     * Searches only calls, so the waiting call is not found here; onCallEvent checks it
     * separately.
     */
    private synchronized XsiCall findCall(String callId) {
        for (XsiCall call : calls) {
            if (call.getCallId().equals(callId))
                return call;
        }
        return null;
    }

    /**
     * A call event from the XSI event channel. State: "Alerting", "Active", "Held",
     * "RemoteHeld", "Released"; a second alerting call while another is up is the waiting call.
     */
    public void onCallEvent(String callId, String state, String name, String number, boolean conference) {
        boolean waitingEnded = false;
        XsiCall held = null;
        synchronized (this) {
            XsiCall call = findCall(callId);
            if (waitingCall != null && waitingCall.getCallId().equals(callId)) {
                call = waitingCall;
            }
            // An unknown released call changes nothing; a released waiting call is not in calls,
            // so only the waiting flag is raised.
            if ("Released".equalsIgnoreCase(state)) {
                if (call != null) {
                    calls.remove(call);
                    if (call == waitingCall) {
                        waitingCall = null;
                        waitingEnded = true;
                    }
                }
            } else {
                if (call == null) {
                    call = new XsiCall(callId, name, number);
                    // A new alerting call while another call is up becomes the waiting call; any
                    // other new call, including an alerting one with no other calls, joins calls.
                    if ("Alerting".equalsIgnoreCase(state) && !calls.isEmpty()) {
                        waitingCall = call;
                    } else {
                        calls.add(call);
                    }
                } else if (call == waitingCall && !"Alerting".equalsIgnoreCase(state)) {
                    waitingCall = null;
                    calls.add(call);
                }
                if (!TextUtils.isEmpty(name))
                    call.setDisplayName(name);
                if (!TextUtils.isEmpty(number))
                    call.setDisplayNumber(number);
                call.setConference(conference);
                call.setAlerting("Alerting".equalsIgnoreCase(state));
                // A hold change is noted when the held flag flips, as Active to Held; a new call
                // first seen as Held counts, since its flag starts false.
                boolean wasHeld = call.isHeld();
                call.setHeld("Held".equalsIgnoreCase(state));
                // Remote hold is tracked apart: a RemoteHeld event leaves held false, so that call
                // still counts as current.
                call.setRemotelyHeld("RemoteHeld".equalsIgnoreCase(state));
                if (wasHeld != call.isHeld())
                    held = call;
            }
        }
        updateTimer();
        CallController controller = CallController.getInstance();
        if (controller != null)
            controller.onXsiCallsChanged();
        XsiCallEventsListener listener = uiListener;
        if (listener != null) {
            // The screen is called on the main thread, where its view cannot go between its
            // check of its activity and its post to the view.
            boolean ended = waitingEnded;
            XsiCall changed = held;
            mainHandler.post(() -> {
                if (ended)
                    listener.onWaitingCallTerminated();
                if (changed != null)
                    listener.onHoldStateChanged(changed);
                listener.updateUI();
            });
        }
    }

    private synchronized void updateTimer() {
        // The timer runs only while calls is non-empty; a lone waiting call does not start it.
        if (!calls.isEmpty() && timer == null) {
            timer = new Timer("XsiCallTimer");
            // Ticks every 1000 ms from the start, with this manager as the task's listener.
            timer.scheduleAtFixedRate(new CallTimerTask(this), 0, 1000);
        } else if (calls.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onTimeChanged(String clockText) {
        XsiCallEventsListener listener = uiListener;
        if (listener != null)
            mainHandler.post(() -> listener.onTimeChanged(clockText));
    }

    public void toggleHold() {
        XsiCall call = getCurrentCall();
        if (call == null)
            return;
        // Because getCurrentCall prefers a call not held, Talk is sent only when every call is
        // held; otherwise the active call is put on hold.
        sendAction("PUT", "calls/" + call.getCallId() + (call.isHeld() ? "/Talk" : "/Hold"));
    }

    public void endCall(Activity activity) {
        XsiCall call = getCurrentCall();
        if (call != null)
            sendAction("DELETE", "calls/" + call.getCallId());
    }

    public void swap(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiCall background = getBackgroundCall();
        if (current == null || background == null)
            return;
        // Each request runs on its own thread, so the two are sent independently; the resulting
        // states arrive as call events.
        sendAction("PUT", "calls/" + current.getCallId() + "/Hold");
        sendAction("PUT", "calls/" + background.getCallId() + "/Talk");
    }

    public void merge(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiCall background = getBackgroundCall();
        if (current == null || background == null)
            return;
        sendAction("POST", "calls/Conference?callId=" + current.getCallId() + "&callId=" + background.getCallId());
    }

    public void addParticipant(Activity activity) {
        XsiCall background = getBackgroundCall();
        if (background == null)
            return;
        sendAction("PUT", "calls/Conference/AddParticipant?callId=" + background.getCallId());
    }

    /**
     * Adds a number to the current call: a three-way conference through XSI.
     */
    public void addParticipant(String number) {
        XsiCall current = getCurrentCall();
        if (current == null || TextUtils.isEmpty(number))
            return;
        // The number is URI-encoded, so "+100" is sent as "%2B100".
        sendAction("POST", "calls/Conference?callId=" + current.getCallId() + "&address=" + Uri.encode(number));
    }

    public void transferTo(String number) {
        XsiCall current = getCurrentCall();
        if (current == null || TextUtils.isEmpty(number))
            return;
        sendAction("PUT", "calls/" + current.getCallId() + "/BlindTransfer?address=" + Uri.encode(number));
    }

    public void startTransferToBackgroundCall(Activity activity) {
        XsiCall current = getCurrentCall();
        XsiCall background = getBackgroundCall();
        if (current == null || background == null)
            return;
        // The current call is transferred to the background call, named by targetId.
        sendAction("PUT", "calls/" + current.getCallId() + "/ConsultTransfer?targetId=" + background.getCallId());
    }

    public void acceptWaitingCall(Activity activity, String callId) {
        // The call leaves waitingCall only when the following non-alerting event for it arrives.
        sendAction("PUT", "calls/" + callId + "/Talk");
    }

    public void declineIncomingCall(String callId) {
        if (!TextUtils.isEmpty(callId))
            sendAction("DELETE", "calls/" + callId);
    }

    private void sendAction(final String method, final String path) {
        // Without a server URL the action is only logged and dropped; the caller gets no signal.
        if (xsiService == null || TextUtils.isEmpty(xsiService.getServerUrl())) {
            Logger2.warning(TAG, "no XSI server for " + path);
            return;
        }
        // One new thread per action, not awaited: the caller returns at once and learns the
        // outcome only from later call events.
        new Thread("XsiCallAction") {
            @Override
            public void run() {
                // Appends to the full server URL: user "a b" and path "calls/7/Hold" give
                // <server>/com.belrito.xsi-actions/v2.0/user/a%20b/calls/7/Hold.
                String url = xsiService.getServerUrl() + ACTIONS_PATH + "v2.0/user/"
                        + Uri.encode(xsiService.getUsername()) + "/" + path;
                // OkHttp needs a body for PUT and POST, so those get an empty XML body; DELETE
                // goes without one.
                RequestBody body = "DELETE".equals(method) ? null : RequestBody.create(MediaType.parse("application/xml"), "");
                Request request = new Request.Builder()
                        .url(url)
                        .method(method, body)
                        .header("Authorization", Credentials.basic(String.valueOf(xsiService.getUsername()), String.valueOf(xsiService.getPassword())))
                        .build();
                // The response is closed by try-with-resources; any status code, error codes
                // included, is only logged.
                try (Response response = httpClient.newCall(request).execute()) {
                    Logger2.info(TAG, method + " " + path + " -> " + response.code());
                } catch (IOException e) {
                    Logger2.error(TAG, "XSI call action failed: " + path, e);
                }
            }
        }.start();
    }

    public synchronized void release() {
        if (eventSource != null) {
            eventSource.closeEventChannel();
            eventSource = null;
        }
        // Clears all state without notifying the controller or screen; tasks already posted still
        // run with the listener they captured.
        calls.clear();
        waitingCall = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        uiListener = null;
    }
}
