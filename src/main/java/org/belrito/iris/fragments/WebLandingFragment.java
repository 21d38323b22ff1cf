/*
 * Shows a configured landing page in a WebView hosted by HomeScreenActivity and keeps it in step
 * with refresh policy, auth retries and a shared cache of WebViews. onViewCreated runs bindViews,
 * which looks up the views, settles on a link and either adopts a cached WebView or calls
 * initWebView. initWebView sets up the WebView and its clients, then loads a stored URL directly
 * or asks the activity to decode the link; a decoded URL comes back through loadDecodedUrl. Links
 * with target "csw" go through CallSettingsManager, whose callbacks feed HTML or a redirect back
 * on the activity thread. Error callbacks set pageError and switch to the error container, and
 * every refresh path ends in reloadLink, gated by the loading flag.
 */
package org.belrito.iris.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.logging.Logger2;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.swisscom.businesstelephony.android.R;

import app.analytics.Analytics;
import app.core.common.callbacks.Dismissable;
import app.actions.CallSettingsManager;
import app.actions.CallCapabilityManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * The call-settings callbacks overridden here (onCallSettingsLoaded, onCallSettingsError,
 * onRedirect) each run their work through runOnActivity and do nothing once the activity is null
 * or finishing; this fragment is also passed to CallSettingsManager in startLinkTask.
 */
public class WebLandingFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, Dismissable {


    public static final String TAG = WebLandingFragment.class.getSimpleName();
    /**
     * Set to true by the refresh paths just before reloadLink, which only asks for a new decode
     * while it is true and clears it first, so each setLoading(true) allows one decode. While it
     * is true, initWebView only shows the progress bar and returns.
     */
    private boolean loading;
    /**
     * Cleared in onPageStarted and set by the error callbacks; onPageFinished takes the page title
     * and caches the view only while it is still false.
     */
    private boolean pageError;
    private TextView errorRetryView;
    private RelativeLayout errorContainer;
    private Toolbar toolbar5;
    private String pageTitle;
    private ProgressBar progressBar;
    private WebView webView;
    private TextView subtitleView3;
    private SwipeRefreshLayout swipeRefresh;
    private TextView titleView3;
    /**
     * Last URL handed to loadDecodedUrl that differed from the link's URL. reloadLink compares it
     * with the link's URL to decide whether to go back to the landing URL, and handleBackPress
     * stops going back once the WebView is showing it.
     */
    private String decodedUrl;
    private LinkBean.Link link;
    /**
     * URL of the latest onPageStarted. The error callbacks show the error screen only when the
     * WebView's current URL matches it; other failures go to the default WebViewClient handling.
     */
    private String loadedUrl;
    /**
     * Clone of link carrying the retry URL, built in handleAuthFailure. While it is null, any auth
     * failure with a resolvable landing URL may start the retry.
     */
    private LinkBean.Link authLink;
    /**
     * Set by saveLink to the saved link's URL; a value of "about:blank" makes initWebView stop
     * without loading.
     */
    private String landingUrl;
    private boolean authRetried;
    /**
     * Set by bindViews after adopting a cached WebView. initWebView clears it after attaching its
     * clients and skips the load that one time, so a later initWebView call (for example from the
     * toolbar action button) loads normally.
     */
    private boolean reuseCachedView;
    private View rootView;

    /**
     * Reset to 0 by initWebView and reloadLink; handleAuthFailure retries only while it is 0 and
     * then increments it.
     */
    private AtomicInteger retryCount = new AtomicInteger();

    /**
     * Prefers the URL of the config's landing page link and falls back to the current link's URL
     * when the config, its deployment model or its link is missing or the URL is empty. Returns
     * null when both are absent, which makes handleAuthFailure skip its retry.
     */
    private String resolveLandingUrl() {
        ConfigDetailsBean configDetailsBean = IrisUtils.getConfigBean();
        String configLandingLink = null;
        if (configDetailsBean != null && configDetailsBean.getDeploymentModel() != null && configDetailsBean.getDeploymentModel().getLandingPageLink() != null) {
            LinkBean.Link landingPageLink2 = configDetailsBean.getDeploymentModel().getLandingPageLink();
            configLandingLink = landingPageLink2.getUrl();
        }
        if (TextUtils.isEmpty(configLandingLink) && link != null ) {
            configLandingLink = link.getUrl();
        }
        return configLandingLink;
    }

