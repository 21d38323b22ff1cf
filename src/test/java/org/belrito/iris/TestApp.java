/*
 * Drives the app under Robolectric as a user and the system would. server() starts one
 * StandInServer per test Application; before that it wipes what an earlier test in the same JVM
 * left behind: singletons, queued network answers, broadcast receivers, night mode and screens.
 * The navigation helpers build on each other (openLogin calls openAccessCode, which calls launch),
 * and next() plays the system by creating each activity the app asked for. The idle helpers run
 * the paused main looper, either at a fixed clock or moving it on, while background threads work
 * in real time.
 */
package org.belrito.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import app.actions.XsiSessionManager;
import app.call.callbacks.CallingModuleManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.LaunchActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Shared test helper: the test's stand-in server, the app's screens, waits for background work. */
public final class TestApp {

    /**
     * Together these tell whether the server belongs to the running test: Robolectric gives each
     * test a new Application, so a changed Application means a new test.
     */
    private static StandInServer server;
    private static Application serverApp;

    private TestApp() {
    }

    /** Started on a test's first call (stopping the earlier one's), with fresh preferences. */
    public static synchronized StandInServer server() {
        return server(null);
    }

    /** As server(), with seed data the test changed (StandInServer.loadSeed()); call it first. */
    /** As server(), with the seed's "config" or "emergency" section holding the given key/value pairs. */
    public static StandInServer serverWith(String section, String... keysAndValues) throws IOException {
        JsonObject seed = StandInServer.loadSeed();
        JsonObject values = new JsonObject();
        // Values come in key, value pairs: ("a", "1", "b", "2") gives {"a":"1","b":"2"}, which
        // replaces the whole section. An odd count ends with an index error on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        seed.add(section, values);
        return server(seed);
    }

    public static synchronized StandInServer server(JsonObject seed) {
        Application app = RuntimeEnvironment.getApplication();
        // Within one test every call returns the same server and ignores a seed passed now, so a
        // seeded server must be the test's first call.
        if (server != null && serverApp == app) {
            return server;
        }
        if (server != null) {
            // The old server stops first so that its calls end, which lets dropLateAnswers find
            // their callbacks already queued.
            server.stop();
            dropLateAnswers();
        }
        forgetEarlierTests(app);
        screens.clear();
        forgetNightMode();
        // serverApp still names the earlier test's Application at this point; it is replaced only
        // after the new server starts.
        forgetMessagingState(serverApp);
        forgetEarlierReceivers(serverApp);
        forgetTelephonyState();
        try {
            server = seed == null ? StandInServer.start() : StandInServer.start(seed);
        } catch (Exception e) {
            throw new AssertionError("stand-in server did not start", e);
        }
        serverApp = app;
        // Granting every permission the manifest asks for keeps runtime permission prompts out of
        // the flows.
        grantRequestedPermissions();
        return server;
    }

    public static LaunchActivity launch() {
        server();
        // setup() takes the activity through create, start and resume; started() records it so
        // that it is destroyed once it finishes and a later screen comes up.
        LaunchActivity launcher = started(Robolectric.buildActivity(LaunchActivity.class).setup()).get();
        idle();
        return launcher;
    }

    /** Fresh install to home screen: access code STANDIN, the stand-in's address as manual server. */
    public static HomeScreenActivity signIn(String user, String password) {
        enterCredentials(user, password);
        return next(HomeScreenActivity.class);
    }

    public static Activity enterCredentials(String user, String password) {
        Activity login = openLogin();
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
        return login;
    }

    public static PreLoginActivity openAccessCode() {
        launch();
        // Accepts the EULA and skips the tour, as a first start shows them, before the access-code
        // screen appears.
        click(next(EulaActivity.class), R.id.eula_accept);
        click(next(IrisTourActivity.class), R.id.tour_skip);
        return next(PreLoginActivity.class);
    }

