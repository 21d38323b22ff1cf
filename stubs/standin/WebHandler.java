/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Plain HTML pages and services: /web/callsettings (sign-on of app/actions/CallSettingsManager, its forms
 * change the settings the telephony REST server serves), /web/landing (BWToken, 401 without), links, rooms,
 * hub pages; /sso/login and /bam/activationportal redirect to the app's callback with bwjwt, ucaas tokens
 * and, for a chat-service account, its login; /e911 for call911/Call911; /dms device configuration.
 */
class WebHandler {

    private static final String TAG = "WebHandler";
    private static final String[][] SETTINGS = {
            {"CallForwardingAlways", "Forward all calls", "forwardToPhoneNumber"},
            {"CallForwardingBusy", "Forward when busy", "forwardToPhoneNumber"},
            {"CallForwardingNoAnswer", "Forward when not answered", "forwardToPhoneNumber"},
            {"CallForwardingNotReachable", "Forward when not reachable", "forwardToPhoneNumber"},
            {"DoNotDisturb", "Do not disturb", null},
            {"CallingLineIDDeliveryBlocking", "Hide my number", null},
            {"RemoteOffice", "Remote office", "remoteOfficeNumber"}};

    private final State state;

    WebHandler(State state) {
        this.state = state;
    }

    void handle(Req req) throws IOException {
        String path = req.path;
        synchronized (state) {
            if (path.equals("/") || path.isEmpty()) {
                index(req);
            } else if (path.equals("/web/callsettings/update") && req.is("POST")) {
                updateSettings(req);
            } else if (path.startsWith("/web/")) {
                webPage(req, path.substring("/web/".length()));
            } else if (path.equals("/hub/content") || path.equals("/hub/settings")) {
                String owner = req.query.get("token") == null ? null : state.hubTokens.get(req.query.get("token"));
                if (path.equals("/hub/content") && owner == null) {
                    req.html(401, "Hub", "<p>Sign-in needed.</p>");
                    return;
                }
                req.html(200, path.endsWith("content") ? "Hub" : "Hub settings", "<p>User: " + Req.esc(owner)
                        + "</p><p>Participants: " + Req.esc(req.query.get("participants")) + "</p>");
            } else if (path.equals("/sso/login") || path.equals("/bam/activationportal")) {
                signIn(req);
            } else if (path.startsWith("/e911/")) {
                emergency(req, path.substring("/e911/".length()));
            } else if (path.startsWith("/dms/")) {
                deviceConfig(req, path.substring("/dms/".length()));
            }
        }
    }

    private void index(Req req) throws IOException {
        StringBuilder sb = new StringBuilder("<p>Server address: <code>").append(Req.esc(req.origin())).append("</code></p><ul>");
        for (com.google.gson.JsonElement e : State.array(state.seed, "accessCodes")) {
            sb.append("<li>Access code: <code>").append(Req.esc(State.str(e.getAsJsonObject(), "code"))).append("</code></li>");
        }
        for (State.Account a : state.accounts.values()) {
            sb.append("<li>User <code>").append(Req.esc(a.person.userId)).append("</code>, password <code>")
                    .append(Req.esc(a.person.password)).append("</code></li>");
        }
        req.html(200, "Stand-in servers", sb.append("</ul>").toString());
    }

    // ----- web pages -----

    private void webPage(Req req, String page) throws IOException {
        State.Account a = null;
        if (req.is("POST")) {
            a = signOn(req);
            if (a != null && state.webSignOnRefusals > 0) {
                state.webSignOnRefusals--;
                a = null;
            }
            if (a == null) {
                req.html(401, "Sign-on failed", "<p>The sign-on token is not valid.</p>");
                return;
            }
        }
        if (page.equals("callsettings")) {
            if (a == null) {
                a = state.account(state.webSessions.get(State.nz(req.query.get("sid"))));
            }
            if (a == null) {
                req.html(401, "Call settings", "<p>Sign-on needed.</p>");
                return;
            }
            String sid = state.newToken("ws");
            state.webSessions.put(sid, a.person.userId);
            settingsPage(req, a, sid, null);
        } else if (page.equals("landing")) {
            if (a == null && req.query.get("BWToken") != null) {
                a = state.account(state.loginTokens.get(req.query.get("BWToken")));
            }
            // The page greets its user: without a valid login token (BWToken) it answers 401, and
            // the app retries once with its token.
            if (a == null) {
                req.html(401, "Welcome", "<p>Sign-on needed.</p>");
                return;
            }
            req.html(200, "Welcome", "<p>" + (a == null ? "" : "Hello " + Req.esc(a.person.fullName()) + ". ")
                    + "This is the landing page.</p><ul><li><a href=\"/web/links/help\">Help</a></li>"
                    + "<li><a href=\"/web/links/news\">News</a></li></ul>");
        } else if (page.startsWith("links/")) {
            String name = page.substring("links/".length());
            req.html(200, name.isEmpty() ? "Link" : Character.toUpperCase(name.charAt(0)) + name.substring(1),
                    "<p>Page " + Req.esc(name) + ".</p>");
        } else if (page.startsWith("room/")) {
            req.html(200, "Meeting room " + XsiHandler.pathDecode(page.substring("room/".length())), "<p>The meeting is ready.</p>");
        } else if (page.equals("guest")) {
            req.html(200, "Guest access", "<p>Enter the meeting room as a guest.</p>");
        }
    }

