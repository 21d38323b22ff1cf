/*
 * Stand-in for the native emergency-location (E911) client behind com.belrito.call911, in plain
 * Java over HTTP.
 */
package com.belrito.call911;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Location verification session: GET the session request URL (basic auth, user agent); the
 * answer names a "redirectUrl" (where the user confirms the address) and a "statusUrl"
 * (JSON or XML). The listener gets onRedirectUrl and onWaitingForStatus, then the status URL is
 * polled every two seconds until it answers "verified" (success) or "failed", or the
 * expiration timeout (seconds) passes.
 */
public class Call911 {

    private static final long POLL_INTERVAL_MS = 2000;

    private final Call911Configuration configuration;

    private final List<ICall911EventsListener> listeners = new CopyOnWriteArrayList<ICall911EventsListener>();

    private volatile Thread session;

    private volatile boolean stopped;

    public Call911(Call911Configuration configuration) throws Exception {
        if (configuration == null || configuration.getSessionRequestURL() == null
                || configuration.getSessionRequestURL().isEmpty())
            throw new IllegalArgumentException("no session request URL");
        this.configuration = configuration;
    }

    public void addEventsListener(ICall911EventsListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public synchronized boolean startVerifyLocation() {
        if (session != null && session.isAlive())
            return false;
        stopped = false;
        session = new Thread("Call911Session") {
            @Override
            public void run() {
                runSession();
            }
        };
        session.start();
        return true;
    }

    public void stopVerifyLocation(int reason) {
        stopped = true;
        Thread t = session;
        if (t != null)
            t.interrupt();
    }

    public void release() {
        stopVerifyLocation(0);
        listeners.clear();
    }

    private void runSession() {
        Response answer;
        try {
            answer = get(configuration.getSessionRequestURL());
        } catch (IOException e) {
            failed(0);
            return;
        }
        if (answer.status / 100 != 2) {
            failed(answer.status);
            return;
        }
        String redirectUrl = find(answer.body, "redirectUrl");
        String statusUrl = find(answer.body, "statusUrl");
        if (redirectUrl == null || statusUrl == null) {
            failed(answer.status);
            return;
        }
        for (ICall911EventsListener l : listeners)
            l.onRedirectUrl(redirectUrl);
        for (ICall911EventsListener l : listeners)
            l.onWaitingForStatus();
        long deadline = System.currentTimeMillis() + Math.max(1, configuration.getExpirationTimeout()) * 1000L;
        while (!stopped && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
                Response status = get(statusUrl);
                String state = find(status.body, "status");
                if ("verified".equalsIgnoreCase(state)) {
                    for (ICall911EventsListener l : listeners)
                        l.onVerificationSuccessful();
                    return;
                }
                if ("failed".equalsIgnoreCase(state) || status.status / 100 != 2) {
                    failed(status.status);
                    return;
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                failed(0);
                return;
            }
        }
        if (!stopped)
            failed(408);
    }

    private void failed(int code) {
        if (stopped)
            return;
        for (ICall911EventsListener l : listeners)
            l.onVerificationFailed(code);
    }

    /**
     * The value of a key in a JSON ("key": "value") or XML (&lt;key&gt;value&lt;/key&gt;) answer.
     */
    static String find(String body, String key) {
        if (body == null)
            return null;
        Matcher json = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (json.find())
            return json.group(1);
        Matcher xml = Pattern.compile("<" + key + ">([^<]*)</" + key + ">").matcher(body);
        return xml.find() ? xml.group(1).trim() : null;
    }

    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (configuration.getUserAgent() != null)
                connection.setRequestProperty("User-Agent", configuration.getUserAgent());
            if (configuration.getUsername() != null) {
                String credentials = configuration.getUsername() + ":" + (configuration.getPassword() != null ? configuration.getPassword() : "");
                connection.setRequestProperty("Authorization", "Basic "
                        + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                in.close();
            }
            return new Response(status, new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