    public static Activity openLogin() {
        Activity preLogin = openAccessCode();
        type(preLogin, R.id.userInput, server().accessCode());
        type(preLogin, R.id.serverAddress, server().baseUrl());
        click(preLogin, R.id.continueBtn);
        Activity login = next(com.belrito.android.common.login.LoginActivity.class);
        // Waits, up to the usual limit, until the credentials section is visible, so that callers
        // type into fields a user could see.
        idleUntil(() -> login.findViewById(R.id.credentials_screen).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Creates the activities the app starts, as the system would, until one of type comes up (30 s). */
    public static <T extends Activity> T next(Class<T> type) {
        // A one-slot array lets the lambda hand back the match, since it cannot assign a local
        // variable.
        Activity[] found = new Activity[1];
        idleUntil(() -> {
            Intent intent;
            // Each pass drains the intents started so far and turns each into a live activity in
            // order, including those that are not the type asked for. Once a match comes up the
            // loop stops, leaving any later intents queued for the next call.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    // An implicit intent goes to the app's activity whose filter matches, if any.
                    android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                            .resolveActivity(intent, 0);
                    // Intents that resolve to nothing, or to another package's activity, are
                    // dropped without starting anything.
                    if (target == null || !target.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                        continue;
                    }
                    intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
                }
                Activity activity = start(intent);
                if (activity != null && type.isInstance(activity)) {
                    found[0] = activity;
                    return true;
                }
            }
            return false;
        }, 30000);
        // A timeout never reaches this line, because idleUntil throws first.
        return type.cast(found[0]);
    }

