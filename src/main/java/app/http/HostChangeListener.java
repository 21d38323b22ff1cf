package app.http;

/**
 * Told when HostInterceptor starts sending requests to another base URL.
 */
public interface HostChangeListener {

    void onHostChanged(String newUrl);
}
