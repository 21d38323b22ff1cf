package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Device (mobile-link) login: a user with the mobile-link licence signs in with the config of
 * the user's mobile device, downloaded from the device's config server with a device token.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {

    @Test
    public void signInDownloadsDeviceConfig() throws Exception {
        JsonObject seed = StandInServer.loadSeed();
        seed.getAsJsonObject("services").add("MobileLink", new JsonObject());
        TestApp.server(seed);
        TestApp.signIn("anna.meier@standin.local", "anna123");

        String device = TestApp.server().baseUrl() + "/dms/anna.meier%40standin.local";
        assertEquals(device, PreferenceUtil.getSecureString("IHS_DEVICE_URL", null));
        assertEquals("anna.meier_mobile", PreferenceUtil.getSecureString("KEY_IHS_DEVICE_NAME", null));
        assertTrue(PreferenceUtil.getSecureString("RAW_CONFIG_DATA", "").contains("<sip>"));
    }

    @Test
    public void configRefreshWithoutDeviceLevelDownloadsDeviceConfig() throws Exception {
        JsonObject seed = StandInServer.loadSeed();
        seed.getAsJsonObject("services").add("MobileLink", new JsonObject());
        TestApp.server(seed);
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        PreferenceUtil.putSecureString("KEY_IHS_DEVICE_LEVEL", "");

        // Back in the app a day later, the device config is downloaded with the device's credentials.
        ConfigRefreshTest.comeBackADayLaterAndSeeConfigDownloaded(home);
    }
}
