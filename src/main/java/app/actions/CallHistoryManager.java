/*
 * Keeps the call history in step with the call log feature of CallSettingsStore. requestCallLogs
 * asks that store to load the feature at most once a minute unless forced. saveCallLogs copies the
 * loaded records into the app database on a background thread, and fetchCallLogs reads them back.
 * A number-keyed map, filled by addEntry and emptied whenever fetchCallLogs finds stored logs,
 * supplies caller details to findEntry. One shared instance is created lazily by getInstance and
 * dropped by resetInstance.
 */
package app.actions;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import app.logging.Logger2;

import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.l;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogEntity;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * this class is responsible to fetch/save call logs data from the call log api
 * 
 */
public class CallHistoryManager {

    private static final String TAG = "CallHistoryManager";

    /**
     * Keyed by the number string exactly as given to addEntry; findEntry may strip separators from
     * its key, so only numbers stored in that stripped form are found.
     */
    private HashMap<String, CallLogEntry> entries = new HashMap<>();

    private static CallHistoryManager instance;

    /**
     * Wall-clock milliseconds of the last load request; -1 means none yet, which lets the first
     * requestCallLogs call through at once.
     */
    private long lastSyncTime;

    private Context context;

    private CallHistoryManager(Context context) {
        super();

        lastSyncTime = -1;

        this.context = context;
    }

    /**
     * Reset the class instance.
     */
    public static void resetInstance() {
        // The next getInstance call builds a fresh manager, so the entry map and the sync throttle
        // start over.
        instance = null;
    }

    /**
     * Tries feature 218 first and falls back to 217; a feature counts only when it is present and
     * enabled, and null means neither qualifies.
     */
    private CallSettingsStore.Feature<?> findCallLogFeature() {
        CallSettingsStore.Feature<?> feature = CallSettingsStore.getInstance().getFeature(218);
        if (feature != null && feature.isEnabled()) {
            return feature;
        }

        feature = CallSettingsStore.getInstance().getFeature(217);
        if (feature != null && feature.isEnabled()) {
            return feature;
        }
        return null;
    }

    private File callLogFile() {
        // The VCARD_LOC user preference is used as the parent folder of the call_logs file.
        String path = PreferenceUtil.getUserString("VCARD_LOC", null);
        File file = new File(path, "call_logs");
        return file;
    }

    public static CallHistoryManager getInstance() {
        if (instance == null) {
            instance = new CallHistoryManager(IrisUtils.getAppContext());
        }
        return instance;
    }

    public void addEntry(String number, String callerId, String phoneNumber, String contactName) {
        entries.put(number, new CallLogEntry(callerId, phoneNumber, contactName));
    }

    public boolean containsEntry(String number) {
        return entries.containsKey(number);
    }

    public void deleteCallLogFile() {
        File file = callLogFile();
        if (file.exists()) {
            Logger2.debug(TAG, "delete call log file");
            file.delete();
        }
    }

    public CallLogEntry findEntry(CallLogEntity callLog) {
        String key = callLog.getNumber();
        // Only keys that IrisUtils.isNumeric accepts lose their separators; any other key is
        // looked up unchanged.
        if (IrisUtils.isNumeric(key)) {
            key = PhoneNumberUtils.stripSeparators(key);
        }
        return entries.get(key);
    }

    /**
     * Fetch call logs.
     * 
     * @return Return the call log entries list or <b>null</b> if no call log.
     */
    public List<CallLogEntity> fetchCallLogs() {
        if (context == null) {
            return null;
        }

        DatabaseManager dbHandler = ((IrisApp) context.getApplicationContext())
                .getDatabaseManager();
        if (dbHandler != null) {
            List<CallLogEntity> callLogsList = dbHandler.getCallLogs();
            if (callLogsList != null && callLogsList.size() > 0) {
                // Finding stored logs also empties the entry map, so caller details must be added
                // again after each such fetch. Null comes back when there is no context, no
                // database manager or no stored rows.
                entries.clear();
                return callLogsList;
            }
        }

        return null;
    }

