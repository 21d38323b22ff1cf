/*
 * Reads the server's current data for Anna's user resource over plain HTTP, separate from the
 * app's own connection, so tests can check what the app changed there: get appends the path to
 * TestApp's server base and the user part, signs in with Basic authentication and returns the body
 * as text.
 */
package org.belrito.iris.telephony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.belrito.iris.TestApp;

/**
 * The stand-in telephony server's state as another client sees it: a signed-in GET of a path
 * under the user's resource.
 */
public final class Xsi {

    /**
     * The account that get signs in as; the same account appears in the URL with its @
     * percent-encoded.
     */
    static final String ANNA = "anna.meier@standin.local";
    static final String ANNA_PASSWORD = "anna123";

    private Xsi() {
    }

    /** The answer to GET /com.belrito.xsi-actions/v2.0/user/anna.../path. */
    public static String get(String path) {
        try {
            URL url = new URL(TestApp.server().baseUrl() + "/com.belrito.xsi-actions/v2.0/user/anna.meier%40standin.local" + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Basic credentials are the Base64 of user:password in UTF-8, sent on every call
            // because each call opens a new connection.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((ANNA + ":" + ANNA_PASSWORD).getBytes(StandardCharsets.UTF_8)));
            // From status 400 up, getInputStream throws, so the error stream is read instead and a
            // refusal returns the server's error text.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Failing with AssertionError spares callers from declaring IOException.
            throw new AssertionError(e);
        }
    }
}
