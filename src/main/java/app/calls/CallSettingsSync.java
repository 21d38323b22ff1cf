/*
 * Brings the call services registered for the user's own number (mobility or its mobile identity,
 * anywhere location and remote office) in line with the app's VoIP mode, then toasts what changed.
 * syncCallSettings is the entry point: it derives one target state and, for each service, uses a
 * find method to locate the entry matching the own number, pushes the new state through the XSI
 * request manager when it differs, and refreshes the cached settings. Each find method first
 * checks the controller's cached settings and returns null when its service is not listed. The
 * static hasNotified flag, shared across calls, keeps the "no service" toast from repeating.
 */
package app.calls;

import android.content.Context;
import android.text.TextUtils;

import app.calls.prefs.AppPreferences;
import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import com.swisscom.businesstelephony.android.R;
import app.util.NumberUtils;
import app.xsi.XsiService;
import app.xsi.error.SearchError;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.a;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.m;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class CallSettingsSync {
    private static final String logTag = Logger2.getTag(CallSettingsSync.class);

    /**
     * Static, so shared by every sync: set when the no-service toast is shown and cleared whenever
     * a service changes, a warning is due or services are being switched off, so that toast
     * appears at most once until a later sync clears it.
     */
    private static boolean hasNotified = false;

    /**
     * Returns the first location whose number matches ownNumber, or null if service 207 is absent
     * from the cached settings, no list comes back, or nothing matches; a SearchError from the
     * request propagates to the caller.
     */
    public static c_2 findAnywhereLocation(String ownNumber) throws SearchError {
        CallController controller = CallController.getInstance();
        m callSettingsData = controller.getCachedCallSettingsData();
        if (callSettingsData == null || !callSettingsData.hasService(207)) {
            return null;
        }
        b anywhereList = controller.getXsiRequestManager().getAnywhereData();
        if (anywhereList != null) {
            for (c_2 anywhere : anywhereList.getLocations()) {
                PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, anywhere.getPhoneNumber());
                // Any result other than NO_MATCH or NOT_A_NUMBER counts, so exact, national-number
                // and short national-number matches all qualify; an unparseable number yields
                // NOT_A_NUMBER and is skipped.
                boolean match = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType));
                if (match) {
                    return anywhere;
                }
            }
        }
        return null;
    }

    /**
     * Same pattern for the single mobility entry, gated on service 208; the version flag is passed
     * straight through to getMobilityData.
     */
    public static e_2 findMobilityData(String ownNumber) throws SearchError, NullPointerException {
        CallController controller = CallController.getInstance();
        m callSettingsData = controller.getCachedCallSettingsData();
        if (callSettingsData == null || !callSettingsData.hasService(208)) {
            return null;
        }
        boolean isBwReleaseVersionAbove20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
        e_2 m = controller.getXsiRequestManager().getMobilityData(isBwReleaseVersionAbove20);
        if (m != null) {
            PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, m.getPhoneNumber());
            boolean match = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType));
            if (match) {
                return m;
            }
        }
        return null;
    }

    /**
     * Compares with NumberUtils.isSameNumber instead of PhoneNumberUtil, and is also gated on
     * service 208.
     */
    public static a findIdentityByNumber(String ownNumber) throws SearchError, NullPointerException {
        CallController controller = CallController.getInstance();
        m callSettingsData = controller.getCachedCallSettingsData();
        if (callSettingsData == null || !callSettingsData.hasService(208) ) {
            return null;
        }
        for (a devices : controller.getXsiRequestManager().getMobileIdentities()) {
            boolean res = NumberUtils.isSameNumber(devices.getPhoneNumber(), ownNumber);
            if (res) {
                return devices;
            }
        }
        return null;
    }

    /**
     * Reads the service 205 option and returns it only when it carries a non-empty number that
     * matches ownNumber.
     */
    public static i_2 findRemoteOffice(String ownNumber) throws SearchError {
        CallController controller = CallController.getInstance();
        m callSettingsData = controller.getCachedCallSettingsData();
        if (callSettingsData == null || !callSettingsData.hasService(205)) {
            return null;
        }

        i_2 remoteOffice = controller.getXsiRequestManager().getCallServiceOption(205);
        if (remoteOffice == null) {
            return null;
        }
        String ownNumber2 = remoteOffice.getPhoneNumber();
        // An empty configured number cannot match, so return before trying to parse it.
        if (TextUtils.isEmpty(ownNumber2)) {
            return null;
        }

        PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber, ownNumber2);
        boolean match = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType));
        if (match) {
            return remoteOffice;
        }
        return null;
    }

    /**
     * Does nothing, and shows no toast, unless sync is enabled, audio is on and a push or
     * persistent connection exists.
     */
    public static void syncCallSettings() {
        CallController controller = CallController.getInstance();

        if (!controller.getUCConfiguration().isCallServicesSyncEnabled()) {
            return;
        }

        Context context = controller.getContext();


        // Once this guard passes, a push or persistent connection exists, so the first term of
        // desiredState below is false and the target depends on VoIP mode alone: VoIP active gives
        // false.
        if (!controller.isAudioEnabled() || (!controller.arePNConnected() && !controller.getUCConfiguration().isPersistentConnectionEnabled())) {
            return;
        }

        // the services are switched on while VoIP mode is not active and switched off otherwise
        boolean desiredState = !(controller.arePNConnected() || controller.getUCConfiguration().isPersistentConnectionEnabled()) || !AppPreferences.isVoipModeActive();

        String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
        // needsWarning marks a matching service already on while switching on; the three changed
        // flags choose the toast text at the end.
        boolean needsWarning = false;
        boolean anywhereChanged = false;
        boolean mobilityChanged = false;
        boolean remoteOfficeChanged = false;

        if (!TextUtils.isEmpty(ownNumber)) {
            XsiService xsiReq = controller.getXsiRequestManager();

            boolean isBw20 = false;
            // Every exception in this block, including from the version lookup, is logged here so
            // that anywhere and remote office are still processed.
            try {
                if (controller.getCallSettingsData().hasService(208)) {
                    // Fetch the server version only once and cache it, because both version checks
                    // below read it.
                    if (!CallSettings.getInstance().hasBroadworksVersion()) {
                        CallSettings.getInstance().setBroadWorksVersion(xsiReq.getBroadWorksVersion());
                    }
                    // When the above-21 check fails, mobility is toggled as one entry; otherwise
                    // each mobile identity is handled in the else branch.
                    if (!CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                        isBw20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                        e_2 mobilityData = findMobilityData(ownNumber);
                        if (mobilityData != null) {
                            // Only a differing state is pushed, after which the entry is reread
                            // and cached so the stored settings follow the server; an entry
                            // already on while switching on raises the warning instead.
                            if (mobilityData.isActive() != desiredState) {
                                mobilityData.setActive(desiredState);
                                xsiReq.updateMobilityData(mobilityData, isBw20);
                                e_2 newMobilityData = xsiReq.getMobilityData(isBw20);
                                CallSettings.getInstance().setMobilityData(newMobilityData);
                                mobilityChanged = true;
                            } else if (desiredState && mobilityData.isActive()) {
                                needsWarning = true;
                            }
                        }
                    } else {
                        e_2 mobilityDveloper = xsiReq.getMobilityData(true);
                        // Identities are only touched while overall mobility is active; otherwise
                        // this branch changes nothing.
                        if (mobilityDveloper.isActive()) {
                            for (a identity : xsiReq.getMobileIdentities()) {
                                boolean identityMatch = NumberUtils.isSameNumber(identity.getPhoneNumber(), ownNumber);
                                // The own-number identity is switched when its state differs, and
                                // continue skips the warning check for it; any other enabled
                                // identity, or the own one already enabled, raises the warning
                                // when switching on.
                                if (identityMatch && identity.isEnabled() != desiredState) {
                                    xsiReq.updateMobileIdentity(identity.getId(), desiredState);
                                    CallSettings.getInstance().setIdentityEnabled(desiredState);
                                    mobilityChanged = true;
                                    continue;
                                }
                                if (desiredState && identity.isEnabled()) {
                                    needsWarning = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger2.error(logTag, "Can't handle mobility data", ex);
            }

            try {
                // Only SearchError is caught here, so any other exception leaves syncCallSettings.
                c_2 anywhere = findAnywhereLocation(ownNumber);
                if (anywhere != null) {
                    if (anywhere.isActive() != desiredState) {
                        anywhere.setActive(desiredState);
                        // The update is keyed by the location's number; the whole list is then
                        // reread and cached.
                        xsiReq.updateAnywhereLocation(anywhere.getPhoneNumber(), anywhere);
                        b anywhereData = xsiReq.getAnywhereData();
                        CallSettings.getInstance().setAnywhereData(anywhereData);
                        anywhereChanged = true;
                    } else if (desiredState && anywhere.isActive()) {
                        needsWarning = true;
                    }
                }
            } catch (SearchError ex) {
                Logger2.error(logTag, "Can't handle anywhere data", ex);
            }

            if (!controller.ignoreRemoteOffice()) {
                try {
                    i_2 remoteOffice  = findRemoteOffice(ownNumber);
                    if (remoteOffice != null) {
                        if  (remoteOffice.isActive() != desiredState) {
                            try {
                                // A new object carrying desiredState plus the old number, extra
                                // settings and options is sent, instead of changing the found one.
                                i_2 newRemoteOffice = new i_2(desiredState, remoteOffice.getPhoneNumber(), remoteOffice.getExtraSettings(), remoteOffice.getOptions());
                                xsiReq.updateService(205, newRemoteOffice);
                                remoteOfficeChanged = true;
                            } catch (SearchError ex) {
                                Logger2.error(logTag, "Can't handle remote office data", ex);
                            }
                        } else if (desiredState && remoteOffice.isActive()) {
                            needsWarning = true;
                        }
                    }
                } catch (SearchError ex) {
                    Logger2.error(logTag, "Can't handle remote office data", ex);
                }
            }

            // Message ids by number of changed services: _1 for three, _2 for two, _3 for one,
            // each in an enabled or disabled form.
            int msgId_1;
            int msgId_2;
            int msgId_3;
            if (desiredState) {
                msgId_1 = R.string.enabledThreeServices;
                msgId_2 = R.string.enabledTwoServices;
                msgId_3 = R.string.enabledOneService;
            } else {
                msgId_1 = R.string.disabledThreeServices;
                msgId_2 = R.string.disabledTwoServices;
                msgId_3 = R.string.disabledOneService;
            }

            // Example: VoIP turned off twice with nothing to switch shows "no service" once; the
            // next sync with desiredState false clears the flag, so a later one shows it again.
            if ((anywhereChanged || mobilityChanged || remoteOfficeChanged) ||
                    (needsWarning || !desiredState)) {
                hasNotified = false;
            }
            // Branches run from most to fewest changes and only one toast is shown; the service
            // names fill the format arguments.
            if (anywhereChanged && mobilityChanged && remoteOfficeChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_1,
                            context.getString(R.string.anywhereName),
                            context.getString(R.string.mobilityName),
                            context.getString(R.string.remoteOfficeName)));
                } catch (Exception ex) {
                    // If formatting with the names throws, the message is shown without them.
                    ToastUtil.show(context, context.getString(msgId_1));
                }

            } else if (mobilityChanged && remoteOfficeChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_2,
                            context.getString(R.string.mobilityName),
                            context.getString(R.string.remoteOfficeName)));
                } catch (Exception ex) {
                    ToastUtil.show(context, context.getString(msgId_2));
                }

            } else if (anywhereChanged && remoteOfficeChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_2,
                            context.getString(R.string.anywhereName),
                            context.getString(R.string.remoteOfficeName)));
                } catch (Exception ex) {
                    ToastUtil.show(context, context.getString(msgId_2));
                }
            } else if (anywhereChanged && mobilityChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_2, context.getString(R.string.anywhereName), context.getString(R.string.mobilityName)));
                } catch (Exception ex) {
                    ToastUtil.show(context, context.getString(msgId_2));
                }
            } else if (anywhereChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_3, context.getString(R.string.anywhereName)));
                } catch (Exception ex) {
                    ToastUtil.show(context, context.getString(msgId_3));
                }
            } else if (mobilityChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_3, context.getString(R.string.mobilityName)));
                } catch (Exception ex) {
                    ToastUtil.show(context, context.getString(msgId_3));
                }
            } else if (remoteOfficeChanged) {
                try {
                    ToastUtil.show(context, context.getString(msgId_3, context.getString(R.string.remoteOfficeName)));
                } catch (Exception ex) {
                    ToastUtil.show(context, context.getString(msgId_3));
                }
            } else if (desiredState && !needsWarning && !hasNotified) {
                ToastUtil.show(context, context.getString(R.string.noServiceAvailable));
                hasNotified = true;
            } else if (desiredState && needsWarning) {
                ToastUtil.show(context, context.getString(R.string.serviceAlreadyEnabled));
            }
        } else {
            // Without an own number no service can be matched, so only the once-only notice can
            // appear.
            if (desiredState && !hasNotified) {
                ToastUtil.show(context, context.getString(R.string.noServiceAvailable));
                hasNotified = true;
            }
        }
    }
}
