package org.belrito.iris.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A class that can notify a set of {@link ListenableActivity.LifecycleListener}s when it's lifecycle callbacks are triggered.
 */
public abstract class ListenableActivity extends Activity
{

  /**
   * Interface which is used to listen to the activity lifecycle
   */
  public interface LifecycleListener
  {
    /**
     * Called when the managed activity’s onCreate() is called.
     *
     * @param activity The managed activity.
     */
    public void onCreate2(ListenableActivity activity);

    /**
     * Called when the managed activity’s onStart() is called.
     *
     * @param activity The managed activity.
     */
    public void onStart2(ListenableActivity activity);

    /**
     * Called when the managed activity’s onStop() is called.
     *
     * @param activity The managed activity.
     */
    public void onStop2(ListenableActivity activity);

    /**
     * Called when the managed activity’s onDestroy() is called.
     *
     * @param activity The managed activity.
     */
    public void onDestroy2(ListenableActivity activity);
  }

  /**
   * A class which implements {@link LifecycleListener} but does nothing in all the methods
   */
  public static class NoOpLifecycleListener implements LifecycleListener
  {

    @Override
    public void onDestroy2(ListenableActivity activity)
    {
    }

    @Override
    public void onCreate2(ListenableActivity activity)
    {
    }

    @Override
    public void onStart2(ListenableActivity activity)
    {
    }

    @Override
    public void onStop2(ListenableActivity activity)
    {
    }
  }

  /**
   * Listeners are notified in the order they were added. Each appears at most once, compared by
   * equals().
   */
  private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

  /**
   * Adds a listener to this activity. The listener will be notified when the activity's {@code onCreate()}, {@code onStart()}, {@code onStop()} and {@code onDestroy()} methods are called.
   *
   * @param listener {@link LifecycleListener}
   */
  public void addListener(LifecycleListener listener)
  {
    // Adding an already registered listener does nothing, so no listener is notified twice for one
    // callback.
    if (listeners.contains(listener))
      return;
    listeners.add(listener);
  }

  /**
   * Removes a listener so that it is no longer being notified when the lifecycle methods are called.
   *
   * @param listener {@link LifecycleListener}
   */
  public void removeListener(LifecycleListener listener)
  {
    // Removing a listener that was never added leaves the list unchanged.
    listeners.remove(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // super runs first, so listeners only see the activity after the framework's onCreate has
    // completed.
    super.onCreate(savedInstanceState);
    // A listener must not add or remove listeners from inside a callback, or the ArrayList
    // iterator throws ConcurrentModificationException.
    for (LifecycleListener listener : listeners)
    {
      listener.onCreate2(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDestroy()
  {
    // Listeners are notified after super.onDestroy(), not before it.
    super.onDestroy();
    for (LifecycleListener listener : listeners)
    {
      listener.onDestroy2(this);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    for (LifecycleListener listener : listeners)
    {
      listener.onStart2(this);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    for (LifecycleListener listener : listeners)
    {
      listener.onStop2(this);
    }
  }
}
