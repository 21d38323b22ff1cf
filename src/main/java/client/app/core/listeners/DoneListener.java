package client.app.core.listeners;

/**
 * Told when a screen is finished, with the value it produced (may be null).
 */
public interface DoneListener {

    void onDone(Object result);
}
