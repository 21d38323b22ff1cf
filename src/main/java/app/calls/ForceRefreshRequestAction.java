package app.calls;

import g.a0.c.j_2;
import g.t;

/**
 * Background entry for forceRefreshAsync: delete any stored registration, then register again.
 */
final class ForceRefreshRequestAction extends j_2 implements g.a0.b.a {
    public static final ForceRefreshRequestAction INSTANCE = new ForceRefreshRequestAction();

    public final void a() {
        PushRegistration.forceRefresh();
    }

    ForceRefreshRequestAction() {
        super(0);
    }

    @Override
    public Object b() {
        a();

        return t.a;
    }
}
