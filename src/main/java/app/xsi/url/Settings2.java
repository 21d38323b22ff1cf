/*
 * Answers which API version string each kind of request should use, from the server versions
 * object stored by setServerVersions; access to that object is synchronized. Most getters return
 * the fixed "2.0", and only mobility and search depend on release().
 */
package app.xsi.url;

import com.belrito.android.xsilibrary.core.h_2;
import com.belrito.android.xsilibrary.core.u;

/**
 * Picks the API version for each kind of request from the versions the server reported.
 */
public class Settings2 {

    private static final String DEFAULT_VERSION = "2.0";
    private static final int PAGED_SEARCH_RELEASE = 17;
    private static final int MOBILITY_V2_RELEASE = 20;

    /**
     * Null until set, and release() then reads as 0, so both threshold checks fail.
     */
    private h_2 serverVersions;

    public synchronized void setServerVersions(h_2 serverVersions) {
        this.serverVersions = serverVersions;
    }

    public synchronized h_2 getServerVersions() {
        return serverVersions;
    }

    private synchronized int release() {
        return serverVersions == null ? 0 : serverVersions.c();
    }

    public String getDefaultVersion() {
        return DEFAULT_VERSION;
    }

    public String getDirectoryVersion() {
        return DEFAULT_VERSION;
    }

    public String getMobilityVersion(boolean isDesktopLogin) {
        // Example: a desktop login with release() at 20 or more gets "2.1"; release() 19, or any
        // non-desktop login, gets "2.0".
        return isDesktopLogin && release() >= MOBILITY_V2_RELEASE ? "2.1" : DEFAULT_VERSION;
    }

    public String getProfileVersion() {
        return DEFAULT_VERSION;
    }

    public String getResetVersion() {
        return DEFAULT_VERSION;
    }

    public String getServiceVersion() {
        return DEFAULT_VERSION;
    }

    public String getVoiceMailVersion() {
        return DEFAULT_VERSION;
    }

    public String getVersionFor(u directory) {
        return DEFAULT_VERSION;
    }

    /**
     * Whether the server pages search results (and takes the sort and number fields).
     */
    public boolean getSearchVersion() {
        // True from release() 17 upwards; false before any server versions are set, because
        // release() is then 0.
        return release() >= PAGED_SEARCH_RELEASE;
    }
}
