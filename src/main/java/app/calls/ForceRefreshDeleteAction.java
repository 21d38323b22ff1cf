/*
 * Singleton callback run after a forced refresh has deleted the old server registration; it logs
 * the step and registers again.
 */
package app.calls;

import app.logging.Logger2;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class ForceRefreshDeleteAction extends Lambda<Unit> implements Function0<Unit> {
    public static final ForceRefreshDeleteAction INSTANCE = new ForceRefreshDeleteAction();

    public final void a() {
        Logger2.info("CallPushRegistration", "Request: deletePushNotificationRegistration from forceRefresh");

        // getRegistrationId builds the id anew from device, package and user, so registration uses
        // the current id.
        PushRegistration.reregister(PushRegistration.getRegistrationId());
    }

    ForceRefreshDeleteAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        a();

        return Unit.INSTANCE;
    }
}
