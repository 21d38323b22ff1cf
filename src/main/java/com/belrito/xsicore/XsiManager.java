package com.belrito.xsicore;

import android.util.Base64;

import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XSI call control, push registration and the event channel for the signed-in user. Each request
 * runs on its own thread and reports through IResultCallback: code 0 for a 2xx answer, otherwise the HTTP status
 * (or -1 when the server could not be reached).
 */
public class XsiManager {

    private static final String TAG = "XsiManager";

    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    private final XsiSettings settings;

    public XsiManager(XsiSettings settings) {
        this.settings = settings;
    }

    private String userBase() {
        return root(settings.getXsiActionsPath(), "/com.belrito.xsi-actions/") + "v2.0/user/" + encode(settings.getUserName());
    }

    private String root(String path, String defaultPath) {
        String domain = settings.getXsiDomain();
        if (domain != null && !domain.contains("://")) {
            domain = "https://" + domain;
        }
        if (domain != null && domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        String actions = path;
        if (actions == null || actions.isEmpty()) {
            actions = defaultPath;
        }
        if (!actions.startsWith("/")) {
            actions = "/" + actions;
        }
        if (!actions.endsWith("/")) {
            actions += "/";
        }
        return domain + actions;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void getCalls(IResultCallback callback) {
        send("GET", userBase() + "/calls", null, callback);
    }

    /**
     * Transfers the call callId to the other party of targetCallId.
     */
    public void consultTransfer(String callId, String targetCallId, IResultCallback callback) {
        send("PUT", userBase() + "/calls/" + encode(callId) + "/ConsultTransfer?targetCallId=" + encode(targetCallId), null, callback);
    }

    /**
     * Takes a held call back ("all" for every held call); address, when given, picks the device.
     */
    public void callRetrieve(String callId, String address, IResultCallback callback) {
        String url = userBase() + "/calls/" + encode(callId) + "/Talk";
        if (address != null) {
            url += "?address=" + encode(address);
        }
        send("PUT", url, null, callback);
    }

    public void deletePushNotificationRegistration(String registrationId, String deviceToken, IResultCallback callback) {
        String url = userBase() + "/profile/device/PushNotificationRegistrations?registrationId=" + encode(registrationId);
        if (deviceToken != null) {
            url += "&deviceToken=" + encode(deviceToken);
        }
        send("DELETE", url, null, callback);
    }

    public void newPushNotificationRegistration(String applicationId, String applicationVersion, String registrationId, String deviceOsType,
            String deviceVersion, PushNotificationToken[] tokens, IResultCallback callback) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PushNotificationRegistration>");
        body.append("<registrationId>").append(escape(registrationId)).append("</registrationId>");
        body.append("<applicationId>").append(escape(applicationId)).append("</applicationId>");
        body.append("<applicationVersion>").append(escape(applicationVersion)).append("</applicationVersion>");
        body.append("<deviceOsType>").append(escape(deviceOsType)).append("</deviceOsType>");
        body.append("<deviceVersion>").append(escape(deviceVersion)).append("</deviceVersion>");
        body.append("<deviceTokenList>");
        if (tokens != null) {
            for (PushNotificationToken token : tokens) {
                body.append("<deviceToken><token>").append(escape(token.m_name)).append("</token><notificationEventList>");
                if (token.m_notificationEvents != null) {
                    for (String event : token.m_notificationEvents) {
                        body.append("<notificationEvent>").append(escape(event)).append("</notificationEvent>");
                    }
                }
                body.append("</notificationEventList></deviceToken>");
            }
        }
        body.append("</deviceTokenList></PushNotificationRegistration>");
        send("POST", userBase() + "/profile/device/PushNotificationRegistrations", body.toString(), callback);
    }

    /**
     * Gets the documents of an event channel: each Event document, parsed (channel heartbeats are
     * not passed on), and the news that the channel is subscribed, from when on no event is
     * missed.
     */
    public interface IEventListener {
        void onEvent(Variant event);

        void onChannelSubscribed();
    }

    private Thread eventChannel;

    private volatile HttpURLConnection eventConnection;

    /**
     * Opens an event channel on the events path (POST v2.0/channel with a new channel set id),
     * subscribes the user to the event package on that channel set once the server has answered
     * with the Channel document, and hands every Event document that the server streams to the
     * listener. A channel that drops, or stays silent past the request timeout, is opened again
     * until closeEventChannel. Only one channel is open at a time.
     */
    public synchronized void openEventChannel(final String eventPackage, final IEventListener listener) {
        if (eventChannel != null) {
            return;
        }
        final String channelSetId = "channelset-" + java.util.UUID.randomUUID();
        eventChannel = new Thread("XsiManager-events") {
            @Override
            public void run() {
                String events = root(settings.getXsiEventsPath(), "/com.belrito.xsi-events/") + "v2.0/";
                while (!isInterrupted()) {
                    try {
                        readChannel(events, channelSetId, eventPackage, listener);
                    } catch (Exception e) {
                        Logger.e(TAG, "event channel dropped", e);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        eventChannel.start();
    }

    public synchronized void closeEventChannel() {
        if (eventChannel != null) {
            eventChannel.interrupt();
            eventChannel = null;
        }
        HttpURLConnection connection = eventConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void readChannel(String events, String channelSetId, String eventPackage, final IEventListener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(events + "channel").openConnection();
        eventConnection = connection;
        try {
            connection.setRequestMethod("POST");
            int timeout = settings.getRequestTimeout() > 0 ? settings.getRequestTimeout() : 30000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            String pair = settings.getUserName() + ":" + settings.getPassword();
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Channel><channelSetId>" + escape(channelSetId)
                    + "</channelSetId><priority>1</priority><weight>100</weight><expires>3600</expires></Channel>").getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != 200) {
                Logger.e(TAG, "event channel refused: " + connection.getResponseCode());
                return;
            }
            java.io.Reader in = new java.io.InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[4096];
            int n;
            // The server's heartbeats wake this loop, so a closed channel ends within one.
            while ((n = in.read(chunk)) > 0 && !Thread.currentThread().isInterrupted()) {
                buffer.append(chunk, 0, n);
                String document;
                while ((document = nextDocument(buffer)) != null) {
                    Variant parsed = Variant.fromXml(document);
                    if (parsed == null || parsed.getList().isEmpty()) {
                        continue;
                    }
                    String root = parsed.getList().get(0).getName();
                    if ("Channel".equals(root)) {
                        String body2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Subscription><event>" + escape(eventPackage)
                                + "</event><expires>3600</expires><channelSetId>" + escape(channelSetId) + "</channelSetId><applicationId>"
                                + escape(settings.getUserAgent()) + "</applicationId></Subscription>";
                        send("POST", events + "user/" + encode(settings.getUserName()) + "/subscription", body2, new IResultCallback() {
                            @Override
                            public void onRequestFinished(int code, Variant response, int httpStatusCode, Map<String, String> headers) {
                                if (code == 0) {
                                    listener.onChannelSubscribed();
                                }
                            }
                        });
                    } else if ("Event".equals(root)) {
                        listener.onEvent(parsed);
                    }
                }
            }
        } finally {
            eventConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Takes the first whole XML document (declaration, then one root element) off the buffer;
     * null while none is complete.
     */
    private static String nextDocument(StringBuilder buffer) {
        int start = 0;
        while (true) {
            start = buffer.indexOf("<", start);
            if (start < 0 || start + 1 >= buffer.length()) {
                return null;
            }
            if (buffer.charAt(start + 1) != '?') {
                break;
            }
            int declarationEnd = buffer.indexOf("?>", start);
            if (declarationEnd < 0) {
                return null;
            }
            start = declarationEnd + 2;
        }
        int tagEnd = buffer.indexOf(">", start);
        if (tagEnd < 0) {
            return null;
        }
        int end;
        if (buffer.charAt(tagEnd - 1) == '/') {
            end = tagEnd + 1;
        } else {
            int nameEnd = start + 1;
            while (nameEnd < tagEnd && !Character.isWhitespace(buffer.charAt(nameEnd))) {
                nameEnd++;
            }
            String close = "</" + buffer.substring(start + 1, nameEnd) + ">";
            int closeAt = buffer.indexOf(close, tagEnd);
            if (closeAt < 0) {
                return null;
            }
            end = closeAt + close.length();
        }
        String document = buffer.substring(start, end);
        buffer.delete(0, end);
        return document;
    }

    private void send(final String method, final String url, final String body, final IResultCallback callback) {
        new Thread("XsiManager-" + method) {
            @Override
            public void run() {
                int status = -1;
                Variant response = null;
                Map<String, String> headers = new HashMap<String, String>();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    int timeout = settings.getRequestTimeout() > 0 ? settings.getRequestTimeout() : 30000;
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    if (settings.getUserAgent() != null) {
                        connection.setRequestProperty("User-Agent", settings.getUserAgent());
                    }
                    String pair = settings.getUserName() + ":" + settings.getPassword();
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    if (body != null || "POST".equals(method) || "PUT".equals(method)) {
                        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                        connection.setFixedLengthStreamingMode(bytes.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(bytes);
                        out.close();
                    }
                    status = connection.getResponseCode();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if (header.getKey() != null && !header.getValue().isEmpty()) {
                            headers.put(header.getKey(), header.getValue().get(0));
                        }
                    }
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                        response = Variant.fromXml(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    Logger.e(TAG, method + " " + url + " failed", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (callback != null) {
                    int code = status >= 200 && status < 300 ? 0 : (status == -1 ? -1 : status);
                    callback.onRequestFinished(code, response, status, headers);
                }
            }
        }.start();
    }
}
