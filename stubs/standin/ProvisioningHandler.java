/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Provisioning server as app/http/UCaaSManager and UcaasApi use it: /discover, then under /bam/ version,
 * branding, token, client config (XML read by Simple XML into ConfigDetailsBean), subscribers, directory,
 * room start. Also the hub of app/http/HubService (/hub/login/token, /hub/server/heartbeat).
 */
class ProvisioningHandler {

    private static final String TAG = "ProvisioningHandler";

    private static final String LOGO_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgCF0FAAFYAQDfZmccAAAAAElFTkSuQmCC";

    private final State state;

    ProvisioningHandler(State state) {
        this.state = state;
    }

    void handle(Req req) throws IOException {
        synchronized (state) {
            String path = req.path;
            if (path.equals("/discover")) {
                discover(req);
            } else if (path.equals("/bam/version")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("version", "1.0");
                req.json(200, answer);
            } else if (path.startsWith("/bam/images/") && path.endsWith(".png")) {
                // Every branded logo is the same small image.
                req.send(200, "image/png", Base64.getDecoder().decode(LOGO_PNG));
            } else if (path.startsWith("/bam/reseller/")) {
                reseller(req, XsiHandler.pathDecode(path.substring("/bam/reseller/".length())));
            } else if (path.equals("/bam/subscriber/authenticate") && req.is("POST")) {
                authenticate(req);
            } else if (path.startsWith("/bam/config/")) {
                config(req, path.substring("/bam/config/".length()));
            } else if (path.equals("/bam/subscribers") && req.is("POST")) {
                subscribers(req);
            } else if (path.startsWith("/bam/directory/")) {
                directory(req);
            } else if (path.equals("/bam/myroom/start") && req.is("POST")) {
                startRoom(req);
            } else if (path.equals("/hub/login/token") && req.is("POST")) {
                hubToken(req);
            } else if (path.equals("/hub/server/heartbeat") && req.is("POST")) {
                String token = State.str(req.json(), "token");
                if (token == null || !state.hubTokens.containsKey(token)) {
                    req.json(401, "{\"error\":\"unknown hub token\"}");
                    return;
                }
                state.heartbeats.add(state.hubTokens.get(token));
                req.json(200, "{\"status\":\"ok\"}");
            }
        }
    }

    /**
     * Any code finds the provisioning server; an unknown one is refused by the branding request
     * (404), which the access-code screen shows as an invalid code. No code gives body code 400.
     */
    private void discover(Req req) throws IOException {
        String code = req.query.get("spcode");
        JsonObject answer = new JsonObject();
        if (code == null || code.isEmpty()) {
            answer.addProperty("code", 400);
            answer.addProperty("message", "Access code missing");
        } else {
            answer.addProperty("code", 0);
            answer.addProperty("bamRedirectURL", req.origin() + "/bam/");
            answer.addProperty("message", "OK");
        }
        req.json(200, answer);
    }

