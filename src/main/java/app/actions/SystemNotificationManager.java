/*
 * Holds in-app system notifications in one shared list and pushes changes to two kinds of
 * subscribers. NotificationListeners are called with the affected item, or with null after a
 * removal. ContentObservers are sent a change on the fixed "update_system_notification" URI.
 * getInstance creates the list, so it must run before the other members; destroy clears the list
 * and drops the instance, so the next getInstance starts fresh.
 */
package app.actions;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.logging.Logger2;

import com.swisscom.businesstelephony.android.R;

import app.analytics.Analytics;
import app.notifications.NotificationListener;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.util.IrisUtils;

public class SystemNotificationManager {

    private List<ContentObserver> observers = new ArrayList();

    private ArrayList<NotificationListener> listeners = new ArrayList<>();
    private static SystemNotificationManager instance;
    /**
     * Static and created only in getInstance; addNotification, clearAll and removeNotification
     * index it directly and assume getInstance has run.
     */
    private static ArrayList<SyncNotification> systemNotifications;

    public static void destroy() {
        if (instance != null) {
            instance.clearAll();
        }
        instance = null;
    }

    public static SystemNotificationManager getInstance() {
        if (instance == null) {
            Context ctx = IrisUtils.getAppContext();
            instance = new SystemNotificationManager(ctx);
            systemNotifications = new ArrayList<>();
        }
        return instance;
    }

    private SystemNotificationManager(Context ctx) {

    }

    /**
     * Ignores notifications with an empty message. A notification not yet in the list (by equals)
     * plays a sound, is appended, and notifies listeners and observers. One already present has
     * its description and timestamp updated in place, and only listeners are told, with no sound.
     * For id 1018, an earlier entry with the same message (ignoring case) makes the call a no-op,
     * while a different message replaces it.
     */
    public void addNotification(SyncNotification notification) {

        if (notification != null && TextUtils.isEmpty(notification.getMessage())) {
            return;
        }

        Logger2.debug("SystemNotificationManager", "Raised System Notification with the message : " + notification.getMessage() + " ID : " + notification.getId());

        Analytics.getInstance().getTracker().trackEvent(notification.getMessage(), "raise");

        if (1018 == notification.getId()) {
            SyncNotification previous = getNotificationById(1018);
            if (previous != null) {
                if (notification.getMessage().equalsIgnoreCase(previous.getMessage())) {
                    Logger2.debug("SystemNotificationManager", "Notification already added");
                    return;
                } else {
                    removeNotification(1018, false);
                }
            }
        }
        int existingIndex = systemNotifications.indexOf(notification);
        if (existingIndex == -1) {
            // Id 1004 gets the failed-message sound; every other new notification gets the general
            // one.
            IrisUtils.playRingtone(1004 == notification.getId() ? R.raw.failed_message : R.raw.system_notification);
            systemNotifications.add(notification);
            notifyListeners(notification);
            notifyObservers();
        } else {
            SyncNotification item = systemNotifications.get(existingIndex);
            item.setDescription(notification.getDescription());
            item.setTimestamp(notification.getTimestamp());
            notifyListeners(item);
        }
    }

    public void clearAll() {
        systemNotifications.clear();
    }

    /**
     * Sets each count to -1; the entries themselves stay in the list.
     */
    public void resetAllCounts() {
        if (systemNotifications != null) {
            for (SyncNotification snc : systemNotifications) {
                snc.setCount(-1);
            }
        }
    }

    public int getCount() {
        return systemNotifications != null ? systemNotifications.size() : 0;
    }


    /**
     * Searches with indexOf on a SyncNotification built from the id alone, so a match depends on
     * SyncNotification.equals treating that object as equal to the stored one.
     */
    public SyncNotification getNotificationById(int id) {
        if (systemNotifications != null) {
            int index = systemNotifications.indexOf(new SyncNotification(id));
            if (index != -1) {
                return systemNotifications.get(index);
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so changes made through it bypass listener and observer
     * notification.
     */
    public ArrayList<SyncNotification> getNotifications() {
        return systemNotifications;
    }

    public void notifyObservers() {
        if (observers != null) {
            for (ContentObserver o : observers) {
                o.dispatchChange(true, Uri.parse("update_system_notification"));
            }
        }
    }

    /**
     * Sends each stored notification to every listener; with 3 listeners and 2 entries, that is 6
     * calls.
     */
    public void notifyPending() {
        if (systemNotifications != null && systemNotifications.size() > 0) {
            Logger2.info("SystemNotificationManager", "notify pending message");
            for (SyncNotification item : systemNotifications) {
                notifyListeners(item);
            }
        }
    }

    public void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Removal sends "clear" to analytics, then notifies observers, then listeners with null; an
     * unknown id does nothing.
     */
    public void removeNotification(int id, boolean fromuser) {
        SyncNotification notification = getNotificationById(id);
        if (notification != null) {
            Analytics.getInstance().getTracker().trackEvent(notification.getMessage(), "clear");
            systemNotifications.remove(notification);
            notifyObservers();
            notifyListeners(null);
        }
    }

    public void removeListener(NotificationListener listener) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(listener);
        }
    }

    /**
     * Finds the first entry whose message is "Network error", ignoring case, and removes it by id.
     * The plain loop covers API levels below N, where streams are unavailable.
     */
    public void removeNetworkError() {
        if (systemNotifications != null && systemNotifications.size() > 0) {
            SyncNotification item = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (SyncNotification notification : systemNotifications) {
                    if ("Network error".equalsIgnoreCase(notification.getMessage())) {
                        item = notification;
                        break;
                    }
                }
            } else {
                item = systemNotifications.stream().filter(p -> p != null).filter(p -> "Network error".equalsIgnoreCase(p.getMessage())).findFirst().orElse(null);
            }
            if (item != null) {
                removeNotification(item.getId(), false);
            }
        }
    }

    private void notifyListeners(SyncNotification notification) {
        for (NotificationListener listener : listeners) {
            if (listener != null) {
                listener.onNotificationChanged(notification);
            }
        }
    }

    /**
     * Duplicates are not filtered, unlike in registerObserver. Adding a listener triggers
     * notifyPending, so every registered listener, not only the new one, receives all stored
     * notifications again.
     */
    public void addListener(NotificationListener listener) {
        listeners.add(listener);
        notifyPending();
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }
}
