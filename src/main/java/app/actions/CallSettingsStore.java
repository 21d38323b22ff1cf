package app.actions;

import android.database.ContentObservable;
import android.text.TextUtils;

import app.logging.Logger2;
import app.xsi.XsiService;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.m;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.belrito.iris.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache of the call settings read from the telephony server, one entry per service id (200
 * service settings, 207 anywhere locations, 208 the dual persona number, 217/218 call logs), and
 * the writes of the anywhere locations. An entry's state is 0 never loaded, 1 loading, 2 loaded.
 * Loaded values are also kept as JSON in the user's preferences; loadAll puts them back. Observers
 * registered here (ContentObservable) and listeners hear about changes.
 */
public class CallSettingsStore extends ContentObservable {

    private static final String TAG = "CallSettingsStore";

    /** Service id of the anywhere locations; its value is the anywhere data (b). */
    public static final int ANYWHERE = 207;

    private static volatile CallSettingsStore instance;

    private final HashMap<Integer, Feature<Object>> features = new HashMap<Integer, Feature<Object>>();

    public interface StoredValue {
        boolean isLoaded();

        boolean isSuccessful();

        Object getValue();
    }

    public interface Option {
        boolean isEnabled();

        Object getDetail();
    }

    public static class Feature<T> implements StoredValue, Option {

        private final int serviceId;
        private final AtomicLong pendingState = new AtomicLong(0L);
        private volatile T data;

        Feature(int serviceId) {
            this.serviceId = serviceId;
        }

        public int getServiceId() {
            return serviceId;
        }

        /** 0 never loaded, 1 loading, 2 loaded. */
        public AtomicLong getPendingState() {
            return pendingState;
        }

        public boolean isLoaded() {
            return pendingState.get() == 2L;
        }

        public boolean isSuccessful() {
            return isLoaded() && data != null;
        }

        public boolean hasData() {
            return data != null;
        }

        public T getData() {
            return data;
        }

        public T getValue() {
            return data;
        }

        public T getDetail() {
            return data;
        }

        public boolean isEnabled() {
            m capabilities = XsiSessionManager.getInstance().getCapabilities();
            return capabilities != null && capabilities.hasService(serviceId);
        }

        /** Marks the entry as loading; the value stays until the answer replaces it. */
        public void prepareRequest() {
            pendingState.set(1L);
        }

        void set(T value, long state) {
            data = value;
            pendingState.set(state);
        }
    }

    public static CallSettingsStore getInstance() {
        if (instance == null) {
            synchronized (CallSettingsStore.class) {
                if (instance == null) {
                    instance = new CallSettingsStore();
                }
            }
        }
        return instance;
    }

    public Feature<?> getFeature(int serviceId) {
        synchronized (features) {
            return features.get(serviceId);
        }
    }

    /**
     * Stores the value of a service with its state: 1 while it loads (value null keeps the old
     * one), 2 once the server answered.
     */
    public void updateService(int serviceId, Object value, long state) {
        Feature<Object> feature;
        synchronized (features) {
            feature = features.get(serviceId);
            if (feature == null) {
                feature = new Feature<Object>(serviceId);
                features.put(serviceId, feature);
            }
        }
        feature.set(value != null || state == 2L ? value : feature.getData(), state);
        if (state == 2L) {
            save(serviceId, feature.getData());
        }
    }

    /** The option used for an outgoing call when the user has not picked one yet. */
    public int getDefaultCallOption() {
        return CallSettings.getInstance().getOutgoingCallOption();
    }

    // ----- anywhere locations -----

    private XsiService getService() throws SearchError {
        XsiSessionManager session = XsiSessionManager.getInstance();
        XsiService service = session.hasCredentials() ? session.createRequestManager(session.getCredentials()) : null;
        if (service == null) {
            throw new NotReadyException();
        }
        return service;
    }

    public void addLocation(c_2 location) throws SearchError {
        Logger2.debug(TAG, "addLocation");
        getService().updateProfile(location);
    }

    /** Replaces the location stored under original's number by edited. */
    public void modifyLocation(c_2 original, c_2 edited) throws SearchError {
        Logger2.debug(TAG, "modifyLocation");
        getService().updateAnywhereLocation(original.b(), edited);
    }

    public boolean deleteLocation(c_2 location) throws SearchError {
        Logger2.debug(TAG, "deleteLocation");
        return getService().isServiceEnabled(location.b());
    }

    public void copyLocations(b target, b source) {
        if (target == null || source == null) {
            return;
        }
        target.a().clear();
        target.a().addAll(source.a());
        target.c(source.b());
    }

    /**
     * Sends updated's anywhere settings (the alert-all-locations flag); once the server accepted
     * them, current (the cached list) takes the new flag.
     */
    public void updateLocations(b updated, b current) throws SearchError {
        Logger2.debug(TAG, "updateLocations");
        getService().updateRecordingSettings(updated);
        if (current != null) {
            current.c(updated.b());
        }
        notifyListeners();
    }

    /**
     * Makes the entries of the assigned services and loads the ones never loaded (what start,
     * loadAll and sync did for their callers), and reloads the anywhere locations from the server
     * on a worker thread when the service is assigned, then tells the listeners.
     */
    public void refresh() {
        m capabilities = XsiSessionManager.getInstance().getCapabilities();
        if (capabilities == null) {
            return;
        }
        loadAll();
        start();
        sync();
        Feature<?> anywhereEntry = getFeature(ANYWHERE);
        if (!capabilities.hasService(ANYWHERE) || anywhereEntry != null && anywhereEntry.getPendingState().get() == 1L) {
            // not assigned, or sync is loading it already
            return;
        }
        updateService(ANYWHERE, null, 1L);
        new Thread(() -> {
            b anywhere = null;
            try {
                anywhere = getService().getAnywhereData();
            } catch (SearchError e) {
                Logger2.error(TAG, "refresh failed: " + e.getMessage());
            }
            if (anywhere != null) {
                updateService(ANYWHERE, anywhere, 2L);
            } else {
                Feature<?> feature = getFeature(ANYWHERE);
                if (feature != null) {
                    feature.getPendingState().set(2L);
                }
            }
            notifyListeners();
        }, TAG).start();
    }

