package app.http;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

/**
 * Holds the configuration that names the messaging server and gives its base URL in the form that
 * Retrofit needs: with a scheme (https when none is given) and a trailing "/".
 */
public final class UrlResolver {

    private static volatile ConfigDetailsBean config;

    private UrlResolver() {
    }

    public static void setConfig(ConfigDetailsBean configDetails) {
        config = configDetails;
    }

    /**
     * Empty when no configuration is set or it names no messaging server.
     */
    public static String getResolvedUrl() {
        ConfigDetailsBean current = config;
        if (current == null || TextUtils.isEmpty(current.getUmsServerUrl())) {
            return "";
        }
        String url = current.getUmsServerUrl().trim();
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }
}
