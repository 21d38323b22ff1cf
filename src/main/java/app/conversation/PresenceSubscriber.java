/*
 * Abstract helper that tracks contacts' presence and debounces list scrolling. subscribe snapshots
 * each contact's presence, then registers a listener that reports only state changes against that
 * snapshot through onPresenceChanged; unsubscribe cancels the listener and ends the subscription.
 * Separately, scroll events restart a one-second timer whose expiry calls onDelayElapsed.
 */
package app.conversation;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.util.HashMap;
import java.util.List;

public abstract class PresenceSubscriber {
    private PresenceListener presenceListener;
    private DelayThread delayThread;
    private String subscriptionId;
    private HashMap<String, Presence> presenceMap = new HashMap<String, Presence>();

    /**
     * Sleeps one second on its own thread, then calls onDelayElapsed there unless cancelled; an
     * interrupt just ends the sleep early. Cancelling stops only the callback, not the thread.
     */
    private class DelayThread extends Thread {
        private boolean cancelled = false;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException uterruptedException) {
            }
            if (cancelled) {
                return;
            }
            onDelayElapsed();
        }

    }

    private class PresenceListener implements PresenceManager.PresenceNotification {
        private  boolean cancelled = false;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void onPresenceUpdated(Presence presence) {
            // Set by unsubscribe so that updates still arriving for a dropped subscription are
            // ignored.
            if (cancelled) {
                return;
            }
            Presence oldPresence = presenceMap.get(presence.getContactId());
            if (oldPresence == null || oldPresence.getPresenceState() != presence.getPresenceState()) {
                onPresenceChanged(presence);
            }
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Each scroll event cancels the pending timer and starts a new one, so the callback
            // fires about a second after the last event: scrolls at 0, 300 and 600 ms give one
            // call near 1600 ms.
            cancelDelay();
            scheduleDelay();
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    private void scheduleDelay() {
        if (delayThread == null) {
            delayThread = new DelayThread();
            delayThread.start();
        }
    }

    private void cancelDelay() {
        if (delayThread != null) {
            delayThread.cancel();
            delayThread = null;
        }
    }

    public void addScrollListener(RecyclerView rcView) {
        rcView.addOnScrollListener(new ScrollListener());
    }

    /**
     * Replaces any current subscription, and an empty list leaves nothing subscribed. Snapshots
     * are stored before subscribing so that the first notifications have something to compare
     * with.
     */
    synchronized public void subscribe(List<String> ids) {
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe();
        }
        if (ids.size() > 0) {
            presenceListener = new PresenceListener();
            for (String id : ids) {
                Presence presence = ConversationController.getInstance().getPresence(id);
                presenceMap.put(id, presence);
            }
            subscriptionId = ConversationController.getInstance().subscribePresence(ids, presenceListener);
        }
    }

    synchronized public void unsubscribe() {
        if (presenceListener != null) {
            presenceListener.cancel();
            presenceListener = null;
        }
        presenceMap.clear();
        if (subscriptionId != null) {
            ConversationController.getInstance().leaveConversation(subscriptionId);
            subscriptionId = null;
        }
    }


    public abstract void onPresenceChanged(Presence item);

    /**
     * Callback executed after a second delay.
     */
    public  abstract void onDelayElapsed();
}
