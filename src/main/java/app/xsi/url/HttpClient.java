/*
 * Sends XSI requests over HttpURLConnection and returns the answers as strings or Readers. Each
 * request method except the static isReachable builds an Authorization header (Basic from user and
 * password, Bearer from a token, or none) and passes it to send. send sets timeouts and headers,
 * writes any XML body, reads the answer and turns non-2xx codes into SearchError subclasses.
 * Connections in progress sit in a shared set so that cancelRequests and close can disconnect them
 * from another thread; after cancelRequests, resumeRequests must run before any new request can go
 * out.
 */
package app.xsi.url;

import android.util.Base64;

import app.logging.Logger2;
import app.xsi.RequestListener;
import app.xsi.error.CancelledException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;
import app.xsi.error.ServerException;
import app.xsi.parser.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * HTTP transport of the XSI client: Basic authentication, XML bodies, and the mapping of HTTP
 * failures to SearchError subclasses. 401 and 403 are also reported to the RequestListener.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final String userAgent;
    private final boolean secure;
    private final RequestListener listener;
    /**
     * Guarded by synchronizing on the set itself, because abortOpen may run on another thread than
     * the send that added the connection.
     */
    private final Set<HttpURLConnection> open = new HashSet<HttpURLConnection>();
    /**
     * While true, send throws CancelledException before it opens a connection, and any IOException
     * is reported as a cancellation.
     */
    private volatile boolean cancelled;
    private volatile boolean loggingOut;
    /**
     * Set by close and cleared only by resumeRequests; it does not stop new requests from
     * starting, it only turns their IOExceptions into CancelledException.
     */
    private volatile boolean closed;

    public HttpClient(String userAgent, boolean secure, RequestListener listener) {
        this.userAgent = userAgent;
        this.secure = secure;
        this.listener = listener;
    }

    public Reader get(String url, String user, String password, boolean usePort, String version) throws SearchError {
        return toReader(send("GET", url, basic(user, password), null, version));
    }

    public Reader post(String url, String user, String password, boolean usePort, String body, String version) throws SearchError {
        return toReader(send("POST", url, basic(user, password), body, version));
    }

    public Reader put(String url, String user, String password, boolean usePort, String body, String version) throws SearchError {
        return toReader(send("PUT", url, basic(user, password), body, version));
    }

    /**
     * Sends a DELETE; true when the server accepted it.
     */
    public boolean check(String url, String user, String password, boolean usePort, String version) throws SearchError {
        // The result of send is ignored: any non-2xx answer has already thrown, so reaching the
        // return means the server sent a 2xx code.
        send("DELETE", url, basic(user, password), null, version);
        return true;
    }

    public Reader getPublic(String url) throws SearchError {
        return toReader(send("GET", url, null, null, null));
    }

    /** GET of a token document with Basic credentials. */
    public Reader requestToken(String url, String user, String password) throws SearchError {
        return toReader(send("GET", url, basic(user, password), null, null));
    }

    /**
     * Reads the server's versions document and what it says about bearer and SSO sign-in.
     */
    public AuthResult getVersions(String url) throws SearchError {
        // An empty 2xx body becomes null in send, so toReader then hands null to parseAuthResult.
        String body = send("GET", url, null, null, null);
        return new ResponseParser().parseAuthResult(toReader(body));
    }

    public String getWithCredentials(String url, String user, String password) throws SearchError {
        return send("GET", url, basic(user, password), null, null);
    }

    public String getWithToken(String url, String token) throws SearchError {
        return send("GET", url, token == null ? null : "Bearer " + token, null, null);
    }

    public void close() {
        // The flag is set before the disconnect, so the IOException that an in-flight send gets
        // from the disconnect is reported as CancelledException and not as ServerException.
        closed = true;
        abortOpen();
    }

    /** From now on 401/403 answers are not reported to the listener. */
    public void prepareLogout() {
        loggingOut = true;
    }

    public void cancelRequests() {
        cancelled = true;
        abortOpen();
    }

    public void resumeRequests() {
        // Clears both flags; without this call every later send throws CancelledException at once.
        cancelled = false;
        closed = false;
    }

    public static boolean isReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            // Any HTTP status counts as reachable, 4xx and 5xx included; a connect or read failure
            // gives false, and an answer that isn't valid HTTP gives -1 and so false as well.
            return code > 0;
        } catch (IOException e) {
            Logger2.error(TAG, "server not reachable: " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String basic(String user, String password) {
        if (user == null) {
            return null;
        }
        // A null password is encoded as empty, e.g. user "u1" and no password give "u1:" before
        // Base64; NO_WRAP keeps the header value on a single line.
        String pair = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Reader toReader(String body) {
        return body == null ? null : new StringReader(body);
    }

    private void abortOpen() {
        // A disconnect makes a blocked read or write in send throw IOException; send's finally
        // later removes the same entry again, which does nothing after clear.
        synchronized (open) {
            for (HttpURLConnection connection : open) {
                connection.disconnect();
            }
            open.clear();
        }
    }

    /**
     * Sends one request and returns the body (null when empty). Non-2xx answers throw: 401
     * NotReadyException, an ErrorInfo body InvalidResponseException, others ServerException.
     */
    private String send(String method, String url, String authorization, String body, String version) throws SearchError {
        // Checked once before connecting; a cancel that arrives later reaches the request through
        // abortOpen and the catch block.
        if (cancelled) {
            throw new CancelledException();
        }
        if (url == null) {
            throw new ServerException("No URL");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            synchronized (open) {
                open.add(connection);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            connection.setRequestProperty("Accept", "application/xml");
            Logger2.debug(TAG, method + " " + url + (version != null ? " (v" + version + ")" : ""));
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                // Fixed-length mode sends a Content-Length header and streams the body; the length
                // must equal what is written, which is why the bytes are encoded first.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            } else if ("POST".equals(method) || "PUT".equals(method)) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from getErrorStream, which can be null and then
            // gives a null answer; getInputStream throws for those codes.
            String answer = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 200 && code < 300) {
                return answer == null || answer.length() == 0 ? null : answer;
            }
            if (code == 401) {
                if (listener != null && !loggingOut) {
                    listener.onAuthenticationFailed();
                }
                // Callers map NotReadyException to the invalid-password message (-2).
                throw new NotReadyException();
            }
            // A 403 only notifies the listener and does not return here: it goes on to the
            // ErrorInfo check and then to a ServerException with code 403.
            if (code == 403 && listener != null && !loggingOut) {
                listener.onAccountDisabled();
            }
            if (answer != null && answer.contains("ErrorInfo")) {
                // If checkError returns without throwing, the ServerException below still follows,
                // so each non-2xx answer ends in an exception.
                new ResponseParser().checkError(new StringReader(answer));
            }
            throw new ServerException(code, "HTTP " + code + " for " + method + " " + url);
        } catch (IOException e) {
            // A disconnect from close or cancelRequests shows up here as an IOException; the flags
            // tell it apart from a real network failure.
            if (cancelled || closed) {
                throw new CancelledException();
            }
            throw new ServerException(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Runs on every path, returns and throws alike, so no finished connection stays in the
            // set.
            if (connection != null) {
                synchronized (open) {
                    open.remove(connection);
                }
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The whole answer is decoded as UTF-8, whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
