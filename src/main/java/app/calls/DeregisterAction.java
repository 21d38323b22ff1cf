package app.calls;

import com.belrito.android.common.calls.controller.CallController;

import app.log.Logger2;

import g.a0.c.j_2;
import g.t;

/**
 * Completion step of deregisterPush. It runs after the delete request finishes, whatever its
 * result.
 */
final class DeregisterAction extends j_2 implements g.a0.b.a {
    public static final DeregisterAction INSTANCE = new DeregisterAction();

    public final void a() {
        Logger2.info("CallPushRegistration", "Request: deletePushNotificationRegistration from deregister");

        CallController.getInstance().clearXsiManager();
    }

    DeregisterAction() {
        super(0);
    }

    @Override
    public Object b() {
        a();

        return t.a;
    }
}
