package app.calls;

import app.log.Logger2;

import g.a0.c.j_2;
import g.t;

/**
 * Runs after a forced refresh's delete. It computes the registration id anew and registers under
 * it.
 */
final class ForceRefreshDeleteAction extends j_2 implements g.a0.b.a {
    public static final ForceRefreshDeleteAction INSTANCE = new ForceRefreshDeleteAction();

    public final void a() {
        Logger2.info("CallPushRegistration", "Request: deletePushNotificationRegistration from forceRefresh");

        PushRegistration.reregister(PushRegistration.getRegistrationId());
    }

    ForceRefreshDeleteAction() {
        super(0);
    }

    @Override
    public Object b() {
        a();

        return t.a;
    }
}
