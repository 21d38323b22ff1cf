/*
 * Singleton callback that refreshAsync starts on a background thread; invoking it runs
 * refreshRegistration, which keeps, re-sends or replaces the registration.
 */
package app.calls;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class RefreshAction extends Lambda<Unit> implements Function0<Unit> {
    public static final RefreshAction INSTANCE = new RefreshAction();

    public final void a() {
        PushRegistration.refreshRegistration();
    }

    RefreshAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        a();

        return Unit.INSTANCE;
    }
}
