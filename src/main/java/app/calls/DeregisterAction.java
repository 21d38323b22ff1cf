/*
 * Singleton no-argument callback run after the server delete reply during deregistration; it logs
 * the step and then clears the call controller's XSI manager.
 */
package app.calls;

import com.belrito.android.common.calls.controller.CallController;

import app.logging.Logger2;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class DeregisterAction extends Lambda<Unit> implements Function0<Unit> {
    public static final DeregisterAction INSTANCE = new DeregisterAction();

    public final void a() {
        Logger2.info("CallPushRegistration", "Request: deletePushNotificationRegistration from deregister");

        CallController.getInstance().clearXsiManager();
    }

    DeregisterAction() {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
    }

    @Override
    public Unit invoke() {
        a();

        return Unit.INSTANCE;
    }
}
