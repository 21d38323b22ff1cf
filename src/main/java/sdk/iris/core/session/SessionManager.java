package sdk.iris.core.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's session store: values that belong to the current sign-in session (discovery results
 * and the like), kept in memory and in a private preferences file so that they survive a restart
 * until the session is cleared.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";
    private static final String PREFS_NAME = "iris_session";

    private static SessionManager instance;

    private final Map<String, String> values = new HashMap<>();
    private SharedPreferences prefs;
    private boolean volatileOnly;
    private boolean started;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static synchronized SessionManager getInstance(Context context) {
        SessionManager manager = getInstance();
        if (manager.prefs == null && context != null) {
            manager.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return manager;
    }

    /**
     * Binds the store to the app's preferences; with volatileOnly nothing is written to disk.
     */
    public synchronized void init(Context context, boolean volatileOnly) {
        this.volatileOnly = volatileOnly;
        if (context != null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /** Loads the stored session values; later calls keep what is in memory. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (prefs != null && !volatileOnly) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getValue() instanceof String && !values.containsKey(entry.getKey())) {
                    values.put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
        Logger2.debug(TAG, "session started with " + values.size() + " values");
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized void clear() {
        values.clear();
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
        Logger2.debug(TAG, "session cleared");
    }
}
