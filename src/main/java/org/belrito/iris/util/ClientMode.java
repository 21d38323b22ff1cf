package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.m;

import java.util.List;
import java.util.Locale;

import app.actions.XsiSessionManager;

/**
 * The client licences assigned to the user, read from the names of the user's services on the
 * telephony server (e.g. "... Communicator Mobile - Video"), and whether the app's mode needs a
 * SIP registration.
 */
public class ClientMode {

    private static final String CLIENT_MARK = "communicator";
    private static final String MOBILE = "mobile";
    private static final String TABLET = "tablet";
    private static final String VIDEO_SUFFIX = "- video";
    private static final String AUDIO_SUFFIX = "- audio";
    private static final String UVS_MARK = "collaborate";

    private static final ClientMode instance = new ClientMode();

    private ClientMode() {
    }

    public static ClientMode getInstance() {
        return instance;
    }

    /**
     * The assigned client service of the device class (tablet or mobile), a video licence before
     * an audio one. With allowMobileOnTablet a tablet without a tablet licence takes the mobile
     * one. Null when none is assigned or the services are not known yet.
     */
    public String getClientName(boolean isTablet, boolean allowMobileOnTablet) {
        List<String> names = serviceNames();
        if (names == null) {
            return null;
        }
        String name = findClient(names, isTablet ? TABLET : MOBILE);
        if (name == null && isTablet && allowMobileOnTablet) {
            name = findClient(names, MOBILE);
        }
        return name;
    }

    /**
     * The client name as the restored (or current) services give it, the mobile licence serving a
     * tablet too.
     */
    public String getDefaultClientName(boolean isTablet) {
        return getClientName(isTablet, true);
    }

    public boolean isUvsVideoLicensed() {
        return hasUvs(VIDEO_SUFFIX);
    }

    public boolean isUvsAudioLicensed() {
        return hasUvs(AUDIO_SUFFIX) || hasUvs(VIDEO_SUFFIX);
    }

    public boolean isSipRequired() {
        return !IrisUtils.isMlMode();
    }

    private static List<String> serviceNames() {
        m capabilities = XsiSessionManager.getInstance().getCapabilities();
        return capabilities != null ? capabilities.a() : null;
    }

    private static String findClient(List<String> names, String deviceClass) {
        String audio = null;
        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.contains(CLIENT_MARK) || !lower.contains(deviceClass)) {
                continue;
            }
            if (lower.endsWith(VIDEO_SUFFIX)) {
                return name;
            }
            if (audio == null && lower.endsWith(AUDIO_SUFFIX)) {
                audio = name;
            }
        }
        return audio;
    }

    private static boolean hasUvs(String suffix) {
        List<String> names = serviceNames();
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (name != null) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.contains(UVS_MARK) && lower.endsWith(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
