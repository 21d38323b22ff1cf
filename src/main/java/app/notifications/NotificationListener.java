package app.notifications;

import org.belrito.iris.datamodel.SyncNotification;

/**
 * Told of every change to the list of system notifications; null means an entry was removed.
 */
public interface NotificationListener {

    void onNotificationChanged(SyncNotification notification);
}