    /**
     * Maps the link's refresh policy, ignoring case, to a code: "PageFocus" gives 101,
     * "APPFOREGROUND" gives 100, and a null, empty or any other value gives 0. Code 101 also turns
     * off WebView caching in onPageFinished and bindViews.
     */
    private int getRefreshPolicyCode() {
        if (link != null && !TextUtils.isEmpty(link.getLandingPageRefreshPolicy())) {
            if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("appForeground")) {
                 return 100;
            } else if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("pageFocus")) {
                return 101;
            }
        }
        return 0;
    }

    /**
     * Needs bindViews to have set webView, swipeRefresh, errorContainer and progressBar first.
     * Both clients are attached before the reuse check, so an adopted cached WebView reports to
     * this fragment even though no load starts.
     */
    private void initWebView() {
        Logger2.debug(TAG, "initialize WebView");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // File and content URL access are turned off and JavaScript is turned on below.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // With multiple windows on, window.open and target links call onCreateWindow in the chrome
        // client below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Pull-to-refresh is enabled only while the page is scrolled to the very top, so scrolling
        // back up inside a long page does not trigger a reload.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the console message as handled once it has been logged.
                Logger2.debug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() + "\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Gives the page a new WebView built on the application context; the transport
                // carries it back and sendToTarget finishes the window request.
                WebView newWebView = new WebView(IrisUtils.getAppContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a full load (progress 100) stops the swipe-refresh spinner; showError also
                // stops it on failure.
                if (newProgress == 100) {
                    swipeRefresh.setRefreshing(false);
                }
            }

        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The regex masks token values before logging: for "h?BWToken=xyz&b=1" the groups
                // are "BWToken", "=", "xyz" and "&", so the line logs "h?******&b=1". The same
                // pattern is used wherever a URL is logged.
                Logger2.debug(TAG, "onPageFinished : " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
                if (!pageError) {
                    // The page's own title replaces the toolbar title when the link asks for page
                    // titles or the toolbar title is still empty, and only if the page has a
                    // title.
                    if (titleView3 != null && (link.isUsePageTitle() || TextUtils.isEmpty(titleView3.getText().toString())) && !TextUtils.isEmpty(view.getTitle())) {
                        titleView3.setText(view.getTitle());
                        titleView3.setVisibility(View.VISIBLE);
                   }
                    // The cache key is read from link before link's URL is replaced with the
                    // finished URL a few steps below.
                    if (getRefreshPolicyCode() != 101) {
                        Logger2.debug(TAG, "Persistent view is enabled and updated the cache with webview");
                        IrisUtils.cacheSmallWebView(webView, link.getUrl());
                    }
                }
                setProgressVisibility( View.GONE);
                // From here on link tracks the last finished URL, which reloadLink later compares
                // with decodedUrl.
                link.setUrl(url);

                String cookie = CookieManager.getInstance().getCookie(url);
                if (TextUtils.isEmpty(cookie)) {
                    Logger2.debug(TAG, "Cookie Received");
                }
                CookieSyncManager.getInstance().sync();

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (TextUtils.isEmpty(cookie)) {
                    Logger2.debug(TAG, "onPageStarted Cookie");
                }
                // CookieSyncManager.createInstance must run before getInstance, and onPageFinished
                // calls getInstance, so it depends on this start callback having run first.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(IrisUtils.getAppContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieSyncManager.sync();

                Logger2.debug(TAG, "onPageStarted : " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
                // Each new page start records the URL the error callbacks compare against and
                // clears any earlier error, then shows the WebView with the progress bar.
                loadedUrl = url;
                pageError = false;

                webView.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                setProgressVisibility( View.VISIBLE);
            }

            // Returns true when a retry was started, so the caller shows no error. Once a retry
            // was already made, false is returned. At most one retry happens per load: authRetried
            // and retryCount are both reset in initWebView.
            private boolean handleAuthFailure(String url) {
                Logger2.debug(TAG, "handelAuthFailure");
                if (authRetried) {
                    // lets not stuck in a loop on retrying;
                    return false;
                }
                String retryUrl = resolveLandingUrl();
                // A retry starts only when no auth link has been built yet, or when the failing
                // URL is non-empty and differs from the page being loaded, and a landing URL can
                // be resolved.
                if ((authLink == null || (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase(loadedUrl))) && retryUrl != null) {
                    // retry only once
                    if (retryCount.get() == 0) {
                        try {
                            authRetried = true;
                            // Every "OptionalBWToken" in the retry URL is renamed, so
                            // "p?OptionalBWToken=abc" becomes "p?BWToken=abc" before it is decoded
                            // again.
                            if (retryUrl.contains("OptionalBWToken")) {
                                retryUrl = retryUrl.replaceAll("OptionalBWToken", "BWToken");
                            }
                            Logger2.debug(TAG, "optionalBWToken replaced on error " + retryUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
                            // The retry works on a clone, so the fragment's own link keeps its
                            // URL; decoding goes to the activity only if it is still running, but
                            // true is returned either way.
                            authLink = (LinkBean.Link) link.clone();
                            authLink.setUrl(retryUrl);
                            retryCount.incrementAndGet();
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((HomeScreenActivity) getActivity()).decodeWebButtonLink(authLink, false, false);
                            }
                            return true;
                        } catch (CloneNotSupportedException e) {
                            // When cloning fails, control falls through to the false return and
                            // the caller shows the authentication error.
                            Logger2.error(TAG, "Error while clone link object", e);
                        }

                    }
                    return false;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Pre-M callback: connect, host-lookup and timeout codes show the "not reachable"
                // message, and authentication and proxy-authentication show the "authentication
                // failed" message. Any other code only sets pageError, which still stops title
                // update and caching in onPageFinished.
                Logger2.debug(TAG, "onReceivedError");
                Logger2.debug(TAG, "Error Code: " + errorCode + " Description: " + description);
                pageError = true;
                String url = view.getUrl();
                if (url != null && url.equalsIgnoreCase(loadedUrl)) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), pageTitle);
                            showError(errorMsg);
                            break;

                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), pageTitle);
                            showError(errorMsg);
                            break;
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger2.debug(TAG, "onReceivedHttpAuthRequest");
                pageError = true;
                // Uses the WebView's current URL for the retry check and shows the authentication
                // error only when no retry was started.
                boolean result = handleAuthFailure(view.getUrl());
                if (!result) {
                    String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), pageTitle);
                    showError(errorMsg);
                }
            }

            @Override
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.debug(TAG, "onReceivedHttpError");
                if(errorResponse!=null) {
                    Logger2.debug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }
                // Saved so the restore in the non-page branch can undo the flag set just below.
                boolean hadError = pageError;
                pageError = true;
                int code = 0;
                if(errorResponse!=null){
                    code = errorResponse.getStatusCode();
                }
                String url = null;
                Uri uri = request.getUrl();
                if( uri!=null ){
                    url = uri.toString();
                }
                else{
                    url = view.getUrl();
                }
                if(code==401){
                    url=view.getUrl();
                }
                if (url != null && url.equalsIgnoreCase(loadedUrl)) {

                    if (code == 401) {
                        boolean result = handleAuthFailure(url);
                        if (!result) {
                            String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), pageTitle);
                            showError(errorMsg);
                        }
                    } else {
                        String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), pageTitle);
                        showError(errorMsg);
                    }
                } else {
                    // Errors on other URLs do not count as a page failure, so the finished page can
                    // still set the title and be cached unless an earlier failure was seen.
                    pageError = hadError;
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }


            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.debug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling called below cancels the request, and
                // pageError keeps the page from being titled or cached.
                pageError = true;
                Logger2.debug(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }


            // Legacy variant. Empty and http/https URLs stay in the WebView (false). A scheme
            // equal to the PrimaryWebURLSchemes string goes to HomeScreenActivity; for example
            // "tel:123" becomes an ACTION_VIEW intent. An app-scheme URL without a
            // HomeScreenActivity still returns true, so nothing loads.
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if(TextUtils.isEmpty(url) || URLUtil.isNetworkUrl(url) )  {
                    return false;
                }
                Uri uri =  Uri.parse(url);
                String scheme = uri.getScheme();
                if (getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme )) {
                    if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                        ((HomeScreenActivity)getActivity()).handleAppSchemeUri(uri,view);
                        return true;
                    }
                }else{
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Without an activity the intent is started from a non-activity context, which
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    if(getActivity()==null){
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    IrisUtils.startIntentWithFlag(i);
                }
                return true;

            }


            @RequiresApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame requests are matched against loadedUrl; a failing subresource
                // gets a null URL and goes to the default handling, yet pageError stays true and
                // the finished page is neither titled nor cached.
                Logger2.debug(TAG, "onReceivedError M");
                if(error!=null) {
                    Logger2.debug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                pageError = true;
                String url = request.isForMainFrame() ? view.getUrl() : null;
                int code = 0;
                if(error != null){
                    code = error.getErrorCode();
                }

                if (url != null && url.equalsIgnoreCase(loadedUrl)) {
                    switch (code) {
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_TIMEOUT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                            String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), pageTitle);
                            showError(errorMsg);
                            break;

                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), pageTitle);
                            showError(errorMsg);
                            break;
                    }

                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                if(request!=null && request.getUrl()!=null) {
                    String url = request.getUrl().toString();
                    if (TextUtils.isEmpty(url) || URLUtil.isNetworkUrl(url)) {
                        return false;
                    }
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if (getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme)) {
                        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
                            ((HomeScreenActivity) getActivity()).handleAppSchemeUri(uri, view);
                            return true;
                        }
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            if(getActivity()!=null){
                                getActivity().startActivity(i);
                            }else {
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                IrisUtils.getAppContext().startActivity(i);
                            }
                        } catch (ActivityNotFoundException e) {
                            Logger2.error(TAG, "No app found to open link", e);
                        }
                    }
                    return true;
                }
                return false;
            }

        });

        // An adopted cached WebView keeps its page, so no load is started this time.
        if (reuseCachedView) {
            reuseCachedView = false;
            return;
        }

        // Loading needs both a network and a link with a URL; otherwise the "not reachable" error
        // is shown right away.
        if (CallCapabilityManager.getInstance().isNetworkAvailable(IrisUtils.getAppContext()) && link != null && !TextUtils.isEmpty(link.getUrl())) {
            Logger2.debug(TAG, "Loading Sate in IntializeWebview : " + loading);
            // A refresh is pending, so only the progress bar is shown and no second load is
            // started.
            if (isLoading()) {
                setProgressVisibility( View.VISIBLE);
                return;
            }
            setProgressVisibility( View.VISIBLE);

            Logger2.debug(TAG, "decodeWebButtonLink Called in IntializeWebview with mLink" + link);
            // A fresh load allows a new auth retry.
            retryCount.set(0);
            authRetried = false;
            // The stored landing URL has its first "BWToken=" renamed, so "h/p?BWToken=x" becomes
            // "h/p?token=x". If the cookie store already holds cookies for that URL, it is loaded
            // directly and the decode step is skipped.
            String cookieString = PreferenceUtil.getUserString("landing_page_url_params", null);
            // A landing URL of "about:blank" means nothing is configured. The progress bar is
            // hidden again before this return.
            if ("about:blank".equalsIgnoreCase(landingUrl)) {
                setProgressVisibility( View.GONE);
                return;
            }
            if (!TextUtils.isEmpty(cookieString)) {
                if (cookieString.contains("BWToken")) {
                    cookieString = cookieString.replaceFirst("BWToken" + "=", "token" + "=");
                }
                String cookie = CookieManager.getInstance().getCookie(cookieString);
                if (!TextUtils.isEmpty(cookie)) {
                    Logger2.debug(TAG, "Load from stored cookie");
                    loadDecodedUrl(cookieString);
                    updateTitle();
                    return;
                }
            }


            // Without a stored URL that has cookies, decoding the link is left to the activity,
            // and only while the activity is running.
            if (getActivity() != null && !getActivity().isFinishing()) {
                ((HomeScreenActivity) getActivity()).decodeWebButtonLink(link, true, false);
            }
        }else{
            Logger2.debug(TAG, "no internet connection");
            String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), pageTitle);
            showError(errorMsg);
        }

    }

    private boolean isActivityGone() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * The exception message serves both as the log text and as the text shown on the error screen.
     */
    private void showLoadError(Throwable exception) {
        Logger2.error(TAG, exception.getMessage(), exception);
        setProgressVisibility( View.GONE);
        showError(exception.getMessage());
    }

    private void loadHtmlData(String baseUrl, String html) {
        // The base URL is also passed as the history URL, so back navigation and reload refer to
        // it.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
    }


    private void loadCswLink(String url) {
        startLinkTask(url);
    }

    private void startLinkTask(String url) {

        setProgressVisibility( View.VISIBLE);
        // The call-settings flow gets the current activity, this fragment, the current link and
        // the URL to load.
        CallSettingsManager manager = new CallSettingsManager(getActivity(), this, link, url);
        manager.loadCallSettings();
    }

    /**
     * Refreshes pageTitle from the link name, which the error messages format in. The toolbar
     * title is touched only when the link does not use page titles: it shows the name or is hidden
     * when the name is empty.
     */
    private void updateTitle() {
        if (link != null) {
            pageTitle = link.getName();
        if (!link.isUsePageTitle()) {
            if (!TextUtils.isEmpty(pageTitle)) {
                titleView3.setText(pageTitle);
                titleView3.setVisibility(View.VISIBLE);
            } else {
                titleView3.setVisibility(View.GONE);
            }
        }
    }
    }

    @Override
    public void onCallSettingsError(Throwable exception) {
        if (!isActivityGone()) {
            runOnActivity(() -> showLoadError(exception));
        }
    }


    /**
     * Setting loading first is what lets reloadLink ask for a new decode.
     */
    public void refresh() {
        setLoading(true);
        reloadLink(link);

    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getDecodedUrl() {
        return decodedUrl;
    }

    /**
     * Must run before initWebView and before any method that touches the progress bar, WebView or
     * error views, since it fills those fields.
     */
    public void bindViews(View view) {

        // The toolbar belongs to the activity, so its menu is cleared and any expanded action view
        // is collapsed for this page.
        toolbar5 = (Toolbar) getActivity().findViewById(R.id.menu_tool_bar);
        if (toolbar5.getMenu() != null) {
            toolbar5.getMenu().clear();
        }
        toolbar5.collapseActionView();

        titleView3 = (TextView) toolbar5.findViewById(R.id.toolbar_title);
        subtitleView3 = (TextView)toolbar5.findViewById(R.id.toolbar_subtitle);

        // With no saved link, the config's landing page link is used as is; otherwise a new link
        // is made from the last saved landing URL, or "about:blank", which initWebView treats as
        // nothing to load.
        if (link == null) {
            ConfigDetailsBean configDetailsBean = IrisUtils.getConfigBean();
            if (configDetailsBean != null && configDetailsBean.getDeploymentModel() != null && configDetailsBean.getDeploymentModel().getLandingPageLink() != null) {
                link = configDetailsBean.getDeploymentModel().getLandingPageLink();
            } else {
                Logger2.debug(TAG, "Config not loadded sending blank");
                link = new LinkBean.Link();
                link.setUrl(PreferenceUtil.getUserString("landing_page_url", "about:blank"));
            }
        }

        if (!link.isUsePageTitle()) {
            if (!TextUtils.isEmpty(pageTitle)) {
                titleView3.setText(pageTitle);
                titleView3.setVisibility(View.VISIBLE);
            } else {
                titleView3.setVisibility(View.GONE);
            }
        }
        subtitleView3.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webview);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(this);

        errorContainer = (RelativeLayout) view.findViewById(R.id.errorViewContainer);
        errorRetryView = (TextView) view.findViewById(R.id.errorTryAgain);
        errorRetryView.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.AccentText));

        // A cached WebView is moved out of its previous parent into this layout and replaces
        // webView. initWebView then binds its clients to this fragment without starting a new load.
        if (getRefreshPolicyCode() != 101) {
            // Skipped for the page-focus policy (101), which never caches; the cached view is
            // looked up by the link's URL and placed at the same index the layout's WebView held.
            WebView smallWebView = IrisUtils.getSmallWebViewFromCache(link.getUrl());
            if (smallWebView != null) {
                Logger2.debug(TAG, "Load view from cache");
                ViewGroup theParent = (ViewGroup) webView.getParent();
                ViewGroup theCardView = (ViewGroup) smallWebView.getParent();
                theCardView.removeView(smallWebView);
                int index = theParent.indexOfChild(webView);
                theParent.removeView(webView);
                theParent.addView(smallWebView, index);
                webView = smallWebView;
                reuseCachedView = true;
                initWebView();
                return;

            }
        }
        ((HomeScreenActivity) getActivity()).setToolbarNavigation( false, null, -1);
        Logger2.debug(TAG, "Show Loading State: " + loading);

        initWebView();

    }

    @Override
    public void onCallSettingsLoaded(String html, String baseUrl) {
        // The HTML is loaded on the activity thread, and only while the activity is still running.
        if (!isActivityGone()) {
            runOnActivity(() -> loadHtmlData(baseUrl, html));
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadDecodedUrl(String url) {
        Logger2.debug(TAG, "Decoded Url : " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******$4"));
        // The decoded URL is remembered only when it differs from the link's URL; for example, a
        // token-bearing decode of the link's URL is recorded, while the link URL itself is not.
        if (link != null && !link.getUrl().equalsIgnoreCase(url)) {
            decodedUrl = url;
        }
        // A "csw" target goes through CallSettingsManager, and the WebView later receives that
        // flow's HTML; any other target loads the URL directly.
        if (link != null && link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
            startLinkTask(url);
        } else {
            webView.loadUrl(url);
        }
    }


    public void showError(String msg) {
        // The retry listener is replaced on each call; its click only reloads the current WebView
        // page, with no new decode, and only when the link has a URL.
        webView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        errorRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (link != null && !TextUtils.isEmpty(link.getUrl())) {
                    webView.setVisibility(View.VISIBLE);
                    errorContainer.setVisibility(View.GONE);
                    webView.reload();
                }
            }
        });
    }

    public boolean handleBackPress() {
        // Back stays inside the WebView only while it has history and is not on the decoded entry
        // page. For example, after following a link from the decoded URL, back returns there; once
        // back on the decoded URL, false lets the activity handle it.
        if (webView != null && webView.canGoBack() && !TextUtils.isEmpty(decodedUrl) && !decodedUrl.equalsIgnoreCase(webView.getUrl())) {
            Logger2.debug(TAG, "WebView back handle");
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Runs only under the page-focus policy (101), and not while the progress bar shows a load in
     * progress.
     */
    public void refreshOnPageFocus() {
        if (getRefreshPolicyCode() == 101 && progressBar.getVisibility() != View.VISIBLE) {
            Logger2.debug(TAG, "Refresh on page focus");
            setLoading(true);
            reloadLink(link);
        }

    }

    public void refreshOnPolicy(int refreshViewCode) {
        // The caller passes the trigger's code, 100 for foreground or 101 for page focus; a
        // refresh happens only when it equals the link's policy. A caller passing 0 would match
        // links that have no policy.
        if (getRefreshPolicyCode() == refreshViewCode && progressBar.getVisibility() != View.VISIBLE) {
            Logger2.debug(TAG, "Refresh on page focus or app comes to foreground " + refreshViewCode);
            setLoading(true);
            reloadLink(link);
        }

    }

    public void reloadLink(LinkBean.Link link) {
        // The retry counter is reset here too, so an auth failure after a manual refresh may retry
        // again.
        retryCount.set(0);
        if (link != null && !"csw".equalsIgnoreCase(link.getTarget())) {
            link.setTarget("main");
        }
        this.link = link;

        // When the link still points at the decoded URL (set there by onPageFinished), it goes
        // back to the landing URL, so the decode starts from the configured address and not from
        // an already decoded one.
        if (this.link != null && this.link.getUrl().equalsIgnoreCase(decodedUrl)) {
            this.link.setUrl(resolveLandingUrl());
        }
        if (this.link != null) {
            updateTitle();
            // Without loading set, only the link and title are updated and nothing is fetched.
            if (isLoading()) {
                    setLoading(false);
                    if (CallCapabilityManager.getInstance().isNetworkAvailable( IrisUtils.getAppContext())) {
                        Logger2.debug(TAG, "Refresh page");
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ((HomeScreenActivity) getActivity()).decodeWebButtonLink(this.link, false, false);
                        }

                    } else {
                        Logger2.debug(TAG, "no internet connection");
                        String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), pageTitle);
                        showError(errorMsg);
                    }
            }
        }else {
            String errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), pageTitle);
            showError(errorMsg);
        }

    }

    /**
     * Same checks and reload as refreshOnPageFocus, without the log line.
     */
    public void refreshIfPageFocusSilently() {
        if (getRefreshPolicyCode() == 101 && progressBar.getVisibility() != View.VISIBLE) {
            setLoading(true);
            reloadLink(link);
        }
    }

    public void updateLinkKeepingUrl(LinkBean.Link link) {
        // Takes the new link's fields but keeps the URL currently loaded. saveLink has already
        // stored the new link's URL in preferences and in landingUrl before the old URL is put
        // back.
        String url = this.link.getUrl();
        saveLink(link);
        if (!TextUtils.isEmpty(url)) {
            this.link.setUrl(url);
        }
        updateTitle();
    }

    public void saveLink(LinkBean.Link link) {
        try {
            // The URL is saved for bindViews' fallback unless it is empty, "about:blank" or a
            // "csw" link.
            if (!TextUtils.isEmpty(link.getUrl()) && !link.getUrl().equals("about:blank") && !"csw".equalsIgnoreCase(link.getTarget())) {
                PreferenceUtil.putUserString("landing_page_url", link.getUrl());
            }
            if(!"csw".equalsIgnoreCase(link.getTarget())) {
                // The target is forced to "main" on the caller's object before cloning; storing a
                // clone keeps later setUrl calls on this.link away from the caller's link.
                link.setTarget("main");
            }
            this.link = (LinkBean.Link) link.clone();
            this.landingUrl = this.link.getUrl();
        } catch (CloneNotSupportedException e) {
            // On failure this.link and landingUrl keep their old values, though the preference
            // write and target change above have already happened.
            Logger2.error(TAG, "Error while clone landing page link object", e);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setProgressVisibility(int visibility) {
        // Needs bindViews to have run, since progressBar is set there.
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onRedirect(String data) {
        if (!isActivityGone()) {
            // A redirect is loaded through a new CallSettingsManager on the activity thread.
            runOnActivity(() -> loadCswLink(data));

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_action_btn:
                // The toolbar action button re-runs the whole load path, including the
                // stored-cookie shortcut and the decode request.
                initWebView();
                break;

            case R.id.toolbar_close:
                ((HomeScreenActivity) getActivity()).closeCurrentPage();
                break;
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "on create");
        // A link exists here only if one was saved before creation; otherwise both the page title
        // and the screen tracking are skipped.
        if (link == null) {
            return;
        }
        pageTitle = link.getName();
        Analytics.getInstance().trackScreen("Web Landing Page");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's XML layout parameters are not applied; the
        // view is kept in rootView.
        return rootView = inflater.inflate(R.layout.fragment_primary_web_veiw, null, false);
    }

    @Override
    public void onRefresh() {
        // A pull while the progress bar is visible is ignored, so no second decode starts during a
        // load.
        if (progressBar.getVisibility() != View.VISIBLE) {
            setLoading(true);
            reloadLink(link);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews runs before the hooks, so they see bound views and a link.
        bindViews(view);
        onPreLoad();
        onPostViewCreated();
        onViewReady();
    }

    /**
     * Empty hook run after onPreLoad and before onViewReady.
     */
    public void onPostViewCreated() {

    }

    @Override
    protected void setNavigationIcon(boolean showIcon, int iconId, View.OnClickListener listener) {

    }

    /**
     * Empty hook run first after bindViews.
     */
    public void onPreLoad() {

    }

    /**
     * Empty hook run last in onViewCreated.
     */
    public void onViewReady() {

    }

    @Override
    protected void setupMenu(Toolbar toolbar2, BaseDialogFragment contactDetailsFragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {

    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // No menu item is handled here; false lets other handlers process it.
        return false;
    }

}
