/*
 * Holds the user's call-routing settings and the service data from the server as a lazily built
 * singleton, and decides which outgoing call option can be used. The constructor loads the chosen
 * option, the own number and the VoIP-over-cellular flag from stored preferences; service info,
 * version and the identity flag arrive later through setters. canCallBack and canCallThrough
 * combine that data with CallController's configuration and SIP manager, and getOutgoingCallOption
 * uses them to fall back to option 4 when the chosen option is not available. clear drops the
 * instance, so the next getInstance reloads from preferences.
 */
package com.belrito.android.common.calls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.permissions.PermissionChecker;
import app.calls.prefs.AppPreferences;
import app.calls.prefs.EmergencyPreferences;
import app.logging.Logger2;
import app.util.NumberUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.belrito.android.xsilibrary.core.h_2;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.ServiceInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;


import java.util.ArrayList;
import com.swisscom.businesstelephony.android.R;

public class CallSettings {

    /**
     * -1 means no option has been chosen; getOutgoingCallOption then uses
     * outgoingCallOptionDefault, which is 4 until setOutgoingCallOptionDefault changes it and is
     * never persisted.
     */
    private int outgoingCallOption = -1;
    private int outgoingCallOptionDefault = 4;
    private boolean isMyTelephoneNumberShown = true;
    private boolean voipOverCellularStateEnabled = true;

    private static volatile CallSettings instance = null;

    /**
     * Null until a version is set, and while it is null both version checks return false.
     */
    private h_2 version;

    private String ownPhoneNumber;

    private ServiceInfo serviceInfo = new ServiceInfo();

    private boolean isIdentityEnabled = false;

    /**
     * Return singleton
     */
    public static CallSettings getInstance() {

        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance, and the second check inside the lock stops two threads from both
        // building one.
        if (instance == null) {
            synchronized (CallSettings.class) {
                if (instance == null) {
                    instance = new CallSettings();
                }
            }
        }

        return instance;
    }

    /**
     * Only nulls the reference; code still holding the old instance keeps using it, while the next
     * getInstance builds a new one from preferences.
     */
    public static void clear() {
        if (instance != null) {
            synchronized (CallSettings.class) {
                if (instance != null) {
                    instance = null;
                }
            }
        }
    }
    
    private CallSettings() {
        outgoingCallOption = EmergencyPreferences.getOutgoingCallOption();
        ownPhoneNumber = AppPreferences.getOwnPhoneNumber();
        voipOverCellularStateEnabled = AppPreferences.isVoipOverCellularEnabled();
    }

    private boolean hasAnywhere() {
        return serviceInfo.hasAnywhere();
    }

    private boolean hasPhoneCapabilities(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // A device without telephony reports PHONE_TYPE_NONE, which makes canCallThrough false.
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isCapableOfAnywhereCallThrough() {
        ArrayList<c_2> locations = serviceInfo.getAnywhereLocations();
        
        if (locations != null && !locations.isEmpty()) {
            for (c_2 location : locations) {
                // True when any anywhere location has the same number as getOwnPhoneNumber
                // returns, judged by NumberUtils.isSameNumber.
                if (NumberUtils.isSameNumber(location.getPhoneNumber(), getOwnPhoneNumber())) {
                    return true;
                }
            }                
        }
        
        return false;
    }
    
    private boolean isMobilityIdentityEnabled() {
        // Mobility is required; with major version 21 or above the identity flag decides, while
        // lower or unset versions count as enabled.
        if (hasMobility()) {
            if (isBroadWorksVersionAbove21()) {
                return isIdentityEnabled;
            } else {
                return true;
            }
        }
        return false;
    }

    public void addLocation(c_2 location) {
        serviceInfo.getAnywhereLocations().add(location);
    }    

    public boolean canCallBack() {
        // Mobility identity, anywhere or remote office each qualify, but routing must also be
        // enabled in the configuration, and the SIP manager must exist and must not block routing.
        // The null check comes before isCallRoutingBlocked, so a missing manager yields false
        // instead of an exception.
        return (isMobilityIdentityEnabled() || hasAnywhere() || hasRemoteOffice())
                && CallController.getInstance().getUCConfiguration().isMobileCallRoutingEnabled()
                && CallController.getInstance().getSipCallManager() != null
                && !CallController.getInstance().getSipCallManager().isCallRoutingBlocked();
    }

    public boolean canCallThrough() {
        // With major version 20 or above, an anywhere location matching the own number also
        // qualifies; below that, or with no version, only mobility identity does. The own number
        // must be shown and the device must have telephony, along with the same routing checks as
        // canCallBack.
        return (isBroadWorksVersionAbove20() ? (isMobilityIdentityEnabled() || isCapableOfAnywhereCallThrough()) : isMobilityIdentityEnabled())
                && isMyTelephoneNumberShown
                && hasPhoneCapabilities(CallController.getInstance().getContext())
                && CallController.getInstance().getUCConfiguration().isMobileCallRoutingEnabled()
                && CallController.getInstance().getSipCallManager() != null
                && !CallController.getInstance().getSipCallManager().isCallRoutingBlocked();
    }

    public String getMobilityPhoneNumber() {
        return serviceInfo.getMobilityData().getPhoneNumber();
    }

    public int getOutgoingCallOption() {
        // Example: outgoing option enabled, stored option 1 and canCallBack false gives 4; with
        // the outgoing option disabled the stored choice is ignored and the default applies.
        int option = outgoingCallOptionDefault;

        if (CallController.getInstance().getUCConfiguration().isOutgoingCallOptionEnabled()) {
            option = outgoingCallOption != -1 ? outgoingCallOption : outgoingCallOptionDefault;
        }

        // Fall back to option 4 when the chosen option is not available
        if (!CallController.getInstance().getUCConfiguration().isXsiCallEnabled() && option == 3) {
            option = 4;
        } else if (!canCallBack() && option == 1) {
            option = 4;
        } else if (!canCallThrough() && option == 0) {
            option = 4;
        }

        return option;
    }

    public String getOwnPhoneNumber() {
        // The device number is read only when nothing is stored and call permissions are present,
        // and the result is not cached, so each call asks TelephonyManager again. Without
        // READ_PHONE_NUMBERS it logs and returns null instead of the empty stored value.
        if (TextUtils.isEmpty(ownPhoneNumber) && PermissionChecker.hasCallPermissions()) {
            String phoneNumber = "";

            if (ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) CallController.getInstance().getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = telephonyManager.getLine1Number();
            } else {
                Logger2.log("CallSettings", "Read Phone number permission required");
                return null;
            }
            return phoneNumber;
        }

        return ownPhoneNumber;
    }

