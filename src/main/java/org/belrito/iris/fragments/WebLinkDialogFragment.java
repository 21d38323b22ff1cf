/*
 * Shows the page behind a link inside a frameless dialog, using an embedded WebView. onCreate
 * takes the title from the link, and onViewCreated calls bindViews. bindViews either reuses a
 * cached WebView for keep-loaded links or calls initWebView, which configures the WebView,
 * installs its clients and asks HomeScreenActivity to open the link. Page content arrives through
 * loadPage, which starts a CallSettingsManager with this fragment as its listener; its callbacks
 * hop to the UI thread to load HTML, follow a redirect or show an error. The WebView callbacks
 * share currentUrl, pageError, authRetried and fallbackLink to tell main-page failures from
 * subresource ones and to retry a 401 or HTTP auth request once with a BWToken URL.
 */
package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean.Link;
import com.swisscom.businesstelephony.android.R;

import app.actions.CallCapabilityManager;
import app.actions.CallSettingsManager;
import app.analytics.Analytics;
import app.core.common.callbacks.Dismissable;
import app.http.HttpManager;
import app.core.common.listeners.WebLinkListener;
import app.logging.Logger2;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.IrisUtils;

/**
 * Web browser component that can display a web page specified to it in a URL through
 * a link bean.
 */
public class WebLinkDialogFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, WebLinkListener, View.OnClickListener, Dismissable {

    public static final String TAG = WebLinkDialogFragment.class.getSimpleName();
    /**
     * Webview instance.
     */
    private WebView webView;
    /**
     * URL from the latest onPageStarted. Error callbacks compare the failing URL with it, ignoring
     * case, to decide whether the failure concerns the main page.
     */
    private String currentUrl;
    /**
     * Set by the error callbacks and cleared in onPageStarted for real URLs. onPageFinished reads
     * it to choose between caching and evicting a keep-loaded WebView.
     */
    private boolean pageError;
    private TextView titleView;
    private ImageView actionButton;
    /**
     * Copied from the link name in onCreate, then shown in the toolbar and formatted into each
     * error message.
     */
    private String title;
    private ProgressBar progressBar;
    /**
     * Must be supplied through setLink before onCreate, otherwise the dialog dismisses itself.
     */
    private Link link;
    private WebLinkListener listener;
    /**
     * Allows at most one token retry per page load; onPageStarted resets it to false.
     */
    private boolean authRetried;
    private View rootView;
    /**
     * Clone of link whose URL carries BWToken, set after a retry; the toolbar action button clears
     * it.
     */
    private Link fallbackLink;

