package app.calls;

import g.a0.c.j_2;
import g.t;

/**
 * Background entry for deregisterAsync; it runs the full deregistration.
 */
final class LogoutDeregisterAction extends j_2 implements g.a0.b.a {
    public static final LogoutDeregisterAction INSTANCE = new LogoutDeregisterAction();

    public final void a() {
        PushRegistration.deregister();
    }

    LogoutDeregisterAction() {
        super(0);
    }

    @Override
    public Object b() {
        a();

        return t.a;
    }
}
