/*
 * Adjusts the push registration for VoIP being off, so that only voicemail (MWI) pushes stay
 * wanted. It compares the stored registration id with the MWI id. Depending on the result, it
 * registers under the MWI id, keeps the current registration, or deletes it and registers for MWI
 * from the delete callback. Whether MWI is wanted is computed once, before any server call, and
 * the callback captures that value.
 */
package app.calls;

import com.belrito.android.common.calls.controller.CallController;

import app.calls.prefs.EmergencyPreferences;
import app.logging.Logger2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

final class RefreshVoIPOffAction extends Lambda<Unit> implements Function0<Unit> {
    public static final RefreshVoIPOffAction INSTANCE = new RefreshVoIPOffAction();

    public final void a() {
        Logger2.info("CallPushRegistration", "refreshPushVoIPOff");

        String registrationId = EmergencyPreferences.getPushRegistrationId();

        CallController controller = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(controller, "CallController.getInstance()");

        // MWI counts as wanted only with send-ringing on and cached call settings that report MWI
        // enabled; null cached settings give false.
        final boolean mwiEnabled = controller.getUCConfiguration().isSendRinging()
                && CallController.getInstance().getCachedCallSettingsData() != null
                && CallController.getInstance().getCachedCallSettingsData().isMwiEnabled();
        String mwiRegistrationId = PushRegistration.getMwiRegistrationId();

        if ((registrationId == null) || StringsKt.isBlank(registrationId)) {
            // We do not have an active PN registration - start a new one if needed.

            if (mwiEnabled) {
                PushRegistration.reregister(mwiRegistrationId);
            }
        } else {
            // Equal ids mean the stored registration was sent under the MWI id, so it already
            // carries only what this mode needs.
            if (Intrinsics.areEqual(mwiRegistrationId, registrationId)) {
                Logger2.info("CallPushRegistration",
                        "Already have an MWI active registration for this Id - no need to refresh it");
                // We already have an active MWI registration - we should just keep it.
            } else {
                // We have an active PN for something different than MWI - delete it.
                PushRegistration.deleteRegistration(registrationId, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        a();

                        return Unit.INSTANCE;
                    }

                    public final void a() {
                        Logger2.info("CallPushRegistration", "Request: deletePushNotificationRegistration for Call, register for MWI if needed");

                        // Uses the captured flag but rebuilds the MWI id after the delete reply;
                        // if MWI is off, the device is left without a registration.
                        if (mwiEnabled) {
                            PushRegistration.reregister(PushRegistration.getMwiRegistrationId());
                        }
                    }
                });
            }
        }
    }

    RefreshVoIPOffAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        a();

        return Unit.INSTANCE;
    }
}