    /**
     * Checks whether the landing page has an auto refresh page policy.
     *
     * @return true if the landing page is refreshed on app foreground or page focus.
     */
    private boolean isAutoRefreshPolicy() {
        // Any missing piece (config, deployment model, landing link or policy) gives false. The
        // match ignores case, so "PAGEFOCUS" also counts; initWebView uses the result to turn off
        // caching.
        ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
        if (configBean != null && configBean.getDeploymentModel() != null) {
            Link link = configBean.getDeploymentModel().getLandingPageLink();
            if (link != null && !TextUtils.isEmpty(link.getLandingPageRefreshPolicy())) {
                if (link.getLandingPageRefreshPolicy().equalsIgnoreCase("appForeground") || link.getLandingPageRefreshPolicy().equalsIgnoreCase("pageFocus")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles all the urls which has scheme other than http and https.
     */
    private boolean handleExternalUrl(String url, WebView frontWebPageView) {
        boolean isHandled = false;
        // Empty URLs and http/https URLs return false, so the WebView loads them itself.
        if (TextUtils.isEmpty(url) || URLUtil.isNetworkUrl(url)) {
            isHandled = false;
        } else {
            Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            // The host activity gets the URI only when its scheme equals the configured primary
            // scheme and the activity is a HomeScreenActivity. If the activity declines, or the
            // scheme is different (for example "tel:"), the URL goes to an ACTION_VIEW intent
            // instead.
            if (IrisUtils.getAppContext().getString(R.string.PrimaryWebURLSchemes).equalsIgnoreCase(scheme)
                    && getActivity() != null && getActivity() instanceof HomeScreenActivity
                    && ((HomeScreenActivity) getActivity()).handleSchemeUrl(uri, frontWebPageView)) {
                isHandled = true;
            } else {
                // Otherwise, start default external application to handle it
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (getActivity() == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                IrisUtils.startIntentWithFlag(intent);
                // Reported as handled once the intent is started, so the WebView never tries to
                // load the non-network URL.
                isHandled = true;
            }
        }
        return isHandled;
    }

    /**
     * Set up WebView settings and initiate load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // Runs from bindViews when no cached WebView exists, and again from the toolbar action
        // button to refresh.
        Logger2.d(TAG, "initialize WebView");

        // Draw scrollbars inside the content area as an overlay
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // disable the file and content access
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);

        // Enable JavaScript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setLoadsImagesAutomatically(true);
        // With multiple windows on, window.open and target=_blank links reach onCreateWindow,
        // which opens them in an external app.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setAppCacheEnabled(true);
        // The auto-refresh policy turns caching off, so each load goes to the network.
        webView.getSettings().setCacheMode(isAutoRefreshPolicy() ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        // Hardware layer on KitKat and newer, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The clients are installed before any load so that the first page's events are seen.
        setupWebClients();
        Context context = IrisUtils.getAppContext();
        // When offline, the unreachable message is shown right away and no load is requested.
        if (!CallCapabilityManager.getInstance().isNetworkAvailable(context)) {
            Logger2.d(TAG, "no internet connection");
            String error = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
            showErrorPage(error);
        } else {
            ((HomeScreenActivity) getActivity()).openWebLink(link, false, true);
        }
    }

    /**
     * Guards the asynchronous callbacks, which are dropped once the activity is null or finishing.
     */
    private boolean isActivityGone() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Logs the failure, hides the spinner and shows the exception message as an inline page.
     */
    private void showLoadError(Throwable exception) {
        Logger2.e(TAG, exception.getMessage(), exception);
        setProgressVisibility(View.GONE);
        showErrorPage(exception.getMessage());
    }

    private void loadHtml(String baseUrl, String html) {
        // baseUrl serves as both the base and the history URL, so relative resources resolve
        // against it and back navigation records it.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
    }

    private void requestPageLoad(String url) {
        fetchPage(url);
    }

    /**
     * Each call builds a new CallSettingsManager from the current link and the given data, with
     * the spinner showing until a page finishes.
     */
    private void fetchPage(String data) {
        setProgressVisibility(View.VISIBLE);
        // This fragment is passed as the listener, so results come back through onRedirect,
        // onCallSettingsLoaded and onCallSettingsError.
        new CallSettingsManager(getActivity(), this, link, data).loadCallSettings();
    }

    /**
     * Set up WebviewClients to handle loading events.
     */
    private void setupWebClients() {

        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger2.d(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId()
                        + "\nmsg:" + consoleMessage.message()
                        + "\n line:" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled after it is logged here.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The URL comes from the hit test of the requesting view, that is, what the user
                // touched. It is opened externally, and false is returned in both branches, so the
                // WebView creates no new window.
                WebView.HitTestResult result = view.getHitTestResult();
                String url = result.getExtra();
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                IrisUtils.startIntentWithFlag(launchIntent);
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            /**
             * Handle any landing page authentication failure scenario.
             */
            private boolean retryWithOptionalToken(String failingUrl) {
                Logger2.d(TAG, "handelAuthFailure");
                if (authRetried) {
                    return true;
                }
                String url = fallbackLink == null || (!TextUtils.isEmpty(failingUrl) && !failingUrl.equalsIgnoreCase(currentUrl)) ? link.getUrl() : null;
                boolean retried = false;
                if (url != null && url.contains("OptionalBWToken")) {
                    try {
                        // Set before the clone, so even a failed clone blocks any further retry in
                        // this page load.
                        authRetried = true;
                        if (url.contains("OptionalBWToken")) {
                            url = url.replaceAll("OptionalBWToken", "BWToken");
                        }
                        // Example: "p?BWToken=abc&b=1" is logged as "p?******&b=1".
                        String maskedUrl = url.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******&");
                        Logger2.d(TAG, "optionalBWToken replaced on error " + maskedUrl);
                        fallbackLink = (Link) link.clone();
                        fallbackLink.setUrl(url);
                        ((HomeScreenActivity) getActivity()).openWebLink(fallbackLink, false, true);
                        retried = true;
                    } catch (CloneNotSupportedException e) {
                        Logger2.e(TAG, "Error while clone link object", e);
                    }
                }
                // False when no retry was started (no usable URL, no OptionalBWToken, or a failed
                // clone), so the caller shows the auth error.
                return retried;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.d(TAG, "onPageFinished, URL : " + maskToken(url));
                if (!pageError) {
                    if (link.isUsePageTitle() && !TextUtils.isEmpty(view.getTitle())) {
                        titleView.setText(view.getTitle());
                    }
                    if (link.isKeepLoaded()) {
                        Logger2.d(TAG, "Persistent view is enabled and updated the cache with webview");
                        IrisUtils.cacheWebView(webView, link.getUrl());
                    }
                } else {
                    // remove the page from cache if loading is failure
                    if (link.isKeepLoaded()) {
                        Logger2.d(TAG, "Persistent view removed form cache");
                        IrisUtils.cacheWebView(null, link.getUrl());
                    }
                }
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.d(TAG, "onPageStarted : " + maskToken(url));
                // An empty URL or about:blank leaves pageError as it was, while currentUrl and
                // authRetried are reset for every page start.
                authRetried = false;
                currentUrl = url;
                if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("about:blank")) {
                    pageError = false;
                }
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Logger2.d(TAG, "onReceivedError");
                Logger2.d(TAG, "Error Code: " + errorCode + " Description: " + description);
                pageError = true;
                if (view.getUrl() != null && view.getUrl().equalsIgnoreCase(currentUrl)) {
                    if (errorCode == android.webkit.WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    } else if (errorCode == WebViewClient.ERROR_CONNECT
                            || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                            || errorCode == WebViewClient.ERROR_TIMEOUT) {
                        String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
                        showErrorPage(errorMessage);
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
                Logger2.d(TAG, "onReceivedHttpAuthRequest");
                // The auth error is shown only when no retry starts and none was already made in
                // this load.
                pageError = true;
                if (!retryWithOptionalToken(webView.getUrl())) {
                    String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                    showErrorPage(errorMessage);
                }
            }

            /**
             * Method is introduced in Marshmallow
             */
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.d(TAG, "onReceivedError M");
                if (error != null) {
                    Logger2.d(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                pageError = true;
                String failingUrl = request != null && request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                int errorCode = error != null ? error.getErrorCode() : 0;
                if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == android.webkit.WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    } else if (errorCode == WebViewClient.ERROR_CONNECT
                            || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                            || errorCode == WebViewClient.ERROR_TIMEOUT) {
                        String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
                        showErrorPage(errorMessage);
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.d(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    Logger2.d(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }
                // The earlier flag is kept so that a subresource error can restore it. A 401
                // always goes to the token retry, whatever its URL; other statuses on currentUrl
                // show the unreachable page. Example: a 404 on an image restores the flag, while a
                // 500 on the main page shows the error.
                boolean hadError = pageError;
                pageError = true;
                String failingUrl = null;
                Uri uri = request.getUrl();
                if (uri != null) {
                    failingUrl = uri.toString();
                } else {
                    failingUrl = view.getUrl();
                }
                int errorCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                if (errorCode == 401) {
                    if (!retryWithOptionalToken(failingUrl)) {
                        String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), title);
                        showErrorPage(errorMessage);
                    }
                } else if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    String errorMessage = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), title);
                    showErrorPage(errorMessage);
                } else {
                    pageError = hadError;
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.d(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL failure marks the page as failed, then falls back to the default
                // WebViewClient handling.
                pageError = true;
                Logger2.d(TAG, "onReceivedSslError");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger2.d(TAG, "OverrideUrlLoading, URL : " + maskToken(url));
                // Returning true stops the WebView from loading the URL itself.
                return handleExternalUrl(url, webView) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL skips external handling and goes straight to super.
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    Logger2.d(TAG, "LP OverrideUrlLoading, URL : " + maskToken(url));
                    if (handleExternalUrl(url, webView)) {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }

    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onCallSettingsError(Throwable exception) {
        if (!isActivityGone()) {
            runOnUiThread(() -> showLoadError(exception));
        }
    }

    @Override
    public void onCallSettingsLoaded(String html, String baseLink) {
        if (!isActivityGone()) {
            runOnUiThread(() -> loadHtml(baseLink, html));
        }
    }

    /**
     * Finds the toolbar views and the WebView, then maps the back key to WebView history. For
     * keep-loaded links with a cached view, the cached WebView is detached from its old parent and
     * put in place of the inflated one, and the field is repointed. Clients are reinstalled so
     * that callbacks reach this fragment, and the early return avoids a reload.
     */
    public void bindViews(View rootView) {
        titleView = rootView.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        actionButton = rootView.findViewById(R.id.toolbar_action_btn);
        IrisUtils.tintImageView(actionButton, R.color.ControlBackground);
        actionButton.setOnClickListener(this);
        ImageView closeBtn = rootView.findViewById(R.id.toolbar_close);
        IrisUtils.tintImageView(closeBtn, R.color.PrimaryText);
        closeBtn.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.progressBar);
        webView = rootView.findViewById(R.id.webview);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only; returning false when there is no history lets the
                // dialog handle back.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    return goBackIfPossible();
                }
                return false;
            }
        });
        if (link.isKeepLoaded()) {
            actionButton.setVisibility(View.VISIBLE);
            // reuse web view instance if it isn't flushed
            WebView wbView = IrisUtils.getWebViewFromCache(link.getUrl());
            if (wbView != null) {
                Logger2.d(TAG, "Load view from cache");
                ViewGroup frame = (ViewGroup) webView.getParent();
                ViewGroup parent = (ViewGroup) wbView.getParent();
                parent.removeView(wbView);
                frame.removeView(webView);
                frame.addView(wbView);
                webView = wbView;

                // The cached view's clients still point to the fragment that created it, so new
                // ones are installed here.
                setupWebClients();
                if (link.isUsePageTitle() && !TextUtils.isEmpty(wbView.getTitle())) {
                    titleView.setText(wbView.getTitle());
                }
                return;
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
        initWebView();
    }

    /**
     * Empty hook; onViewCreated calls it after bindViews, then onAfterBind and onContentReady in
     * that order.
     */
    public void onBeforeBind() {
    }

    public void onAfterBind() {
    }

    /**
     * Public entry point into the same CallSettingsManager load as a redirect.
     */
    public void loadPage(String data) {
        fetchPage(data);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating without a parent means the root's XML layout params are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.fragment_web_link_veiw, null, false);
        // Lets onDismiss forward the dismissal to the listener.
        getDialog().setOnDismissListener(this);
        setupToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    public void loadUrl(String purl) {
        webView.loadUrl(purl);
    }

    /**
     * Wraps the message in a small white-background HTML page and loads it with a null base URL.
     */
    public void showErrorPage(String errorMessage) {
        Logger2.d(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        String data = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">" +
                "<div><p>" + errorMessage + "</p></div>";
        webView.loadDataWithBaseURL(null, data, null, "utf-8", null);
    }

    public void onContentReady() {
    }


    /**
     * Returns true only when the WebView exists and had history to go back to.
     */
    public boolean goBackIfPossible() {
        if (webView != null && webView.canGoBack()) {
            Logger2.d(TAG, "WebView back handle");
            webView.goBack();
            return true;
        }
        return false;
    }

    public String maskToken(String url) {
        // Case-insensitive, and the alternation reads as "BWToken" or "token", so any parameter
        // ending in token matches. Example: "h?token=abc&x=1" becomes "h?******&x=1"; a match at
        // the end of the string also gains "&". Empty or null gives "".
        return !TextUtils.isEmpty(url) ? url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)([^&]*)(&|$)", "******&") : "";
    }

    public void setListener(WebLinkListener listener) {
        this.listener = listener;
    }

    public void setLink(Link link) {
        // Must be called before onCreate, which reads the link for the title.
        this.link = link;
    }

    @Override
    public void onRedirect(String url) {
        if (!isActivityGone()) {
            runOnUiThread(() -> requestPageLoad(url));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_action_btn:
                // Clearing the fallback makes the next token retry start again from the original
                // link URL.
                fallbackLink = null;
                initWebView();
                break;
            case R.id.toolbar_close:
                ((HomeScreenActivity) getActivity()).closeWebLink();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a link, the fragment dismisses itself; onViewCreated checks the link again
        // before binding.
        if (link == null) {
            dismiss();
            return;
        }
        title = link.getName();
        // The style is set in onCreate, before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);

        Analytics.getInstance().trackScreen("Web Link");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told first, then the superclass handles the dismissal.
        if (listener != null) {
            listener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (link == null) {
            return;
        }
        bindViews(view);
        onBeforeBind();
        onAfterBind();
        onContentReady();
    }

    @Override
    public void onDismissed() {
        Logger2.d(TAG, "on dialog dismiss");
    }
}
