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
 * XSI call control and push registration for the signed-in user. Each request runs on its own
 * thread and reports through IResultCallback: code 0 for a 2xx answer, otherwise the HTTP status
 * (or -1 when the server could not be reached).
 */
public class XsiManager {

    private static final String TAG = "XsiManager";

    /**
     * One push token and the events it is registered for.
     */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    private final XsiSettings settings;

    public XsiManager(XsiSettings settings) {
        this.settings = settings;
    }

    public XsiSettings getSettings() {
        return settings;
    }

    private String userBase() {
        String domain = settings.getXsiDomain();
        if (domain != null && !domain.contains("://")) {
            domain = "https://" + domain;
        }
        if (domain != null && domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        String actions = settings.getXsiActionsPath();
        if (actions == null || actions.isEmpty()) {
            actions = "/com.belrito.xsi-actions/";
        }
        if (!actions.startsWith("/")) {
            actions = "/" + actions;
        }
        if (!actions.endsWith("/")) {
            actions += "/";
        }
        return domain + actions + "v2.0/user/" + encode(settings.getUserName());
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
                    int timeout = settings.getRequestTimeout() > 0 ? settings.getRequestTimeout() * 1000 : 30000;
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
