package org.belrito.iris.telephony;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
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
        Toolbar toolbar = home.findViewById(R.id.menu_tool_bar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        NavigationView menu = home.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.menu_call_settings, 0);
        TestApp.idleUntil(() -> {
            WebView web = home.findViewById(R.id.webview);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
        });
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        return data.data;
    }
}
