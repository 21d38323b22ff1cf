/*
 * Singleton no-argument callback that forceRefreshAsync starts on a new background thread;
 * invoking it runs the blocking forceRefresh path.
 */
package app.calls;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class ForceRefreshRequestAction extends Lambda<Unit> implements Function0<Unit> {
    public static final ForceRefreshRequestAction INSTANCE = new ForceRefreshRequestAction();

    public final void a() {
        PushRegistration.forceRefresh();
    }

    ForceRefreshRequestAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        a();

        return Unit.INSTANCE;
    }
}
