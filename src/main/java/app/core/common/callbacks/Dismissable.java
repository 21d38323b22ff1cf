package app.core.common.callbacks;

/**
 * Receives the outcome of a call-settings page load (CallSettingsManager): the page HTML with its
 * base URL, a redirect to follow, or an error.
 */
public interface Dismissable {

    void onRedirect(String url);

    void onCallSettingsLoaded(String html, String baseUrl);

    void onCallSettingsError(Throwable throwable);
}
