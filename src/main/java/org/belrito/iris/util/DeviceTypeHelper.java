package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;

import com.swisscom.businesstelephony.android.R;

/**
 * The device type under which this build registers its client device on the telephony server,
 * one for phones and one for tablets, as the branding resources name them.
 */
public class DeviceTypeHelper {

    private static DeviceTypeHelper instance;

    public static synchronized DeviceTypeHelper getInstance() {
        if (instance == null) {
            instance = new DeviceTypeHelper();
        }
        return instance;
    }

    /**
     * The device type configured for a tablet or a phone, or null when the branding names none.
     */
    public String getDeviceConfig(boolean isTablet) {
        Context context = IrisUtils.getAppContext();
        if (context == null) {
            return null;
        }
        String deviceType = context.getString(isTablet
                ? R.string.device_type_connect_tablet : R.string.device_type_connect_mobile);
        return TextUtils.isEmpty(deviceType) ? null : deviceType;
    }
}