    public String getVOIPOverCellularState(Context context) {
        if (voipOverCellularStateEnabled) {
            return context.getString(R.string.voipOverCellularEnabled);
        } else {
            return context.getString(R.string.voipOverCellularDisabled);
        }
    }   

    public boolean hasAnywhereCallControl(String phoneNumber) {
        if (serviceInfo.hasAnywhere()) {
            for (c_2 location : serviceInfo.getAnywhereLocations()) {
                PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(phoneNumber, location.getPhoneNumber());
                // Unlike Call.removeRemoteContactInfo, any match level other than NO_MATCH and
                // NOT_A_NUMBER counts here, short matches included; the first matching location
                // decides the result even if a later one has call control.
                if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(match) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match)) {
                    return location.hasCallControl();
                }
            }
        }
        
        return false;
    }
    
    public boolean hasAnywhereLoactions() {
        return serviceInfo.hasAnywhereLocations();
    }
    
    public boolean hasBroadworksVersion() {
        return version != null;
    }
    
    public boolean hasMobility() {
        return serviceInfo.hasMobility();
    }
    
    public boolean hasMobilityCallControl() {
        return serviceInfo.getMobilityData().hasCallControl();
    }    
    
    public boolean hasRemoteOffice() {
        return serviceInfo.hasRemoteOffice();
    }

    public boolean hasVoiceMail() {
        return serviceInfo.hasVoiceMail();
    }

    public boolean isBroadWorksVersionAbove20() {
        return hasBroadworksVersion() && version.getMajorVersion() >= 20;
    }
    
    public boolean isBroadWorksVersionAbove21() {
       return hasBroadworksVersion() && version.getMajorVersion() >= 21;
    }
    
    public void setAnywhereData(b anywhereData) {
        serviceInfo.setAnywhereData(anywhereData);
    }

    public void setBroadWorksVersion(h_2 version) {
        this.version = version;
    }
    
    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        serviceInfo.setHasRemoteOffice(hasRemoteOffice);
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        serviceInfo.setHasVoiceMail(hasVoiceMail);
    }

    public void setIdentityEnabled(boolean isIdentityEnabled) {
        this.isIdentityEnabled = isIdentityEnabled;
    }

    public void setMobilityData(e_2 mobilityData) {
        serviceInfo.setMobilityData(mobilityData);
    }
    
    public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
        this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;
        // Hiding the number clears the stored own number, in preferences too, unless the
        // controller asks for the number to be shown on login; getOwnPhoneNumber may then read it
        // from the device again.
        if (!isMyTelephoneNumberShown && !CallController.getInstance().toShowNumberOnLogin()) {
            setOwnPhoneNumber("");
        }
    }

    public void setOutgoingCallOption(int selection) {
        outgoingCallOption = selection;
        // Persisted so that an instance built after clear starts with the same choice.
        EmergencyPreferences.setOutgoingCallOption(selection);
    }

    public void setOutgoingCallOptionDefault(int selectionDefault) {
        outgoingCallOptionDefault = selectionDefault;
    }

    public void setOwnPhoneNumber(String phoneNumber) {
        ownPhoneNumber = phoneNumber;
        AppPreferences.setOwnPhoneNumber(ownPhoneNumber);
    }

    /**
     * Replaces the whole object, so locations added earlier through addLocation stay with the old
     * one.
     */
    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setVOIPOverCellularState(boolean state) {
        voipOverCellularStateEnabled = state;
        CallController.getInstance().setVOIPOverCellularState(state);
    }
    
    public void updateLocation(String phoneNumber, c_2 newLocation) {
        boolean contains = false;
        ArrayList<c_2> locations = serviceInfo.getAnywhereLocations();
        
        for (int i = 0; i < locations.size(); i++) {
            c_2 location = locations.get(i);

            // Matches by exact string equality, not PhoneNumberUtil, so a differently formatted
            // number adds a second location; only the first equal entry is replaced.
            if (phoneNumber.equals(location.getPhoneNumber())) {
                contains = true;
                locations.set(i, newLocation);
                break;
            }
        }
       
        if (!contains) {
            addLocation(newLocation);
        }
    }
}
