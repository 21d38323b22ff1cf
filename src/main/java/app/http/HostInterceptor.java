package app.http;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request to the messaging server URL that UrlResolver currently gives. When that URL
 * differs from the one set before, the request is rewritten to the new scheme, host and port, and
 * the listener is told so that the client can be rebuilt on the new base URL.
 */
public class HostInterceptor implements Interceptor {

    private static final String TAG = "HostInterceptor";

    private volatile String host;
    private HostChangeListener hostChangeListener;

    public void setHost(String host) {
        this.host = host;
    }

    public void setHostChangeListener(HostChangeListener hostChangeListener) {
        this.hostChangeListener = hostChangeListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String resolved = UrlResolver.getResolvedUrl();
        if (!TextUtils.isEmpty(resolved) && !resolved.equalsIgnoreCase(host)) {
            HttpUrl newBase = HttpUrl.parse(resolved);
            if (newBase != null) {
                Logger.d(TAG, "Messaging server changed to " + newBase.host());
                host = resolved;
                HttpUrl url = request.url().newBuilder()
                        .scheme(newBase.scheme())
                        .host(newBase.host())
                        .port(newBase.port())
                        .build();
                request = request.newBuilder().url(url).build();
                HostChangeListener listener = hostChangeListener;
                if (listener != null) {
                    listener.onHostChanged(resolved);
                }
            }
        }
        return chain.proceed(request);
    }
}