    public void requestCallLogs(boolean ignoreSyncTime) {
        CallSettingsStore.Feature<?> feature = findCallLogFeature();
        boolean dataRequested = false;
        if (feature != null) {
            // check if feature data load is pending
            if (feature.getPendingState().get() == 1L) {
                Logger2.debug(TAG, "Call log data request is pending");
            } else {
                // Example: with the last request at 1,000,000 ms, a call at 1,030,000 ms is
                // skipped because 30,000 is below 60000, and a call at 1,060,000 ms goes through;
                // ignoreSyncTime skips the wait.
                if (lastSyncTime == -1
                        || (System.currentTimeMillis() - lastSyncTime) >= 60000 // 1000 * 60
                        || ignoreSyncTime) {
                    dataRequested = true;
                    // The time is taken before the load is issued, so a load that later fails
                    // still holds off the next request for a minute.
                    lastSyncTime = System.currentTimeMillis();
                    Logger2.debug(TAG, "Requesting for Call log data");
                    feature.prepareRequest();
                    CallSettingsStore.getInstance().loadFeature(feature);
                } else {
                    Logger2.debug(TAG,
                            "Call log last sync time is less than minute");
                }
            }
        } else {
            Logger2.debug(TAG, "CallLog feature data is null");
        }

        // When no load was issued, for whatever reason, observers of the dismissprogress URI are
        // notified here instead.
        if (!dataRequested) {
            Uri callLogsRefresh = Uri.parse("observer:dismissprogress");
            CallSettingsStore.getInstance().dispatchChange(false, callLogsRefresh);
        }
    }

    /**
     * Deletes a call of the history on the telephony server (its record in the loaded call logs,
     * found by number and time), then loads the call logs again. Runs on the caller's thread.
     */
    public void deleteCallLog(CallLogEntity callLog) throws app.xsi.error.SearchError {
        CallSettingsStore.Feature<?> feature = findCallLogFeature();
        if (feature == null || !feature.hasData()) {
            return;
        }
        // A record matches on both time and number, and a call log without a time never matches.
        // The loop returns at the first match, so isAllowed is checked for at most one record, and
        // a true result forces a fresh load past the one-minute throttle.
        for (l record : ((CallLogData) feature.getData()).getCallLogs()) {
            if (callLog.getTime() != null && record.w() == callLog.getTime()
                    && android.text.TextUtils.equals(record.k(), callLog.getNumber())) {
                if (XsiSessionManager.getInstance().getConnection().isAllowed(record)) {
                    requestCallLogs(true);
                }
                return;
            }
        }
    }

    public void saveCallLogs() {
        if (context == null) {
            return;
        }

        // A new thread is started on each call, and the change dispatch at the end also runs on
        // that thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                CallSettingsStore.Feature<?> feature = findCallLogFeature();
                CallLogData xsiCallLog = null;
                if (feature != null && feature.hasData()) {
                    xsiCallLog = (CallLogData) feature.getData();
                }

                // A non-empty record list replaces the stored logs and an empty one clears them.
                // With no feature data the database is left as it is, yet observers of the write
                // URI are still notified.
                if (xsiCallLog != null && xsiCallLog.getCallLogs() != null) {
                    ArrayList<l> callLogs = xsiCallLog.getCallLogs();
                    if (callLogs != null) {
                        DatabaseManager dbHandler = ((IrisApp) context
                                .getApplicationContext()).getDatabaseManager();
                        if (dbHandler != null) {
                            if (callLogs.size() > 0) {
                                dbHandler.saveCallLogs(callLogs);
                            } else {
                                dbHandler.clearCallLogs();
                            }
                        }
                    }
                }

                Uri callLogsRefresh = Uri
                        .parse("observer:calllogs_update/write");
                CallSettingsStore.getInstance().dispatchChange(false, callLogsRefresh);
            }
        }).start();
    }

    /**
     * Caller details for one number, created by addEntry and returned by findEntry; the fields
     * have no setters, so they stay as constructed.
     */
    public class CallLogEntry {
        private String callerId;
        private String phoneNumber;
        private String contactName;

        public CallLogEntry(String callerId, String phoneNumber,
                String contactName) {
            this.callerId = callerId;
            this.phoneNumber = phoneNumber;
            this.contactName = contactName;
        }

        public String getContactName() {
            return contactName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getCallerId() {
            return callerId;
        }
    }
}