    /** The login token names the user. */
    private State.Account signOn(Req req) {
        JsonObject body = req.json();
        String authorization = State.nz(State.str(body, "authorization")).trim();
        String token = authorization.contains(" ") ? authorization.substring(authorization.lastIndexOf(' ') + 1) : authorization;
        String owner = state.loginTokens.get(token);
        String userId = State.str(body, "userId");
        if (owner == null || userId != null && !userId.equalsIgnoreCase(owner)) {
            return null;
        }
        return state.account(owner);
    }

    private void settingsPage(Req req, State.Account a, String sid, String message) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append("<p><b>").append(Req.esc(message)).append("</b></p>");
        }
        sb.append("<p>").append(Req.esc(a.person.fullName())).append(" (").append(Req.esc(a.person.number)).append(")</p>");
        for (String[] setting : SETTINGS) {
            Map<String, String> values = a.services.get(setting[0]);
            if (values == null) {
                continue;
            }
            boolean active = "true".equalsIgnoreCase(values.get("active"));
            sb.append("<form method=\"post\" action=\"/web/callsettings/update\"><fieldset><legend>").append(Req.esc(setting[1]))
                    .append("</legend><input type=\"hidden\" name=\"sid\" value=\"").append(sid)
                    .append("\"><input type=\"hidden\" name=\"service\" value=\"").append(setting[0])
                    .append("\"><label><input type=\"checkbox\" name=\"active\" value=\"true\"").append(active ? " checked" : "")
                    .append("> On</label> ");
            if (setting[2] != null) {
                sb.append("<input type=\"tel\" name=\"number\" value=\"").append(Req.esc(values.get(setting[2])))
                        .append("\" placeholder=\"Number\"> ");
            }
            sb.append("<button type=\"submit\">Save</button></fieldset></form>");
        }
        req.html(200, "Call settings", sb.toString());
    }

    private void updateSettings(Req req) throws IOException {
        Map<String, String> form = req.form();
        State.Account a = state.account(state.webSessions.get(State.nz(form.get("sid"))));
        if (a == null) {
            req.html(401, "Call settings", "<p>The session has ended. Open call settings again.</p>");
            return;
        }
        String service = form.get("service");
        for (String[] setting : SETTINGS) {
            if (setting[0].equals(service) && a.services.containsKey(service)) {
                Map<String, String> values = a.services.get(service);
                values.put("active", Boolean.toString("true".equals(form.get("active"))));
                if (setting[2] != null && form.containsKey("number")) {
                    values.put(setting[2], form.get("number").trim());
                }
                settingsPage(req, a, form.get("sid"), setting[1] + " saved.");
                return;
            }
        }
        req.html(400, "Call settings", "<p>Unknown setting.</p>");
    }

    // ----- sign-in page -----

    private void signIn(Req req) throws IOException {
        Map<String, String> fields = req.is("POST") ? req.form() : req.query;
        String callback = fields.get("url") != null ? fields.get("url") : fields.get("callback");
        if (callback == null || callback.isEmpty()) {
            req.html(400, "Sign in", "<p>No callback URL given.</p>");
            return;
        }
        String error = null;
        if (req.is("POST")) {
            State.Account a = state.account(fields.get("username"));
            if (a != null && a.person.password.equals(fields.get("password"))) {
                String jwt = XsiHandler.jwt(state, a.person.userId);
                String ucaas = state.newToken("ut");
                state.ucaasTokens.put(ucaas, a.person.userId);
                String params = "bwjwt=" + jwt + "&ucaasauthtoken=" + ucaas + "&ucaasrefreshtoken=" + state.newToken("ur")
                        + "&ucaasuserid=" + State.ucaasId(a.person.userId);
                if (a.person.chatAccount) {
                    // The chat service's login: the app's client at the service and a refresh token for the user.
                    params += "&clientid=standin-chat-client&clientsecret=" + state.newToken("cs") + "&cirefreshtoken="
                            + state.newToken("cr") + "&ciurl=" + req.origin() + "/ci";
                }
                req.redirect(callback + (callback.contains("?") ? "&" : "?") + params);
                return;
            }
            error = "Wrong user name or password.";
        }
        req.html(error == null ? 200 : 401, "Sign in", (error == null ? "" : "<p><b>" + error + "</b></p>")
                + "<form method=\"post\" action=\"" + Req.esc(req.path) + "\"><input type=\"hidden\" name=\"url\" value=\""
                + Req.esc(callback) + "\"><p><input name=\"username\" placeholder=\"User\" value=\""
                + Req.esc(fields.get("username")) + "\"></p><p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    // ----- 911 location -----

    private void emergency(Req req, String what) throws IOException {
        if (what.equals("session")) {
            State.Account a = state.authenticate(req.user, req.password);
            if (a == null) {
                req.unauthorized("e911");
                return;
            }
            String id = state.newToken("es");
            state.emergencySessions.put(id, new String[]{a.person.userId, "pending"});
            JsonObject answer = new JsonObject();
            answer.addProperty("redirectUrl", req.origin() + "/e911/address?session=" + id);
            answer.addProperty("statusUrl", req.origin() + "/e911/status/" + id);
            req.json(200, answer);
        } else if (what.startsWith("status/")) {
            String[] session = state.emergencySessions.get(what.substring("status/".length()));
            if (session == null) {
                req.json(404, "{\"status\":\"failed\"}");
                return;
            }
            req.json(200, "{\"status\":\"" + session[1] + "\"}");
        } else if (what.equals("address")) {
            Map<String, String> fields = req.is("POST") ? req.form() : req.query;
            String id = State.nz(fields.get("session"));
            String[] session = state.emergencySessions.get(id);
            if (session == null) {
                req.html(404, "Emergency location", "<p>Unknown or ended session.</p>");
                return;
            }
            State.Account a = state.account(session[0]);
            if (req.is("POST")) {
                if ("reject".equals(fields.get("action"))) {
                    session[1] = "failed";
                    req.html(200, "Emergency location", "<p>Not confirmed.</p>");
                    return;
                }
                for (String key : a.emergencyAddress.keySet().toArray(new String[0])) {
                    if (fields.containsKey(key)) {
                        a.emergencyAddress.put(key, fields.get(key).trim());
                    }
                }
                session[1] = "verified";
                req.html(200, "Emergency location", "<p>Location confirmed: " + Req.esc(String.join(", ", a.emergencyAddress.values()))
                        + "</p>");
                return;
            }
            StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"/e911/address\"><input type=\"hidden\" name=\"session\" value=\"")
                    .append(Req.esc(id)).append("\">");
            for (Map.Entry<String, String> e : a.emergencyAddress.entrySet()) {
                sb.append("<p><label>").append(e.getKey()).append(" <input name=\"").append(e.getKey()).append("\" value=\"")
                        .append(Req.esc(e.getValue())).append("\"></label></p>");
            }
            req.html(200, "Emergency location", sb.append("<p><button name=\"action\" value=\"confirm\">Confirm</button> ")
                    .append("<button name=\"action\" value=\"reject\">Cancel</button></p></form>").toString());
        }
    }

    // ----- device configuration -----

    /** The user's password (any device user name) or an issued token. */
    private void deviceConfig(Req req, String rest) throws IOException {
        int slash = rest.indexOf('/');
        State.Account a = state.account(XsiHandler.pathDecode(slash < 0 ? rest : rest.substring(0, slash)));
        boolean allowed = a != null && (a.person.password.equals(req.password)
                || req.bearer != null && (state.bearerTokens.containsKey(req.bearer) || state.loginTokens.containsKey(req.bearer)));
        if (!allowed) {
            req.unauthorized("dms");
            return;
        }
        State.Person p = a.person;
        String o = req.origin();
        req.xml(200, "<config><user>" + XsiHandler.el("userId", p.userId) + XsiHandler.el("displayName", p.fullName())
                + XsiHandler.el("phoneNumber", p.number) + "</user><sip>" + XsiHandler.el("domain", "standin.local")
                + XsiHandler.el("username", p.userId) + XsiHandler.el("password", p.password) + XsiHandler.el("proxy", URI.create(o).getHost())
                + "</sip><xsi>" + XsiHandler.el("root", o) + XsiHandler.el("actionsPath", state.actionsRoot)
                + "</xsi><emergency>" + XsiHandler.el("gateway", o + "/e911/session") + XsiHandler.el("timeout", "120")
                + "</emergency></config>");
    }
}