    private static Activity start(Intent intent) {
        try {
            // By now every intent names a component, either from the start or through the
            // resolution above.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = started(Robolectric.buildActivity(cls, intent).setup()).get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        // Idling after the change lets text watchers, and whatever they post, run before the next
        // step.
        view.setText(text);
        idle();
    }

    /** Taps a toolbar's navigation button (back or menu). */
    public static void tapNavigation(Toolbar toolbar) {
        // Clicks every ImageButton directly under the toolbar, which is how the navigation button
        // is found without a view id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view a user could not tap fails the test, e.g. "login_button can't be clicked" for a
        // disabled login button.
        if (!view.isEnabled() || !view.isShown()) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " can't be clicked");
        }
        view.performClick();
        idle();
    }

    public static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null means no dialog is showing now, or the latest one has no standard message view.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static void clickDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; both the AppCompat
        // and the framework AlertDialog are handled.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    public static void idle() {
        // Runs everything already due on the main looper without moving its clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what comes due in ms (delayed and debounced posts). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** How long the waits below wait in real time: long enough for a loaded machine. */
    private static final long WAIT_MILLIS = 30000;

    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, WAIT_MILLIS);
    }

    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, and each 20 ms sleep gives background threads such as
        // network calls time to finish and post to the main thread.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Like idleUntil, moving the app's clock 50 ms a round so delayed work comes due. */
    public static void idleUntilLater(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            // Each round moves the main clock 50 ms but sleeps only 10 ms, so the app's time runs
            // ahead of real time and timers come due quickly.
            idleFor(50);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * As the push service does after a first start (Robolectric has no device service to ask).
     * Waits for the device registration most messaging calls wait for, and the sync after it.
     */
    public static void deliverPushToken() {
        Application application = RuntimeEnvironment.getApplication();
        // Sets a device id first, then hands a push token to a push service created directly.
        android.provider.Settings.Secure.putString(application.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5d1e0ad1c0ffee01");
        Robolectric.setupService(org.belrito.iris.push.GCMListenerService.class).onNewToken("standin-push-token");
        // Done once the HTTP manager reports its service ready and a sync has recorded a time.
        idleUntil(() -> app.http.HttpManager.getInstance().isServiceReady() && PreferenceUtil.getLastMhSyncTime() > 0);
    }

    public static void moveToBackground() {
        androidx.test.runner.lifecycle.ActivityLifecycleMonitor monitor =
                androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Resumed screens are paused before any is stopped, in the system's order. The stage lists
        // are copied first because the lifecycle calls move activities between stages.
        for (Activity activity : new java.util.ArrayList<>(monitor.getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED))) {
            instrumentation.callActivityOnPause(activity);
        }
        java.util.List<Activity> visible = new java.util.ArrayList<>(monitor.getActivitiesInStage(androidx.test.runner.lifecycle.Stage.PAUSED));
        visible.addAll(monitor.getActivitiesInStage(androidx.test.runner.lifecycle.Stage.STARTED));
        for (Activity activity : visible) {
            instrumentation.callActivityOnStop(activity);
        }
        idle();
    }

    /** Hands the user's waiting pushes to the app's messaging service; returns how many. */
    public static int deliverPushes(String user) {
        int count = 0;
        // Each payload returned by takePushes goes to a newly set up service instance as a
        // RemoteMessage; when none is waiting the result is 0.
        for (java.util.Map<String, String> data : server().takePushes(user)) {
            android.os.Bundle bundle = new android.os.Bundle();
            for (java.util.Map.Entry<String, String> e : data.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            Robolectric.setupService(org.belrito.iris.push.GCMListenerService.class)
                    .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(bundle));
            count++;
        }
        return count;
    }

    /** An earlier test's telephony session still points at that test's server. */
    private static void forgetTelephonyState() {
        app.actions.XsiSessionManager.getInstance().reset(true);
        app.actions.CallHistoryManager.resetInstance();
        try {
            // Clearing each class's static instance field means the class no longer holds the
            // earlier object; a class without such a field fails the test here.
            for (Class<?> type : new Class<?>[]{app.actions.CallSettingsStore.class, app.actions.ContactsManager.class,
                    app.actions.ContactFinder.class}) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers to an earlier test's requests (Retrofit hands them to the main thread) are dropped, as
     * its process would be gone: its calls end with its server, then their queued callbacks go.
     */
    private static void dropLateAnswers() {
        long end = System.currentTimeMillis() + 5000;
        // Waits at most 5 s for OkHttp's request threads to end; after that the queue is swept
        // anyway.
        while (System.currentTimeMillis() < end
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        try {
            Field first = android.os.MessageQueue.class.getDeclaredField("mMessages");
            Field next = android.os.Message.class.getDeclaredField("next");
            first.setAccessible(true);
            next.setAccessible(true);
            java.util.Set<android.os.Handler> late = new java.util.HashSet<>();
            // The main queue's private message chain is walked under the queue's own lock, so no
            // message is added or removed during the walk.
            synchronized (Looper.getMainLooper().getQueue()) {
                for (android.os.Message m = (android.os.Message) first.get(Looper.getMainLooper().getQueue()); m != null;
                        m = (android.os.Message) next.get(m)) {
                    // A message whose runnable is a Retrofit class marks its handler;
                    // removeCallbacksAndMessages(null) then clears every pending message of that
                    // handler, not only the Retrofit ones.
                    if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("retrofit2.")) {
                        late.add(m.getTarget());
                    }
                }
            }
            for (android.os.Handler handler : late) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Tests share one JVM: the messaging singletons still hold an earlier test's session. */
    private static void forgetMessagingState(Application previous) {
        // The earlier test's screens still watch its database; late answers to its requests
        // must not reach them.
        if (previous instanceof org.belrito.iris.app.IrisApp && ((org.belrito.iris.app.IrisApp) previous).getDatabaseManager() != null) {
            ((org.belrito.iris.app.IrisApp) previous).getDatabaseManager().unregisterAll();
        }
        app.http.HttpManager.getInstance().stopMessaging();
        app.http.HttpManager.destroyInstance();
        try {
            // Nulling these managers' static instance fields leaves none of them holding the
            // earlier session; a renamed field fails the test.
            for (Class<?> type : new Class<?>[]{app.actions.FeatureManager.class, app.actions.HubManager.class,
                    app.actions.MUCManager.class, app.actions.RoomManager.class, app.actions.PresenceManager2.class,
                    app.actions.SystemNotificationManager.class, app.actions.ContactsManager.class}) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Screens of this test's app; those that finished are destroyed once the next is up, as the system does. */
    private static final java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();

    private static <T extends Activity> ActivityController<T> started(ActivityController<T> screen) {
        // A finishing screen that is already destroyed is simply dropped. One that is not is
        // paused, stopped and destroyed here, and since destroy() returns the controller, the
        // check is true and it is dropped too. Screens still running stay listed.
        screens.removeIf(earlier -> earlier.get().isFinishing() && (earlier.get().isDestroyed() || earlier.pause().stop().destroy() != null));
        // The new screen is added after the sweep, so its own arrival never destroys it.
        screens.add(screen);
        return screen;
    }

    /** Like idleUntil, with the main clock following real time, so delayed posts run as on a device. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the main clock by the real time since the last round, e.g. 23 ms after a 20
            // ms sleep plus work, so a post delayed by 500 ms runs after about half a real second.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (now > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void grantRequestedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Singletons a sign-in fills ("class#static field"), dropped as a new process starts without them. */
    private static final String[] SINGLETONS = {
            "org.belrito.iris.util.PreferenceUtil#instance",
            "org.belrito.iris.util.PreferenceUtil#cachedPassword",
            "app.actions.XsiSessionManager#sharedInstance",
            "app.http.UCaaSManager#instance",
            "app.call.callbacks.CallingModuleManager#instance",
            "app.call.callbacks.CallingModuleManager#initialized",
            "com.belrito.android.common.calls.controller.CallController#instance",
            "app.actions.AutomaticUpgradeManager#instance",
            "app.actions.CallCapabilityManager#instance",
            "app.sso.LoginMenuUtil#loginMenuItems",
    };

    private static void forgetEarlierTests(Application application) {
        try {
            for (String entry : SINGLETONS) {
                String[] parts = entry.split("#");
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                field.setAccessible(true);
                // Boolean flags go back to false and every other listed field to null, so listed
                // fields must be booleans or reference types.
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app.sso.ServiceLabelUtil.items.clear();
        DynamicBrandingUtil.setBrandingResponse(null);
        DynamicBrandingUtil.clearBranding();
        // What IrisApp.onCreate sets up before any screen.
        XsiSessionManager.init(application);
        CallingModuleManager.getInstance();
    }

    /**
     * Plays the web engine (Robolectric's loads nothing): fetches the URL from the stand-in server,
     * reports page started, then the HTTP error or page finished. Returns the HTTP status.
     */
    public static int loadPage(android.webkit.WebView view) {
        org.robolectric.shadows.ShadowWebView web = shadowOf(view);
        final String url = web.getLastLoadedUrl();
        android.webkit.WebViewClient client = web.getWebViewClient();
        // Callbacks follow a browser's order: page started, then, after the real HTTP request,
        // either the HTTP error or page finished, never both.
        client.onPageStarted(view, url, null);
        int status;
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // getResponseCode sends the GET and reads the status without reading the body.
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // A status of 400 or more, e.g. 404, is reported as a main-frame HTTP error with an empty
        // header map and no body. Anything below, such as 200, counts as loaded and enters the
        // shadow's history.
        if (status >= 400) {
            android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
                public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
            };
            client.onReceivedHttpError(view, request, new android.webkit.WebResourceResponse("text/html", "utf-8", status,
                    "HTTP " + status, new java.util.HashMap<String, String>(), null));
        } else {
            web.pushEntryToHistory(url);
            client.onPageFinished(view, url);
        }
        // Idling lets what the callbacks posted run before the status is returned.
        idle();
        return status;
    }

    /** RecyclerHelper reads touches, not clicks. */
    public static void tapItem(androidx.recyclerview.widget.RecyclerView list, int position) {
        // Waits until the adapter has bound a view for that position, since only bound rows can be
        // touched.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre in the list's coordinates, since left and top are relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up share one down time and arrive 50 ms apart, well short of a long press, so
        // RecyclerHelper's gesture detector reports a single tap and its click listener fires.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Process-wide: an earlier test's screens would still get this test's broadcasts (a sign-out). */
    private static void forgetEarlierReceivers(Application previous) {
        if (previous == null) {
            return;
        }
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager manager =
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(previous);
            // Reads LocalBroadcastManager's private receiver map and copies its keys under the
            // map's lock, since unregistering while iterating would change the map.
            Field receivers = manager.getClass().getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            java.util.List<android.content.BroadcastReceiver> earlier = new java.util.ArrayList<>();
            synchronized (receivers.get(manager)) {
                earlier.addAll(((java.util.Map<android.content.BroadcastReceiver, ?>) receivers.get(manager)).keySet());
            }
            for (android.content.BroadcastReceiver receiver : earlier) {
                for (Field outer : receiver.getClass().getDeclaredFields()) {
                    // Only receivers declared as inner classes of an activity are found, through
                    // their this$ field holding the enclosing activity; those whose activity
                    // belongs to the earlier Application are unregistered.
                    if (outer.getName().startsWith("this$") && Activity.class.isAssignableFrom(outer.getType())) {
                        outer.setAccessible(true);
                        if (((Activity) outer.get(receiver)).getApplication() == previous) {
                            manager.unregisterReceiver(receiver);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs before each test's Application is created (named in META-INF/services): a fresh process
     * has no Firebase app yet, so the app's start registers its own instead of failing on the earlier test's.
     */
    public static final class FreshProcess implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            // Before the first test there is no main looper yet, nor a Firebase app to drop.
            if (Looper.getMainLooper() != null) {
                com.google.firebase.FirebaseApp.clearInstancesForTest();
            }
        }
    }

    /** AppCompat keeps night mode and its screens process-wide; a later change would recreate them. */
    private static void forgetNightMode() {
        try {
            // Resetting the static default keeps an earlier test's night setting from styling this
            // test's screens. Emptying the static delegate set means a later change has no earlier
            // activities to recreate.
            Field mode = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
            mode.setAccessible(true);
            mode.setInt(null, androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
