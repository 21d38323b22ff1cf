package org.belrito.iris.telephony;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.home.HomeScreenTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Call settings from the home screen's menu: the app signs on to the web call settings server
 * with a login token from the telephony server (a JSON POST) and shows the page it answers. A
 * refused sign-on is tried once more; a second refusal shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCallSettingsTest {

    @Test
    public void menuOpensCallSettingsPageAfterOneRefusedSignOn() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.server().refuseWebSignOns(1);

        String page = openCallSettings(home);

        assertTrue(page, page.contains("Call settings"));
        assertTrue(page.contains("Anna Meier (+41215550101)"));
        assertTrue(page.contains("Forward all calls"));
        assertTrue(page.contains("Do not disturb"));
    }

    @Test
    public void secondRefusedSignOnShowsError() {
        HomeScreenActivity home = TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        TestApp.server().refuseWebSignOns(2);

        String page = openCallSettings(home);

        assertTrue(page, page.contains("Unauthorized"));
        assertFalse(page.contains("Forward all calls"));
    }

    private static String openCallSettings(HomeScreenActivity home) {
        HomeScreenTest.openMenu(home, R.id.menu_call_settings);
        TestApp.idleUntil(() -> {
            WebView web = home.findViewById(R.id.webview);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
        });
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        return data.data;
    }
}
