package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.belrito.android.common.login.WebViewLoginActivity;
import com.swisscom.businesstelephony.android.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browser sign-in: the login screen offers the identity providers of the server; the chosen one
 * opens its sign-in page, whose callback URL signs the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSignInTest {

    @Test
    public void identityProviderPageSignsIn() throws Exception {
        signInThroughBrowser("ben.keller@standin.local", "ben123");
        assertEquals("ben.keller@standin.local", PreferenceUtil.getUserName());
        // Ben has no chat-service account: the sign-in brings no chat login.
        assertFalse(IrisUtils.isScfEnabled());
    }

    /** Signs the user in on the identity provider's page, as the login screen offers it. */
    public static HomeScreenActivity signInThroughBrowser(String user, String password) throws Exception {
        Activity login = TestApp.openLogin();
        TestApp.click(login, R.id.idp_picker);
        ListView providers = ShadowDialog.getLatestDialog().findViewById(R.id.idp_list);
        assertEquals(2, providers.getCount());
        shadowOf(providers).performItemClick(1);
        TestApp.idle();
        assertTrue(login.findViewById(R.id.sso_layout).isShown());
        TestApp.click(login, R.id.login_button);

        // The page: the user signs in there, and the page sends the browser to the callback URL.
        WebViewLoginActivity page = TestApp.next(WebViewLoginActivity.class);
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(pageUrl.startsWith(TestApp.server().baseUrl() + "/sso/login?url=irissso"));
        String callback = submitSignInPage(pageUrl, user, password);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        return TestApp.next(HomeScreenActivity.class);
    }

    /** Posts the page's form as the browser would; returns where the page redirects to. */
    private static String submitSignInPage(String pageUrl, String user, String password) throws Exception {
        String callback = android.net.Uri.parse(pageUrl).getQueryParameter("url");
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl.substring(0, pageUrl.indexOf('?'))).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("url=" + URLEncoder.encode(callback, "UTF-8") + "&username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
