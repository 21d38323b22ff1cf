/*
 * Sends links out of a WebView to whatever app handles them, through an ACTION_VIEW intent,
 * instead of letting the WebView follow them. Both shouldOverrideUrlLoading variants, the
 * request-based and the string-based one, funnel into openExternally.
 */
package org.belrito.iris.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.logging.Logger2;

/**
 * WebViewClient for bundled pages: a tapped link opens in the app that handles it (browser, mail)
 * instead of inside the WebView.
 */
public class ExternalLinkWebViewClient extends WebViewClient {

    private static final String TAG = ExternalLinkWebViewClient.class.getSimpleName();

    private final Context context;

    public ExternalLinkWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openExternally(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return openExternally(Uri.parse(url));
    }

    /**
     * Returns true even when no app can open the link, so the WebView drops it rather than loading
     * it in place; only a null uri or context lets the WebView load the page itself.
     */
    private boolean openExternally(Uri uri) {
        if (uri == null || context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the start work from a context that is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.error(TAG, "No app to open " + uri, e);
        }
        return true;
    }
}
