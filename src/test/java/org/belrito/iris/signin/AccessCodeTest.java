/*
 * Four Robolectric tests drive the access-code and login screens through the TestApp helpers
 * against a seeded test server. Where a test needs other data, it edits the seed from
 * StandInServer.loadSeed and passes it to TestApp.server before any screen opens. The first test
 * reads back what discovery stored: the BAM URL, the server URL, the branded colour, the localized
 * text and the image base URL. The other tests cover a custom colour, the disabled continue button
 * and the invalid-code dialog, and a cancel click that comes before the input.
 */
package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import app.conversation.AppSettings;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The access-code screen: the code and the manual server address run discovery, the returned
 * branding is applied, and the login screen opens for the discovered telephony server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {

    @Test
    public void accessCodeDiscoversServerAppliesBrandingAndOpensLogin() {
        // Every assertion in this test reads state left behind once openLogin has reached the
        // login screen.
        Activity login = TestApp.openLogin();

        String base = TestApp.server().baseUrl();
        // The BAM URL is the server base followed by "/bam/", read as a global preference with a
        // null default, so a missing value fails the check.
        assertEquals(base + "/bam/", PreferenceUtil.getGlobalString("BAM_URL", null));
        assertEquals(base, AppSettings.getInstance().getServerUrl());
        // Color.parseColor gives the opaque ARGB int 0xFF0055AA, which is compared with the
        // branded value for the primary-button colour resource.
        assertEquals(Color.parseColor("#0055AA"), DynamicBrandingUtil.getBrandedColor(login, R.color.PrimaryButton));
        assertEquals("Welcome to the stand-in service", DynamicBrandingUtil.getLocalizedText(login, "welcome"));
        // The image base is the BAM URL followed by "images/".
        assertEquals(base + "/bam/images/", DynamicBrandingUtil.baseUrl);
    }

    @Test
    public void whiteBrandedColorIsApplied() throws Exception {
        // The edit has to be made before TestApp.server(seed) so that the server starts with the
        // changed first access code.
        JsonObject seed = StandInServer.loadSeed();
        seed.getAsJsonArray("accessCodes").get(0).getAsJsonObject().addProperty("primaryButtonColor", "#FFFFFF");
        TestApp.server(seed);
        Activity login = TestApp.openLogin();
        // "#FFFFFF" parses to the same int as Color.WHITE (0xFFFFFFFF), so the check holds only if
        // the seeded colour comes back unchanged.
        assertEquals(Color.WHITE, DynamicBrandingUtil.getBrandedColor(login, R.color.PrimaryButton));
    }

    @Test
    public void shortAddressKeepsContinueDisabledAndUnknownCodeShowsInvalidCode() {
        PreLoginActivity preLogin = TestApp.openAccessCode();
        TestApp.type(preLogin, R.id.userInput, "NOSUCHCODE");
        // With an address this short the continue button stays disabled, even though a code has
        // been typed.
        TestApp.type(preLogin, R.id.serverAddress, "http://x");
        assertFalse(preLogin.findViewById(R.id.continueBtn).isEnabled());

        // Only after a full server address is typed can continue be clicked, so discovery runs
        // with the unknown code.
        TestApp.type(preLogin, R.id.serverAddress, TestApp.server().baseUrl());
        TestApp.click(preLogin, R.id.continueBtn);

        // The dialog appears after the server answers, so the test idles until a message exists
        // before it compares it.
        TestApp.idleUntil(() -> TestApp.dialogMessage() != null);
        assertEquals(preLogin.getString(R.string.invalid_access_code), TestApp.dialogMessage());
        // The continue button is still on screen, so the user can try again.
        assertTrue(preLogin.findViewById(R.id.continueBtn).isShown());
    }

    @Test
    public void cancelBeforeContinueStillOpensLogin() {
        PreLoginActivity preLogin = TestApp.openAccessCode();
        // Cancel is clicked before anything is typed; the continue that follows must still lead to
        // the login screen.
        TestApp.click(preLogin, R.id.cancel);
        TestApp.type(preLogin, R.id.userInput, TestApp.server().accessCode());
        TestApp.type(preLogin, R.id.serverAddress, TestApp.server().baseUrl());
        TestApp.click(preLogin, R.id.continueBtn);

        assertNotNull(TestApp.next(com.belrito.android.common.login.LoginActivity.class));
    }
}