    // ----- listeners -----

    public void notifyListeners() {
        dispatchChange(false, null);
    }

    // ----- entries under the names callers use -----

    public Option getOption(int serviceId) {
        return getFeature(serviceId);
    }

    // ----- life cycle -----

    private volatile boolean started;

    /** From now on sync may load services. */
    public void start() {
        started = true;
    }

    /**
     * Forgets every entry held in memory and stops until start. The values stored in the user's
     * preferences stay for loadAll; they go with the user's preferences.
     */
    public void clear() {
        started = false;
        synchronized (features) {
            features.clear();
        }
    }

    /**
     * Makes an entry for every assigned service and puts the value stored at the last session
     * into it, so the settings are there before the server answers.
     */
    public void loadAll() {
        m capabilities = XsiSessionManager.getInstance().getCapabilities();
        if (capabilities == null) {
            return;
        }
        for (Integer serviceId : capabilities.b()) {
            Feature<?> feature = getFeature(serviceId);
            if (feature == null || feature.getPendingState().get() == 0L) {
                Object stored = restore(serviceId);
                if (stored != null) {
                    updateService(serviceId, stored, 2L);
                } else if (feature == null) {
                    updateService(serviceId, null, 0L);
                }
            }
        }
        notifyListeners();
    }

    /** Once started, loads every assigned service that has not been loaded yet. */
    public void sync() {
        if (!started) {
            return;
        }
        List<Feature<Object>> pending = new ArrayList<Feature<Object>>();
        synchronized (features) {
            for (Feature<Object> feature : features.values()) {
                if (feature.isEnabled() && feature.getPendingState().get() == 0L) {
                    pending.add(feature);
                }
            }
        }
        for (Feature<Object> feature : pending) {
            feature.prepareRequest();
            loadFeature(feature);
        }
    }

    /**
     * Reads a service's value from the server on a worker thread (anywhere data for 207, mobility
     * for 208, the call logs for 217/218, the service option otherwise), then tells the listeners.
     * A failure keeps the old value and ends the loading state.
     */
    @SuppressWarnings("unchecked")
    public void loadFeature(final Feature<?> feature) {
        if (feature == null) {
            return;
        }
        if (feature.getPendingState().get() != 1L) {
            feature.prepareRequest();
        }
        new Thread(() -> {
            Feature<Object> target = (Feature<Object>) feature;
            int serviceId = feature.getServiceId();
            try {
                Object value = fetch(serviceId);
                target.set(value, 2L);
                save(serviceId, value);
            } catch (SearchError e) {
                Logger2.error(TAG, "loading service " + serviceId + " failed: " + e.getMessage());
                target.getPendingState().set(2L);
            }
            if (serviceId == 217 || serviceId == 218) {
                // the call history writes the new lists and tells its observers
                CallHistoryManager.getInstance().saveCallLogs();
            }
            notifyListeners();
        }, TAG).start();
    }

    private Object fetch(int serviceId) throws SearchError {
        XsiService service = getService();
        switch (serviceId) {
            case ANYWHERE:
                return service.getAnywhereData();
            case 208:
                return service.getMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
            case 217:
            case 218:
                return service.getCallLogs(CALL_LOG_LIMIT);
            default:
                return service.getCallServiceOption(serviceId);
        }
    }

    // ----- the user's preferences -----

    private static final String PREF_PREFIX = "call_settings_store_";
    private static final String PREF_IDS = PREF_PREFIX + "ids";
    /** Entries per call-log list asked of the server. */
    private static final int CALL_LOG_LIMIT = 200;

    private final Gson gson = new Gson();

    private void save(int serviceId, Object value) {
        try {
            if (value == null) {
                PreferenceUtil.removeUserKey(PREF_PREFIX + serviceId);
                return;
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("type", value.getClass().getName());
            stored.add("value", gson.toJsonTree(value));
            PreferenceUtil.putUserString(PREF_PREFIX + serviceId, stored.toString());
            String ids = PreferenceUtil.getUserString(PREF_IDS, "");
            if (!("," + ids + ",").contains("," + serviceId + ",")) {
                PreferenceUtil.putUserString(PREF_IDS, TextUtils.isEmpty(ids) ? String.valueOf(serviceId) : ids + "," + serviceId);
            }
        } catch (RuntimeException e) {
            Logger2.error(TAG, "could not store service " + serviceId + ": " + e.getMessage());
        }
    }

    /** The value stored for the service, when it is one of the server's known value types. */
    private Object restore(int serviceId) {
        String json = PreferenceUtil.getUserString(PREF_PREFIX + serviceId, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonObject stored = JsonParser.parseString(json).getAsJsonObject();
            Class<?> type = Class.forName(stored.get("type").getAsString());
            if (type != b.class && type != e_2.class && type != i_2.class && type != CallLogData.class) {
                return null;
            }
            return gson.fromJson(stored.get("value"), type);
        } catch (Exception e) {
            Logger2.error(TAG, "could not read stored service " + serviceId + ": " + e.getMessage());
            return null;
        }
    }
}