    private void reseller(Req req, String code) throws IOException {
        JsonObject access = state.accessCode(code);
        if (access == null && state.account(code) != null) {
            access = State.array(state.seed, "accessCodes").get(0).getAsJsonObject();
        }
        if (access == null) {
            req.json(404, "{\"message\":\"Unknown access code or user\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("brandingVersion", State.str(access, "brandingVersion"));
        answer.addProperty("xsiEndpointUrl", req.origin());
        answer.addProperty("xsiActionsPath", state.actionsRoot);
        answer.addProperty("wdmUrl", State.str(access, "wdmUrl"));
        JsonObject branding = new JsonObject();
        JsonArray colors = new JsonArray();
        JsonObject color = new JsonObject();
        color.addProperty("name", "PrimaryButton");
        color.addProperty("hex", State.str(access, "primaryButtonColor"));
        colors.add(color);
        branding.add("colors", colors);
        JsonArray texts = new JsonArray();
        JsonObject text = new JsonObject();
        text.addProperty("name", "welcome");
        text.addProperty("language", "en");
        text.addProperty("string", State.str(access, "welcomeText"));
        texts.add(text);
        branding.add("text", texts);
        JsonObject images = new JsonObject();
        images.addProperty("src", req.origin() + "/bam/images/");
        branding.add("images", images);
        answer.add("branding", branding);
        req.json(200, answer);
    }

    /** Takes the telephony server's login token (bwauthtoken). */
    private void authenticate(Req req) throws IOException {
        JsonObject body = req.json();
        String userId = State.str(body, "bwuserid");
        String loginToken = State.str(body, "bwauthtoken");
        JsonObject answer = new JsonObject();
        String owner = loginToken == null ? null : state.loginTokens.get(loginToken);
        if (owner == null || userId == null || !owner.equalsIgnoreCase(userId)) {
            answer.addProperty("error", "invalid_token");
            answer.addProperty("error_description", "The login token is not valid for this user");
        } else {
            String token = state.newToken("ut");
            state.ucaasTokens.put(token, owner);
            answer.addProperty("ucaas_auth_token", token);
            answer.addProperty("ucaas_userid", State.ucaasId(owner));
            answer.addProperty("ucaas_refresh_token", state.newToken("ur"));
        }
        req.json(200, answer);
    }

    /** Null after answering 401. */
    private State.Account bearer(Req req) throws IOException {
        String owner = req.bearer == null ? null : state.ucaasTokens.get(req.bearer);
        State.Account a = state.account(owner);
        if (a == null) {
            req.json(401, "{\"message\":\"invalid or missing token\"}");
        }
        return a;
    }

    private void config(Req req, String deviceType) throws IOException {
        State.Account a = bearer(req);
        if (a == null) {
            return;
        }
        String o = req.origin();
        State.Person p = a.person;
        // The app versions the update check compares with (seed "versionControl").
        JsonObject versions = state.seed.has("versionControl") ? state.seed.getAsJsonObject("versionControl") : new JsonObject();
        String x = "<config>"
                + el("username", p.impId()) + el("password", p.password) + el("umsServerUrl", o + "/ums")
                + el("messageGatewayEnabled", "true") + el("xsiRoot", o) + el("xsiActionPath", state.actionsRoot)
                + el("webCallSettingsUrl", o + "/web/callsettings") + el("deviceType", deviceType)
                + el("personalSourceEnabled", Boolean.toString(!a.personal.isEmpty()))
                + el("callBackEnabled", "true") + el("callThroughEnabled", "true")
                + el("nativeCallingEnabled", seedValue("config", "nativeCallingEnabled", "true"))
                + el("phoneNumberEnabled", seedValue("config", "phoneNumberEnabled", "true"))
                + el("mobileCallRoutingEnabled", seedValue("config", "mobileCallRoutingEnabled", "false"))
                + el("callVoipEnabled", seedValue("config", "callVoipEnabled", "true")) + el("defaultUseVoipEnabled", "true")
                + el("callServicesSyncEnabled", seedValue("config", "callServicesSyncEnabled", "true"))
                + el("outgoingCallOptionEnabled", seedValue("config", "outgoingCallOptionEnabled", "true"))
                + el("dualPersonaEnabled", seedValue("config", "dualPersonaEnabled", null))
                + el("singleAlertEnabled", "false") + el("roomsEnabled", "true") + el("myRoomEnabled", "true")
                + el("myRoomShowEnabled", "true") + el("guestClientUrl", o + "/web/guest")
                + el("conferenceEnabled", "true") + el("conferenceType", seedValue("config", "conferenceType", null)) + "<sip>" + el("domain", "standin.local") + el("proxy", java.net.URI.create(o).getHost()) + "</sip>"
                + "<emergency>" + el("gateway", o + "/e911/session") + el("timeout", "120") + seedElements("emergency") + "</emergency>"
                + "<deploymentModel><components>" + el("component", "DIAL_PAD") + el("component", "MESSAGING")
                + el("component", "RECENT_CALLS") + el("component", "CONTACTS") + el("component", "LANDING_PAGE") + "</components>"
                + el("targetType", "LANDING_PAGE") + "<landingPageLink>" + el("name", "Home") + el("url", o + "/web/landing?OptionalBWToken")
                + el("target", "main") + "</landingPageLink></deploymentModel>"
                + "<linkBean>" + link("Call settings", o + "/web/callsettings", "csw", false) + link("Help", o + "/web/links/help", "main", false)
                + link("News", o + "/web/links/news", "browser", true) + "</linkBean>"
                + "<hubConfigDetail>" + el("enabled", "true") + el("loginUrl", o + "/hub/login/") + el("serverUrl", o + "/hub/server/")
                + el("settingsUrl", o + "/hub/settings") + el("contentUrl", o + "/hub/content") + el("metricsEnabled", "false")
                + el("serviceProviderId", "standin-sp") + el("companyId", p.groupId) + "</hubConfigDetail>"
                + "<services>" + service("CallForwardingAlways") + service("CallForwardingBusy") + service("CallForwardingNoAnswer")
                + service("CallForwardingNotReachable") + service("DoNotDisturb") + service("CallingLineIDDeliveryBlocking")
                + service("RemoteOffice") + "</services>"
                // Voicemail in the app (badge, list) for a user with the voice messaging service.
                + "<uCaaSVMConfigDetail>" + el("vmEnabled", Boolean.toString(a.services.containsKey("VoiceMessaging")))
                + el("visualVMEnabled", Boolean.toString(a.services.containsKey("VoiceMessaging"))) + "</uCaaSVMConfigDetail>"
                + "<parameters><parameter>" + el("key", "theme") + el("value", "light") + el("type", "string")
                + "</parameter></parameters>"
                + "<versionControl>" + el("automaticUpdate", version(versions, "automaticUpdate", "false"))
                + el("downloadLink", o + "/web/links/download")
                + el("mandatoryAppVersion", version(versions, "mandatoryAppVersion", "0.0.0"))
                + el("recommendedAppVersion", version(versions, "recommendedAppVersion", "0.0.0")) + "</versionControl>"
                + "</config>";
        req.xml(200, x);
    }

    private static String version(JsonObject versions, String key, String fallback) {
        String value = State.str(versions, key);
        return value == null ? fallback : value;
    }

    private static String link(String name, String url, String target, boolean keepLoaded) {
        return "<link>" + el("name", name) + el("url", url) + el("target", target) + el("usePageTitle", "true")
                + el("keepLoaded", Boolean.toString(keepLoaded)) + "</link>";
    }

    private static String service(String name) {
        return "<service>" + el("name", name) + el("visible", "true") + "</service>";
    }

    /** By IMP, user id or e-mail; unknown ids answer message "Not Found". */
    private void subscribers(Req req) throws IOException {
        if (bearer(req) == null) {
            return;
        }
        JsonObject body = req.json();
        JsonArray answer = new JsonArray();
        for (JsonElement id : State.array(body, "ids")) {
            String key = id.getAsString();
            State.Person p = state.findPerson(key);
            JsonObject item = new JsonObject();
            if (p == null) {
                // Only the id asked for by IMP or e-mail comes back, so the app does not take the
                // entry for a user.
                if (!"USERID".equals(State.str(body, "searchType"))) {
                    item.addProperty("impid", key);
                }
                item.addProperty("message", "Not Found");
            } else {
                item.addProperty("impid", p.impId());
                item.addProperty("bwuserid", p.userId);
                item.addProperty("firstname", p.firstName);
                item.addProperty("lastname", p.lastName);
                item.addProperty("emailAddress", p.email);
                item.addProperty("extension", p.extension);
                item.addProperty("primaryphonenumber", p.number);
                item.addProperty("activationtype", "UCAAS");
                item.addProperty("status", "Active");
                item.addProperty("message", "OK");
                if (p.email != null) {
                    // The person's chat identity: the id the chat service knows them by.
                    JsonObject ci = new JsonObject();
                    ci.addProperty("id", java.util.UUID.nameUUIDFromBytes(p.email.toLowerCase(java.util.Locale.ROOT)
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
                    ci.addProperty("email", p.email);
                    item.add("ciDetails", ci);
                }
                State.Account a = state.account(p.userId);
                if (a != null && !a.bridges.isEmpty()) {
                    State.Bridge b = a.bridges.get(0);
                    JsonObject room = new JsonObject();
                    room.addProperty("name", p.fullName() + "'s room");
                    room.addProperty("conferenceId", b.extension + "00");
                    room.addProperty("joinUrl", req.origin() + "/web/room/" + b.extension + "00");
                    room.addProperty("ownerJID", p.impId());
                    room.addProperty("mucroomJID", "myroom-" + b.extension + "@conference.standin.local");
                    JsonArray numbers = new JsonArray();
                    JsonObject number = new JsonObject();
                    number.addProperty("locale", "CH");
                    number.addProperty("description", b.name);
                    number.addProperty("number", b.number);
                    numbers.add(number);
                    room.add("pstnAccessNumbers", numbers);
                    item.add("myroom", room);
                }
            }
            answer.add(item);
        }
        req.json(200, answer);
    }

    private void directory(Req req) throws IOException {
        if (bearer(req) == null) {
            return;
        }
        List<State.Person> all = new ArrayList<State.Person>(state.directory);
        // Here start counts from 0 (app/http/SearchResponseTask asks for start + rows read next).
        Map<String, String> query = new java.util.LinkedHashMap<String, String>(req.query);
        if (query.containsKey("start")) {
            query.put("start", Integer.toString(XsiHandler.parseInt(query.get("start"), 0) + 1));
        }
        req.xml(200, XsiHandler.searchDocument(all, query, "Enterprise", "enterpriseDirectory"));
    }

    private void startRoom(Req req) throws IOException {
        if (bearer(req) == null) {
            return;
        }
        String conferenceId = State.str(req.json(), "conferenceId");
        if (conferenceId == null) {
            req.json(400, "{\"message\":\"conferenceId missing\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("lmsUrl", req.origin() + "/web/room/" + Req.encode(conferenceId));
        req.json(200, answer);
    }

    /** The telephony server's login token gives a hub token for a day. */
    private void hubToken(Req req) throws IOException {
        JsonObject body = req.json();
        String owner = state.loginTokens.get(State.nz(State.str(body, "loginToken")));
        if (owner == null) {
            req.json(401, "{\"error\":\"invalid login token\"}");
            return;
        }
        String token = state.newToken("hub");
        state.hubTokens.put(token, owner);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("maxAge", 86400);
        // The hub's pages know the session by its cookie, which the app hands to its web views.
        req.exchange.getResponseHeaders().add("Set-Cookie", "hubsession=" + token + "; Path=/hub; Max-Age=86400");
        req.json(200, answer);
    }

    private String seedValue(String key, String name, String fallback) {
        JsonObject values = state.seed.has(key) ? state.seed.getAsJsonObject(key) : null;
        return values != null && values.has(name) ? values.get(name).getAsString() : fallback;
    }

    private String seedElements(String key) {
        StringBuilder sb = new StringBuilder();
        if (state.seed.has(key)) {
            for (java.util.Map.Entry<String, JsonElement> e : state.seed.getAsJsonObject(key).entrySet()) {
                sb.append(el(e.getKey(), e.getValue().getAsString()));
            }
        }
        return sb.toString();
    }

    private static String el(String name, String value) {
        return XsiHandler.el(name, value);
    }
}
