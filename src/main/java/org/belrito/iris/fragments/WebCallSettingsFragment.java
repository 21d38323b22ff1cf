/*
 * Starts from a configured web call settings address and loads it through CallSettingsManager,
 * then renders the resulting HTML in a WebView. The manager's callbacks run only while the
 * activity is alive, and they are posted through runOnActivity. The WebView client records each
 * page start in currentUrl and reacts only to errors for that URL. Authentication failures get one
 * retry through the manager, tracked by retryCount, which is cleared whenever HTML arrives.
 * initViews must find the progress bar and WebView before the WebView is configured and the first
 * load starts.
 */
package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import app.logging.Logger2;

import com.swisscom.businesstelephony.android.R;

import app.analytics.Analytics;
import app.core.common.callbacks.Dismissable;
import app.http.HttpManager;
import app.actions.CallSettingsManager;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Shows the web call settings page in a WebView. CallSettingsManager answers through the
 * Dismissable callbacks: HTML via onCallSettingsLoaded, a new URL via onRedirect, or onCallSettingsError. Load
 * errors for the current page are replaced by an in-page error message.
 */
public class WebCallSettingsFragment extends BaseFragment implements Dismissable {
    
    public static final String TAG = WebCallSettingsFragment.class.getSimpleName();

    private View fragmentView;
    private WebView webView;
    private ProgressBar progressBar;
    private String currentUrl;
    /**
     * Stays at 0 until the first authentication failure, then 1. It is shared by every error
     * handler, so an auth error followed by a 401 still counts as one retry.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    
    /**
     * In ML mode the address is a string resource; otherwise it comes from the server config
     * details, when they exist. A missing address becomes an empty string and is still handed to
     * the manager.
     */
    private void loadCallSettingsUrl(){
        String url = null;
        if(IrisUtils.isMlMode()){
            url = getString(R.string.webCallSettingsUrl);
        } else {
            if(HttpManager.getInstance().getConfigDetails()!=null){
                url = HttpManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
            }
        }
        if(TextUtils.isEmpty(url)){
            url = "";
        }
        loadUrl(url);
    }
    /**
     * Each load creates a new manager, with this fragment as its callback target. The spinner
     * shown here is hidden in onPageFinished or showLoadError.
     */
    private void loadUrl(String url) {
        setProgressVisibility(View.VISIBLE);
        CallSettingsManager callSettingsManager = new CallSettingsManager(getActivity(), this, null, url);
        callSettingsManager.loadCallSettings();
    }

