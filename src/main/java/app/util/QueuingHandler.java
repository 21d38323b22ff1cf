/*
 * Holds messages back until flush. While enabled, messages that shouldQueue accepts are stored as
 * copies and all others are dropped. flush turns queuing off and re-sends the stored copies in
 * arrival order, so they and every later message reach handleQueued.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class QueuingHandler extends Handler {

  private final Vector<Message> pendingMessages = new Vector<Message>();

  private boolean enabled = true;

  // Constructor(s)

  public QueuingHandler() {
    super();
  }

  // Methods(s)

  protected abstract boolean shouldQueue(Message msg);

  protected abstract void handleQueued(Message msg);

  public final void enable() {
    enabled = true;
  }

  public final void flush() {
    // Disabled before re-sending so that the replayed copies are handled and not queued again.
    enabled = false;

    while (this.pendingMessages.size() > 0) {
      Message m = pendingMessages.elementAt(0);

      pendingMessages.removeElementAt(0);
      this.sendMessage(m);
    }
  }

  // Handler Method(s)

  @Override
  public final void handleMessage(Message msg) {
    if (enabled == true) {
      if (shouldQueue(msg) == true) {
        // A copy is stored because the looper recycles the original once handleMessage returns.
        Message copy = new Message();

        copy.copyFrom(msg);

        pendingMessages.add(copy);
      }
    } else {
      handleQueued(msg);
    }
  }

}
