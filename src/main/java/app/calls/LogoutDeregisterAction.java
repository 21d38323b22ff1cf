/*
 * Singleton callback that deregisterAsync starts on a background thread; invoking it runs the
 * blocking deregister path, which deletes the stored server registration if there is one.
 */
package app.calls;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class LogoutDeregisterAction extends Lambda<Unit> implements Function0<Unit> {
    public static final LogoutDeregisterAction INSTANCE = new LogoutDeregisterAction();

    public final void a() {
        PushRegistration.deregister();
    }

    LogoutDeregisterAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        a();

        return Unit.INSTANCE;
    }
}
