package app.calls;

import g.a0.c.j_2;
import g.t;

/**
 * Background entry for refreshAsync; it runs refreshRegistrationNow.
 */
final class RefreshAction extends j_2 implements g.a0.b.a {
    public static final RefreshAction INSTANCE = new RefreshAction();

    public final void a() {
        PushRegistration.refreshRegistration();
    }

    RefreshAction() {
        super(0);
    }

    @Override
    public Object b() {
        a();

        return t.a;
    }
}
