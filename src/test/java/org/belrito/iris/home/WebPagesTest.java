/*
 * Each test signs in as Anna through TestApp and reaches a WebView either in the content fragment
 * (found through HomeScreenTest.content) or in the link viewer dialog (found by its tag in the
 * activity's fragment manager). It then waits on Robolectric's shadow WebView for the URL the app
 * asked for, and has TestApp.loadPage answer that request with a status code. The assertions check
 * the requested URL, the status returned, which fragment holds the content frame, and whether a
 * view object survives from one viewer to the next.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.WebLandingFragment;
import org.belrito.iris.fragments.WebLinkDialogFragment;
import org.belrito.iris.fragments.WebLinksFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web pages of the home screen: the landing page (one retry with the login token after a
 * 401), a support link in the link viewer or in the app's main view; a link kept loaded keeps
 * its page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Two requests are expected: the first carries only the OptionalBWToken marker and is answered
     * 401; the second must carry a BWToken= value and is answered 200.
     */
    @Test
    public void landingPageRetriesOnceWithLoginToken() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        WebLandingFragment landing = (WebLandingFragment) HomeScreenTest.content(home);
        WebView page = landing.getView().findViewById(R.id.webview);
        // The shadow reports a null last URL until the fragment has actually called load on the
        // WebView, so the test idles until one appears instead of reading it at once.
        TestApp.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/web/landing?OptionalBWToken"));

        assertEquals(401, TestApp.loadPage(page));
        // This wait is what proves the retry: the error path alone would never issue a second URL
        // containing BWToken=.
        TestApp.idleUntil(() -> shadowOf(page).getLastLoadedUrl().contains("BWToken="));
        assertEquals(200, TestApp.loadPage(page));
        // After the retried 200 the error container must be GONE, so the earlier 401 leaves no
        // error view behind.
        assertEquals(View.GONE, landing.getView().findViewById(R.id.errorViewContainer).getVisibility());
    }

    /**
     * The list holds three links: position 2 opens in the dialog viewer and position 1 replaces
     * the main content.
     */
    @Test
    public void supportLinksOpenInLinkViewerOrApp() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        HomeScreenTest.openMenu(home, R.id.menu_support_links);
        WebLinksFragment links = (WebLinksFragment) HomeScreenTest.content(home);
        RecyclerView list = links.getView().findViewById(R.id.weblink_list);
        assertEquals(3, list.getAdapter().getItemCount());

        TestApp.tapItem(list, 2);
        // The viewer is a dialog fragment, not the content frame's fragment, so it is looked up by
        // its tag.
        WebLinkDialogFragment viewer = (WebLinkDialogFragment) home.getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        WebView page = viewer.getView().findViewById(R.id.webview);
        TestApp.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/web/links/news"));
        assertEquals(200, TestApp.loadPage(page));

        viewer.getView().findViewById(R.id.toolbar_close).performClick();
        TestApp.idle();
        // A null lookup after idling means the close button removed the dialog fragment, not
        // merely hid its view.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG));

        // A link for the app's main view opens there, and the toolbar's back returns to the list.
        TestApp.tapItem(list, 1);
        assertTrue(HomeScreenTest.content(home) instanceof WebLandingFragment);
        TestApp.tapNavigation(home.findViewById(R.id.content_tool_bar));
        // Identity comparison: back must restore this same list fragment instance, not a newly
        // built one.
        assertTrue(HomeScreenTest.content(home) == links);
    }

    @Test
    public void keptLoadedLinkReopensItsPage() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        HomeScreenTest.openMenu(home, R.id.menu_support_links);
        RecyclerView list = ((WebLinksFragment) HomeScreenTest.content(home)).getView().findViewById(R.id.weblink_list);
        TestApp.tapItem(list, 2);
        WebLinkDialogFragment viewer = (WebLinkDialogFragment) home.getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        WebView page = viewer.getView().findViewById(R.id.webview);
        TestApp.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(200, TestApp.loadPage(page));
        viewer.getView().findViewById(R.id.toolbar_close).performClick();
        TestApp.idle();

        // Opened again, the viewer shows the page kept loaded instead of loading it anew.
        TestApp.tapItem(list, 2);
        WebLinkDialogFragment again = (WebLinkDialogFragment) home.getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        // The second viewer is a new fragment, yet the first viewer's WebView now sits in its view
        // hierarchy (same root view), so the loaded page object was moved over rather than created
        // again.
        assertTrue(again != viewer && page.getRootView() == again.getView().getRootView());
    }
}
