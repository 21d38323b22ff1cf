/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered handlers and runs each callback on the delegate's looper.
 */
class VoIPDelegateImpl implements IVoIPDelegate
{
    /**
     * One callback for every registered handler of a given type.
     */
    interface Dispatch<H extends IBaseHandler>
    {
        void call(H handler);
    }

    private final Handler handler;

    private final List<IBaseHandler> handlers = new ArrayList<IBaseHandler>();

    VoIPDelegateImpl(Looper looper)
    {
        handler = new Handler(looper);
    }

    @Override
    public synchronized boolean registerHandler(IBaseHandler baseHandler)
    {
        if (baseHandler == null || handlers.contains(baseHandler))
            return false;
        return handlers.add(baseHandler);
    }

    @Override
    public synchronized boolean unregisterHandler(IBaseHandler baseHandler)
    {
        return handlers.remove(baseHandler);
    }

    /**
     * Posts the callback to every registered handler of the given type, after delayMillis.
     */
    <H extends IBaseHandler> void dispatch(final Class<H> type, long delayMillis, final Dispatch<H> dispatch)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                List<IBaseHandler> copy;
                synchronized (VoIPDelegateImpl.this)
                {
                    copy = new ArrayList<IBaseHandler>(handlers);
                }
                for (IBaseHandler h : copy)
                {
                    if (type.isInstance(h))
                        dispatch.call(type.cast(h));
                }
            }
        }, delayMillis);
    }

    /**
     * Posts a plain task on the delegate's looper, after delayMillis.
     */
    void post(Runnable task, long delayMillis)
    {
        handler.postDelayed(task, delayMillis);
    }
}