    private void setProgressVisibility(int visible) {
        progressBar.setVisibility(visible);
    }
    /**
     * Any failure, such as a missing activity during teardown, is logged instead of thrown.
     */
    private void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
        } catch (Exception e){
            Logger2.e(TAG, "", e);
        }
    }

    @Override
    protected void setNavigationIcon(boolean enableBack, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(enableBack, listener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected void setupMenu(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
        dialog.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialog.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(){
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // File and content URLs are blocked, while JavaScript and DOM storage are on for the
        // settings page. Multiple windows are on, so onCreateWindow below is called for
        // window-opening requests.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(IrisUtils.getUserAgent());
        webView.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(requireContext(), R.color.ContentBackground));

        // Hardware layers are used from API 19 onward; older devices use software rendering.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                Logger2.d(TAG, "Webview->" + "Console" + " sourceId:" + cm.sourceId() + "\n" + "msg:" + cm.message() + "\n" + " line:" + cm.lineNumber());
                // Returning true marks the console message as handled once it has been logged.
                return true;
            }

            // Hands a fresh WebView back to the caller for the requested window
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean isUserGesture, Message resultMsg) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                WebView newWebView = new WebView(IrisUtils.getAppContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget(); 
                // Returning true tells the WebView that a window was provided through the
                // transport message sent above.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                Logger2.d(TAG, "onPageFinished, URL : " + url);
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.d(TAG, "onPageStarted : " + url);
                // Error handlers compare incoming URLs to this value, ignoring case, so failures
                // of sub-resources do not replace the page.
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger2.d(TAG, "onReceivedError");
                Logger2.d(TAG, "Error Code: " + errorCode + " Description: " + description);

                String webviewUrl = view.getUrl();
                if (webviewUrl != null && webviewUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT) {
                        String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                IrisUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errMsg);
                    } else if (errorCode == ERROR_AUTHENTICATION || errorCode == ERROR_PROXY_AUTHENTICATION) {
                        // retry the settings URL once before showing the error
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                    IrisUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errMsg);
                        }
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger2.d(TAG, "onReceivedHttpAuthRequest");
                String webviewUrl = view.getUrl();
                if (retryCount.get() == 0 && (webviewUrl != null && webviewUrl.equalsIgnoreCase(currentUrl))) {
                    retryCount.incrementAndGet();
                    loadCallSettingsUrl();
                } else {
                    String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed),
                            IrisUtils.getAppContext().getString(R.string.call_settings));
                    showErrorPage(errMsg);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.d(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    Logger2.d(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }

                String requestUrl = null;
                // Falls back to the WebView's own URL when the request has none. The status stays
                // 0 when there is no response, and 0 matches no branch.
                Uri url = request.getUrl();
                if (url != null) {
                    requestUrl = url.toString();
                } else {
                    requestUrl = view.getUrl();
                }

                int statusCode = 0;
                if (errorResponse != null) {
                    statusCode = errorResponse.getStatusCode();
                }

                if (requestUrl != null && requestUrl.equalsIgnoreCase(currentUrl)) {
                    // Example: a first 401 finds retryCount at 0, raises it to 1 and reloads. A
                    // second 401 before any HTML arrives shows "authentication failed". A 503 or
                    // 404 shows "not reachable", and other statuses are ignored.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                    IrisUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errMsg);
                        }
                    } else if ((statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && statusCode <= 599) || statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                IrisUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errMsg);
                    }
                } else {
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
                Logger2.d(TAG, "onReceivedSslError");
                // Only logs; the base class default then decides, which cancels the load.
                super.onReceivedSslError(view, handler, error);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.d(TAG, "onReceivedError M");

                if (error != null) {
                    Logger2.d(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }

                String webviewUrl = request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                int errorCode = 0;
                if (error != null) {
                    errorCode = error.getErrorCode();
                }

                if (webviewUrl != null && webviewUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT) {
                        String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                IrisUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errMsg);
                    } else if (errorCode == ERROR_AUTHENTICATION || errorCode == ERROR_PROXY_AUTHENTICATION) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadCallSettingsUrl();
                        } else {
                            String errMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                    IrisUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errMsg);
                        }
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    private boolean isActivityUnavailable() {
        // Guards the manager callbacks so that no UI work is scheduled once the activity is gone
        // or finishing.
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Prefers the throwable's own message and falls back to the generic "not reachable" text when
     * there is no throwable or its message is empty.
     */
    private void showLoadError(Throwable throwable){
        String errorString = null;
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            errorString = throwable.getMessage();
            Logger2.e(TAG,throwable.getMessage(),throwable);
        } else {
            errorString = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                    IrisUtils.getAppContext().getString(R.string.call_settings));
        }
        setProgressVisibility(View.GONE);
        showErrorPage(errorString);
    }

    /**
     * A successful HTML response clears the retry counter, so a later auth failure gets its own
     * retry. baseUrl serves both as the base for relative links and as the history URL.
     */
    private void loadHtmlData(String html, String baseUrl){
        retryCount.set(0);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
    }

    /**
     * A redirect URL goes back through the manager, not straight into the WebView.
     */
    private void reloadUrl(String ssoUrl) {
        loadUrl(ssoUrl);
    }
    
    @Override
    public void onCallSettingsError(final Throwable throwable) {
        if (!isActivityUnavailable()) {
            runOnActivity(() ->  {
                showLoadError(throwable);
            });
        }
    }

    public void showErrorPage(String errorMessage) {
        Logger2.d(TAG,"Hub::log Loading error view with errorMessage ("+errorMessage+" )");

        // The message is HTML-escaped, and a null message becomes the text "null". Background and
        // text colors follow the app theme and dark mode.
        String pageString=
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"+
                    "\n"+
                        "<head>\n"+
                            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n"+
                            "<style>\n"+
                                "    body { background-color: "+IrisUtils.colorToHex(R.color.ContentBackground)+"; font-family: sans-serif; color:"+(IrisUtils.isDarkModeActive(requireContext())?"white":"black")+";}\n"+
                            "</style>\n"+
                        "</head>\n"+
                        "<body>"+
                        "<div style=\"text-align:center;margin-top:2px;text-align:left;\">"+
                        "<div><p>"+TextUtils.htmlEncode(String.valueOf(errorMessage))+"</p></div>"
                ;

        // A null base URL loads the page without any origin.
        webView.loadDataWithBaseURL(null, pageString,null,"utf-8", null);
    }
    
    @Override
    public void onCallSettingsLoaded(final String htmlData, final String baseUrl) {
        if (!isActivityUnavailable()) {
            runOnActivity(() ->  {
                loadHtmlData(htmlData, baseUrl);
            });
        }
    }
    
    @Override
    public void onRedirect(final String ssoUrl) {
        if (!isActivityUnavailable()) {
            runOnActivity(() ->  {
                reloadUrl(ssoUrl);
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is used only on phones; tablets go through setupMenu.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden before the base class tears the fragment down, while the view's
        // window token can still be reached.
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews also starts the first load, so the hooks below run while the request may
        // already be in flight.
        initViews(view);
        setupViewsHook();
        setupDataHook();
        setupListenersHook();
    }
    
    // used to setup various views
    public void initViews(View view){
        setupToolbar();
        
        setToolbarTexts(getString(R.string.call_settings), null, null, null, null);
        
        // Both views must be assigned before configureWebView and loadCallSettingsUrl, which use
        // them right away.
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);

        configureWebView();
        loadCallSettingsUrl();
    }

    public void setupListenersHook() {

    }

    public void setupDataHook(){

    }

    public void setupViewsHook(){

    }
}
