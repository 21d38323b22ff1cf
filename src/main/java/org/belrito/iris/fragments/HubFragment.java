/*
 * Shows a WebView whose URL loadContent builds from the configured hub content URL, adding
 * optional participants and token query parameters. The participants string is kept in a field, so
 * a call made before the view exists is replayed in onViewCreated, and reload forces a load with
 * that same string. loadedUrl holds the last URL given to the WebView, so an unforced call with an
 * unchanged URL does not reload.
 */
package org.belrito.iris.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.actions.HubManager;
import app.logging.Logger2;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

/**
 * The hub page: the hub's content URL in a WebView, given the chat participants as JSON (the
 * "participants" query parameter) and the user's hub token.
 */
public class HubFragment extends Fragment {

    public static final String TAG = HubFragment.class.getSimpleName();

    private WebView webView;
    private String participantsJson;
    private String loadedUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (participantsJson != null) {
            loadContent(participantsJson, true);
        }
    }

    /**
     * Loads the hub for these participants. The same URL is not loaded again unless forced.
     */
    public void loadContent(String participantsJson, boolean force) {
        // Stored before the view check, so a call made before onCreateView is not lost.
        this.participantsJson = participantsJson;
        if (webView == null) {
            return;
        }
        ConfigDetailsBean.HubConfigDetail detail = HubManager.getInstance().getHubConfigDetail();
        if (detail == null || TextUtils.isEmpty(detail.getContentUrl())) {
            Logger2.debug(TAG, "No hub content URL configured");
            return;
        }
        Uri.Builder builder = Uri.parse(detail.getContentUrl()).buildUpon();
        // A null or empty participants string adds no parameter, so reload before any participants
        // were set loads the bare content URL plus the token.
        if (!TextUtils.isEmpty(participantsJson)) {
            builder.appendQueryParameter("participants", participantsJson);
        }
        // The token is fetched on every build, so a changed token changes the URL and reloads the
        // page even when force is false.
        String token = HubManager.getInstance().getHubToken(true);
        if (!TextUtils.isEmpty(token)) {
            builder.appendQueryParameter("token", token);
        }
        String url = builder.build().toString();
        // For example, the same participants and the same token produce the same string, so an
        // unforced call loads nothing.
        if (force || !url.equals(loadedUrl)) {
            loadedUrl = url;
            webView.loadUrl(url);
        }
    }

    public void reload() {
        loadContent(participantsJson, true);
    }
}
