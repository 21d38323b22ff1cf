/*
 * Routes lifecycle events from a LifecycleOwner to an AppLifecycleObserver: ON_START calls
 * onMoveToForeground and ON_STOP calls onMoveToBackground. Any other event is ignored.
 */
package com.belrito.android.common.calls.controller;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class CallController_AppLifecycleObserver_LifecycleAdapter implements
        GeneratedAdapter {

    final CallController.AppLifecycleObserver mReceiver;

    CallController_AppLifecycleObserver_LifecycleAdapter(
            CallController.AppLifecycleObserver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The onAny pass does nothing; methods are called only on the pass for the specific event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a logger is given, the method runs only if approveCall allows it. Without a
            // logger it runs on every matching event.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
        }
    }
}
