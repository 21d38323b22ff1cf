/*
 * Runs a web-based custom login page in a full-screen WebView and hands control back once the page
 * reaches the expected login scheme. The URL and scheme come from the intent extras
 * "extra_login_url" and "extra_login_scheme"; if either is missing the activity closes at once. A
 * scheme URL, seen either as a navigation or as a loaded resource, is relaunched as an ACTION_VIEW
 * intent and the activity finishes. HTTP auth challenges are answered through a credentials
 * dialog, and any SSL error cancels the load and closes the activity.
 */
package com.belrito.android.common.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import app.conversation.AppSettings;
import app.logging.Logger2;
import com.swisscom.businesstelephony.android.R;

/**
 * Activity for displaying and handling the Web View based custom login portal.
 */
public class WebViewLoginActivity extends Activity {

    private WebView webView = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String loginUrl = intent.getStringExtra("extra_login_url");
        final String loginScheme = intent.getStringExtra("extra_login_scheme");

        if (!TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(loginScheme)) {
            webView = new WebView(this);
            setContentView(webView);

            // The cache and all cookies are cleared before loading, so each login starts without
            // session state left by an earlier page.
            webView.clearCache(true);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);

            webView.setWebViewClient(new WebViewClient() {

                private boolean handleLoginScheme(Uri uri) {
                    // The scheme is matched by prefix, so with loginScheme "myapp" both "myapp"
                    // and "myapp-sso" URIs are caught. Returning true stops the WebView from
                    // loading the URL itself.
                    if (uri.getScheme() != null && uri.getScheme().startsWith(loginScheme)) {
                        Intent launchIntent = new Intent();
                        launchIntent.setAction(Intent.ACTION_VIEW);
                        launchIntent.setData(uri);
                        startActivity(launchIntent);
                        finish();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onLoadResource(WebView webView, String url) {
                    // Resource loads are checked as well, since a scheme URL can arrive as a
                    // subresource rather than a navigation. Here the whole URL string is matched
                    // against the scheme prefix, not just the parsed scheme.
                    if (url.startsWith(loginScheme)) {
                        Intent launchIntent = new Intent();
                        launchIntent.setAction(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse(url));
                        startActivity(launchIntent);
                        finish();
                    } else {
                        super.onLoadResource(webView, url);
                    }
                }

                // The request-based overload is used on API 24 and later, and the string overload
                // covers older versions. Both go through handleLoginScheme.
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleLoginScheme(request.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    return handleLoginScheme(Uri.parse(url));
                }

                @Override
                public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_credentials, null);
                    final TextInputEditText dialogUsername = dialogView.findViewById(R.id.dialog_username);
                    final TextInputEditText dialogPassword = dialogView.findViewById(R.id.dialog_password);

                    // The dialog cannot be dismissed with back or an outside tap, so the challenge
                    // ends only through a button: proceed with the typed values, or stop loading
                    // and close the activity.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WebViewLoginActivity.this)
                            .setTitle(R.string.title_login_with_http_401)
                            .setView(dialogView)
                            .setCancelable(false)
                            .setPositiveButton(R.string.title_login_with_http_401, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    handler.proceed(dialogUsername.getText().toString(), dialogPassword.getText().toString());
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    view.stopLoading();
                                    finish();
                                }
                            });

                    if (view != null) {
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();

                        // The button colours are applied after show() because AlertDialog creates
                        // its buttons only then.
                        int textColor = AppSettings.getInstance().getThemeColors().getButtonTextColor(WebViewLoginActivity.this);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor);
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(textColor);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (error != null) {
                        String obfuscatedUrl = error.getUrl().replaceAll("(\\?.*)", "***");
                        Logger2.log( "SSL Error", "primary error: " + error.getPrimaryError()
                                + " certificate: " + error.getCertificate()
                                + "  on URL: " + obfuscatedUrl );
                    } else {
                        Logger2.log("SSL Error", "Abort connection in case of SSL error");
                    }

                    // Every SSL error, with or without details, cancels the request and closes the
                    // activity, so loading never continues past it.
                    handler.cancel();
                    finish();
                }
            });

            // JavaScript and DOM storage stay on for the login page. Form and password saving,
            // caching, and file and content access are turned off.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowContentAccess(false);

            webView.loadUrl(loginUrl);

        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // webView is set only when both extras were present, so it can still be null here.
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

}
