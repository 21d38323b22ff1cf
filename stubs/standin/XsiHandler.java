/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Telephony REST server as app/xsi/XsiService, XsiUrlBuilder and xsicore/XsiManager call it: Basic auth
 * (401 wrong password, 403 another user's path), XML as ResponseParser reads it, ErrorInfo on failures.
 * Every successful PUT, POST and DELETE answers a small document: the client takes an empty body as an
 * error. Also /authService, /j_logout and the streamed event channel with its call-event subscription.
 */
class XsiHandler {

    private static final String TAG = "XsiHandler";
    private static final String OK = "<Result><status>OK</status></Result>";

    private final State state;

    XsiHandler(State state) {
        this.state = state;
    }

    void handle(Req req) throws IOException {
        String path = req.path;
        if (path.equals("/authService/token")) {
            token(req);
            return;
        }
        if (path.startsWith("/authService/providers/")) {
            // User name and password first, then the browser sign-in page.
            JsonArray providers = new JsonArray();
            JsonObject credentials = new JsonObject();
            credentials.addProperty("name", "esso");
            credentials.addProperty("url", req.origin() + "/authService/token");
            providers.add(credentials);
            JsonObject provider = new JsonObject();
            provider.addProperty("name", "saml");
            provider.addProperty("url", req.origin() + "/sso/login");
            providers.add(provider);
            JsonObject answer = new JsonObject();
            answer.add("providers", providers);
            req.json(200, answer);
            return;
        }
        if (path.equals("/j_logout")) {
            req.xml(200, OK);
            return;
        }
        int v = path.indexOf("/v2.0");
        if (v < 0) {
            error(req, 404, 4008, "Unknown resource " + path);
            return;
        }
        String root = path.substring(0, v);
        String rest = path.substring(v + "/v2.0".length());
        if (rest.equals("/channel") && req.is("POST")) {
            channel(req);
            return;
        }
        if (rest.equals("/versions") || rest.equals("/versions/")) {
            req.xml(200, "<Versions>" + el("release", State.str(state.seed, "serverRelease")) + el("version", "v2.0")
                    + el("version", "v2.1") + el("bearerEnabled", "true") + el("ssoEnabled", "true") + "</Versions>");
            return;
        }
        if (!rest.startsWith("/user/")) {
            error(req, 404, 4008, "Unknown resource " + path);
            return;
        }
        String afterUser = rest.substring("/user/".length());
        int slash = afterUser.indexOf('/');
        String userId = pathDecode(slash < 0 ? afterUser : afterUser.substring(0, slash));
        String remainder = slash < 0 ? "" : afterUser.substring(slash);
        State.Account account;
        synchronized (state) {
            account = state.authenticate(req.user, req.password);
            if (account == null) {
                req.unauthorized("XSI");
                return;
            }
            if (!account.person.userId.equalsIgnoreCase(userId)) {
                error(req, 403, 4003, "Access to another user's data is not allowed");
                return;
            }
            String base = root + "/v2.0/user/" + Req.encode(account.person.userId);
            route(req, account, base, remainder);
        }
    }

    /** Answers {"token":{"bearer":"..."}}. */
    private void token(Req req) throws IOException {
        synchronized (state) {
            // The password, or the token of a browser sign-in, gives a long-lived token.
            State.Account account = state.authenticate(req.user, req.password);
            if (account == null) {
                req.unauthorized("authService");
                return;
            }
            String jwt = jwt(state, account.person.userId);
            JsonObject token = new JsonObject();
            token.addProperty("bearer", jwt);
            JsonObject answer = new JsonObject();
            answer.add("token", token);
            req.json(200, answer);
        }
    }

    /** Unsigned (sub, exp); this server takes it in place of the password. */
    static String jwt(State state, String userId) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        long exp = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        String payload = encoder.encodeToString(("{\"sub\":\"" + userId + "\",\"exp\":" + exp + ",\"jti\":\""
                + state.newToken("") + "\"}").getBytes(StandardCharsets.UTF_8));
        String token = header + "." + payload + ".";
        state.bearerTokens.put(token, userId);
        return token;
    }

    private void route(Req req, State.Account a, String base, String remainder) throws IOException {
        List<String> segs = new ArrayList<String>();
        for (String s : remainder.split("/")) {
            if (!s.isEmpty()) {
                segs.add(pathDecode(s));
            }
        }
        String first = segs.isEmpty() ? "" : segs.get(0).toLowerCase();
        String second = segs.size() > 1 ? segs.get(1).toLowerCase() : "";
        if (first.isEmpty() || first.equals("profile")) {
            profile(req, a, base, segs);
        } else if (first.equals("j_logout")) {
            req.xml(200, OK);
        } else if (first.equals("directories") && second.equals("calllogs")) {
            callLogs(req, a, segs);
        } else if (first.equals("directories") && segs.size() == 2) {
            directory(req, a, segs.get(1));
        } else if (first.equals("voicemessagingmessages")) {
            voicemail(req, a, base, segs);
        } else if (first.equals("services") && segs.size() == 1 && req.is("GET")) {
            serviceList(req, a, base);
        } else if (first.equals("services") && second.equals("broadworksanywhere")) {
            anywhere(req, a, base, segs.subList(2, segs.size()));
        } else if (first.equals("services") && second.equals("broadworksmobility")) {
            mobility(req, a, base, segs.subList(2, segs.size()));
        } else if (first.equals("services") && second.startsWith("meetmeconferenc")) {
            meetMe(req, a, base, segs.subList(2, segs.size()));
        } else if (first.equals("services") && second.equals("collaborate") && segs.size() == 2) {
            State.Bridge b = a.bridges.isEmpty() ? null : a.bridges.get(0);
            req.xml(200, "<Collaborate>" + el("bridgeId", b == null ? null : b.id) + el("phoneNumber", b == null ? null : b.number)
                    + el("extension", b == null ? null : b.extension) + el("moderatorPin", b == null ? null : b.moderatorPin)
                    + el("attendeePin", b == null ? null : b.securityPin)
                    + "</Collaborate>");
        } else if (first.equals("services") && segs.size() == 2) {
            service(req, a, segs.get(1));
        } else if (first.equals("calls")) {
            calls(req, a, base, segs);
        } else if (first.equals("subscription") && req.is("POST")) {
            // A subscription to the user's call events on an event channel set.
            a.callSubscriptions.add(req.xmlLeaves().get("channelSetId"));
            req.xml(200, "<Subscription>" + el("subscriptionId", "sub-" + state.nextId()) + el("expires", "3600") + "</Subscription>");
        } else {
            error(req, 404, 4008, "Unknown resource " + req.path);
        }
    }

    // ----- profile -----

    private void profile(Req req, State.Account a, String base, List<String> segs) throws IOException {
        State.Person p = a.person;
        String sub = segs.size() > 1 ? segs.get(1).toLowerCase() : "";
        String third = segs.size() > 2 ? segs.get(2).toLowerCase() : "";
        if (sub.isEmpty()) {
            if (req.is("PUT")) {
                applyNames(p, req.xmlLeaves());
                req.xml(200, OK);
            } else if (req.is("DELETE")) {
                req.xml(200, OK);
            } else {
                // The service provider is the fixed name "standin-sp" for every user in this stub,
                // unlike the real server, which reports the provider the user actually belongs to.
                req.xml(200, "<Profile><details>" + el("userId", p.userId) + el("firstName", p.firstName) + el("lastName", p.lastName)
                        + el("groupId", p.groupId) + el("serviceProvider", "standin-sp") + el("number", p.number)
                        + el("extension", p.extension) + el("impId", p.impId()) + el("mobile", p.mobile)
                        + el("emailAddress", p.email) + "</details>" + el("passwordExpiresDays", p.passwordExpiresDays)
                        + el("portalPasswordChange", base + "/profile/Password/Portal") + el("fac", base + "/profile/Fac")
                        + "<registrations>" + (a.devices.isEmpty() ? "" : "<registration>" + el("endpointType", "Primary")
                        + el("uri", "sip:" + p.userId) + "</registration>") + "</registrations>"
                        + "<phoneNumbers>" + el("phoneNumber", p.number) + el("phoneNumber", p.mobile) + "</phoneNumbers></Profile>");
            }
        } else if (sub.equals("fac")) {
            StringBuilder sb = new StringBuilder("<FeatureAccessCodes>");
            for (JsonElement e : State.array(state.seed, "featureAccessCodes")) {
                JsonObject fac = e.getAsJsonObject();
                sb.append("<FeatureAccessCode>").append(el("codeName", State.str(fac, "codeName")))
                        .append(el("code", State.str(fac, "code"))).append("</FeatureAccessCode>");
            }
            req.xml(200, sb.append("</FeatureAccessCodes>").toString());
        } else if (sub.equals("logintoken")) {
            String token = state.newToken("lt");
            state.loginTokens.put(token, p.userId);
            req.xml(200, "<LoginToken>" + el("token", token) + "</LoginToken>");
        } else if (sub.equals("device") && third.equals("pushnotificationregistrations")) {
            push(req, a);
        } else if (sub.equals("device") && segs.size() == 2) {
            if (req.is("POST")) {
                String name = req.query.get("deviceName");
                // A token for the device's config download (/dms), taken there as bearer.
                String token = state.newToken("dt");
                state.bearerTokens.put(token, p.userId);
                req.xml(200, "<Device>" + el("deviceName", name) + el("deviceLevel", req.query.get("deviceLevel"))
                        + el("token", token) + el("displayName", p.fullName() + (name == null ? "" : " (" + name + ")")) + "</Device>");
            } else {
                String dms = req.origin() + "/dms/" + Req.encode(p.userId);
                req.xml(200, "<AccessDevices>" + device("Connect - Mobile", "mobile", p, dms)
                        + device("Connect - Tablet", "tablet", p, dms) + "</AccessDevices>");
            }
        } else {
            error(req, 404, 4008, "Unknown resource " + req.path);
        }
    }

    private static String device(String type, String kind, State.Person p, String dms) {
        String name = p.userId.substring(0, p.userId.indexOf('@') < 0 ? p.userId.length() : p.userId.indexOf('@')) + "_" + kind;
        return "<accessDevice>" + el("deviceType", type) + el("deviceName", name) + el("deviceLevel", "User")
                + el("deviceUrl", dms) + el("userName", name) + el("password", p.password) + "</accessDevice>";
    }

    private static void applyNames(State.Person p, Map<String, String> leaves) {
        if (leaves.get("firstName") != null) {
            p.firstName = leaves.get("firstName");
        }
        if (leaves.get("lastName") != null) {
            p.lastName = leaves.get("lastName");
        }
    }

    private void push(Req req, State.Account a) throws IOException {
        if (req.is("POST")) {
            Map<String, String> leaves = req.xmlLeaves();
            String id = leaves.get("registrationId");
            if (id == null || id.isEmpty()) {
                error(req, 400, 4000, "registrationId missing");
                return;
            }
            a.pushRegistrations.put(id, req.body);
            req.xml(200, "<PushNotificationRegistration>" + el("registrationId", id) + "</PushNotificationRegistration>");
        } else if (req.is("DELETE")) {
            String id = req.query.get("registrationId");
            if (a.pushRegistrations.remove(id) == null) {
                error(req, 404, 4008, "No registration " + id);
                return;
            }
            req.xml(200, OK);
        } else {
            StringBuilder sb = new StringBuilder("<PushNotificationRegistrations>");
            for (String id : a.pushRegistrations.keySet()) {
                sb.append("<registration>").append(el("registrationId", id)).append("</registration>");
            }
            req.xml(200, sb.append("</PushNotificationRegistrations>").toString());
        }
    }

    // ----- call logs -----

    private void callLogs(Req req, State.Account a, List<String> segs) throws IOException {
        String kind = segs.size() > 2 ? segs.get(2).toLowerCase() : null;
        String id = segs.size() > 3 ? segs.get(3) : null;
        if (req.is("DELETE")) {
            boolean removed = false;
            for (Iterator<State.CallLog> it = a.callLogs.iterator(); it.hasNext(); ) {
                State.CallLog log = it.next();
                if ((kind == null || kind.equals(log.kind)) && (id == null || id.equals(log.id))) {
                    it.remove();
                    removed = true;
                }
            }
            if (id != null && !removed) {
                error(req, 404, 4008, "No call log " + id);
                return;
            }
            req.xml(200, OK);
            return;
        }
        if (!req.is("GET")) {
            error(req, 405, 4005, "Method not allowed");
            return;
        }
        int max = parseInt(req.query.get("maxResults"), Integer.MAX_VALUE);
        StringBuilder sb = new StringBuilder("<CallLogs>");
        for (String k : new String[]{"placed", "received", "missed"}) {
            if (kind != null && !kind.equals(k)) {
                continue;
            }
            sb.append('<').append(k).append('>');
            List<State.CallLog> logs = new ArrayList<State.CallLog>();
            for (State.CallLog log : a.callLogs) {
                if (k.equals(log.kind)) {
                    logs.add(log);
                }
            }
            Collections.sort(logs, (x, y) -> Long.compare(y.time, x.time));
            for (int i = 0; i < logs.size() && i < max; i++) {
                State.CallLog log = logs.get(i);
                // Every entry gets the fixed country code "41" in this stub, whatever number was
                // called, unlike the real server, which reports each call's own country code.
                sb.append("<callLogsEntry>").append(el("countryCode", "41")).append(el("phoneNumber", log.number))
                        .append(el("name", log.name)).append(el("time", Long.toString(log.time)))
                        .append(el("callLogId", log.id)).append("</callLogsEntry>");
            }
            sb.append("</").append(k).append('>');
        }
        req.xml(200, sb.append("</CallLogs>").toString());
    }

    // ----- directory search -----

    private void directory(Req req, State.Account a, String type) throws IOException {
        String t = type.toLowerCase();
        List<State.Person> source = new ArrayList<State.Person>();
        if (t.equals("enterprise")) {
            source.addAll(state.directory);
        } else if (t.equals("group")) {
            for (State.Person p : state.directory) {
                if (p.groupId != null && p.groupId.equalsIgnoreCase(a.person.groupId)) {
                    source.add(p);
                }
            }
        } else if (t.equals("personal")) {
            source.addAll(a.personal);
        } else if (!t.equals("enterprisecommon") && !t.equals("groupcommon")) {
            error(req, 404, 4008, "Unknown directory " + type);
            return;
        }
        req.xml(200, searchDocument(source, req.query, type, Character.toLowerCase(type.charAt(0)) + type.substring(1) + "Directory"));
    }

    /**
     * Criteria: a value ending in "/i" ignores case, "*" is a wildcard, else the whole value must
     * match; searchCriteriaModeOr=true joins with OR, else AND. Paging: start (1-based), results (50).
     */
    static String searchDocument(List<State.Person> source, Map<String, String> query, String rootName, String listName) {
        boolean or = "true".equalsIgnoreCase(query.get("searchCriteriaModeOr"));
        List<State.Person> found = new ArrayList<State.Person>();
        for (State.Person p : source) {
            boolean any = false;
            boolean all = true;
            boolean hasCriteria = false;
            for (Map.Entry<String, String> c : query.entrySet()) {
                String[] values = fieldValues(p, c.getKey());
                if (values == null) {
                    continue;
                }
                hasCriteria = true;
                boolean hit = false;
                for (String value : values) {
                    hit |= matches(value, c.getValue());
                }
                any |= hit;
                all &= hit;
            }
            if (!hasCriteria || (or ? any : all)) {
                found.add(p);
            }
        }
        Collections.sort(found, (x, y) -> (State.nz(x.lastName) + " " + State.nz(x.firstName))
                .compareToIgnoreCase(State.nz(y.lastName) + " " + State.nz(y.firstName)));
        int start = Math.max(1, parseInt(query.get("start"), 1));
        int results = Math.max(1, parseInt(query.get("results"), 50));
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (int i = start - 1; i < found.size() && count < results; i++, count++) {
            State.Person p = found.get(i);
            rows.append("<directoryDetails>").append(el("userId", p.userId)).append(el("firstName", p.firstName))
                    .append(el("lastName", p.lastName)).append(el("number", p.number)).append(el("extension", p.extension))
                    .append(el("mobile", p.mobile)).append(el("emailAddress", p.email))
                    .append(el("impId", p.userId == null ? null : p.impId())).append(el("department", p.department))
                    .append(el("groupId", p.groupId)).append(el("title", p.title)).append("</directoryDetails>");
        }
        return "<" + rootName + ">" + el("startIndex", Integer.toString(start)) + el("numberOfRecords", Integer.toString(count))
                + el("totalAvailableRecords", Integer.toString(found.size())) + "<" + listName + ">" + rows + "</" + listName + "></"
                + rootName + ">";
    }

    private static String[] fieldValues(State.Person p, String key) {
        switch (key) {
            case "name":
                return new String[]{p.firstName, p.lastName, p.fullName(), State.nz(p.lastName) + " " + State.nz(p.firstName)};
            case "firstName":
                return new String[]{p.firstName};
            case "lastName":
                return new String[]{p.lastName};
            case "number":
                return new String[]{p.number};
            case "extension":
                return new String[]{p.extension};
            case "mobileNo":
                return new String[]{p.mobile};
            case "emailAddress":
                return new String[]{p.email};
            case "impId":
                return new String[]{p.userId == null ? null : p.impId()};
            case "userId":
                return new String[]{p.userId};
            case "department":
                return new String[]{p.department};
            case "groupId":
                return new String[]{p.groupId};
            default:
                return null;
        }
    }

    static boolean matches(String value, String criterion) {
        if (value == null || criterion == null) {
            return false;
        }
        boolean ignoreCase = criterion.endsWith("/i");
        String c = ignoreCase ? criterion.substring(0, criterion.length() - 2) : criterion;
        List<String> parts = new ArrayList<String>();
        for (String part : c.split("\\*", -1)) {
            parts.add(Pattern.quote(part));
        }
        String regex = String.join(".*", parts);
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
                .matcher(value).matches();
    }

    // ----- voice messages -----

    private void voicemail(Req req, State.Account a, String base, List<String> segs) throws IOException {
        String second = segs.size() > 1 ? segs.get(1) : null;
        String action = segs.size() > 2 ? segs.get(2).toLowerCase() : null;
        if (second == null) {
            if (!req.is("GET")) {
                error(req, 405, 4005, "Method not allowed");
                return;
            }
            StringBuilder sb = new StringBuilder("<VoiceMessagingMessages><messageInfoList>");
            for (State.Voicemail vm : a.voicemails) {
                sb.append("<messageInfo>").append(el("duration", Long.toString(vm.duration))).append("<callingPartyInfo>")
                        .append(el("name", vm.name)).append(el("address", "tel:" + vm.number)).append("</callingPartyInfo>")
                        .append(el("time", Long.toString(vm.time))).append(el("messageId", base + "/VoiceMessagingMessages/" + vm.id));
                if (vm.read) {
                    sb.append(el("read", "true"));
                }
                sb.append("</messageInfo>");
            }
            req.xml(200, sb.append("</messageInfoList></VoiceMessagingMessages>").toString());
            return;
        }
        String lower = second.toLowerCase();
        if (lower.equals("markallasread") || lower.equals("markallasunread") || lower.equals("refresh")) {
            if (!lower.equals("refresh")) {
                for (State.Voicemail vm : a.voicemails) {
                    vm.read = lower.equals("markallasread");
                }
                messageWaiting(a);
            }
            req.xml(200, OK);
            return;
        }
        State.Voicemail vm = null;
        for (State.Voicemail candidate : a.voicemails) {
            if (candidate.id.equals(second)) {
                vm = candidate;
            }
        }
        if (vm == null) {
            error(req, 404, 4008, "No voice message " + second);
            return;
        }
        if (action != null) {
            if (action.equals("markasread") || action.equals("markasunread")) {
                vm.read = action.equals("markasread");
                messageWaiting(a);
                req.xml(200, OK);
            } else {
                error(req, 404, 4008, "Unknown action " + action);
            }
        } else if (req.is("DELETE")) {
            a.voicemails.remove(vm);
            messageWaiting(a);
            req.xml(200, OK);
        } else {
            // The content is generated silence in this stub, not a recording. Its length is eight
            // samples per millisecond of the stored duration, clamped to 800–16000 samples (0.1 s
            // to 2 s at 8 kHz). For example, a 5000 ms message still gives 16000 samples of the
            // mid-level byte 0x80. The real server returns the recorded message audio instead.
            req.xml(200, "<VoiceMessage>" + el("messageId", base + "/VoiceMessagingMessages/" + vm.id) + "<messageMediaContent>"
                    + el("mediaType", "WAV") + el("content", Base64.getEncoder().encodeToString(silence(vm.duration)))
                    + "</messageMediaContent></VoiceMessage>");
        }
    }

    /** As the telephony server does on a change: the new-message count to the user's signed-in VoIP clients. */
    private static void messageWaiting(State.Account a) {
        com.belrito.voipclient.BSVoIPClient.notifyMessageWaiting(a.person.userId, unreadVoicemails(a));
    }

    private static int unreadVoicemails(State.Account a) {
        int unread = 0;
        for (State.Voicemail vm : a.voicemails) {
            unread += vm.read ? 0 : 1;
        }
        return unread;
    }

    /** 8 kHz, 8 bit, mono WAV, at most 2 s. */
    private static byte[] silence(long durationMs) {
        int samples = (int) Math.min(16000, Math.max(800, durationMs * 8));
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + samples);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        putAscii(wav, 36, "data");
        putInt(wav, 40, samples);
        for (int i = 44; i < wav.length; i++) {
            wav[i] = (byte) 0x80;
        }
        return wav;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    // ----- services -----

    private void serviceList(Req req, State.Account a, String base) throws IOException {
        StringBuilder sb = new StringBuilder("<Services>");
        List<String> names = new ArrayList<String>(a.services.keySet());
        names.add("BroadWorksAnywhere");
        names.add("BroadWorksMobility");
        names.add("MeetMeConference");
        names.add("EnhancedCallLogs");
        if (a.clientLicence) {
            // The client licence the app checks for audio and video calls (CallingModuleManager).
            names.add("broadtouch business communicator mobile - video");
        }
        for (String name : names) {
            sb.append("<service>").append(el("name", name)).append(el("uri", base + "/services/" + name)).append("</service>");
        }
        req.xml(200, sb.append("</Services>").toString());
    }

    private void service(Req req, State.Account a, String name) throws IOException {
        Map<String, String> values = null;
        String key = null;
        for (Map.Entry<String, Map<String, String>> e : a.services.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                values = e.getValue();
                key = e.getKey();
            }
        }
        if (values == null) {
            error(req, 404, 110509, "Service " + name + " is not assigned");
            return;
        }
        if (req.is("PUT")) {
            for (Map.Entry<String, String> leaf : req.xmlLeaves().entrySet()) {
                values.put(leaf.getKey(), leaf.getValue());
            }
            req.xml(200, OK);
            return;
        }
        if (!req.is("GET")) {
            error(req, 405, 4005, "Method not allowed");
            return;
        }
        StringBuilder sb = new StringBuilder("<").append(key).append('>');
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(el(e.getKey(), e.getValue()));
        }
        if (key.equals("VoiceMessaging")) {
            int unread = unreadVoicemails(a);
            sb.append(el("newVM", Integer.toString(unread))).append(el("oldVM", Integer.toString(a.voicemails.size() - unread)))
                    .append(el("newUrgentVM", "0")).append(el("oldUrgentVM", "0"));
        }
        req.xml(200, sb.append("</").append(key).append('>').toString());
    }

    // ----- anywhere -----

    private void anywhere(Req req, State.Account a, String base, List<String> segs) throws IOException {
        if (segs.isEmpty()) {
            anywhereDocument(req, a, base);
            return;
        }
        if (!segs.get(0).equalsIgnoreCase("location")) {
            error(req, 404, 4008, "Unknown resource " + req.path);
            return;
        }
        if (segs.size() == 1) {
            if (!req.is("POST")) {
                error(req, 405, 4005, "Method not allowed");
                return;
            }
            Map<String, String> leaves = req.xmlLeaves();
            String number = leaves.get("phoneNumber");
            if (number == null || number.isEmpty() || findLocation(a, number) != null) {
                error(req, 400, 4000, "Location number missing or already present");
                return;
            }
            if (!isPhoneNumber(number)) {
                error(req, 400, 4000, "Invalid phone number " + number);
                return;
            }
            Map<String, String> location = new LinkedHashMap<String, String>();
            for (String k : new String[]{"phoneNumber", "description", "active", "broadworksCallControl", "useDiversionInhibitor",
                    "answerConfirmationRequired", "outboundAlternateNumber"}) {
                location.put(k, leaves.containsKey(k) ? leaves.get(k) : (k.equals("description") || k.equals("outboundAlternateNumber")
                        || k.equals("phoneNumber") ? "" : "false"));
            }
            a.locations.add(location);
            req.xml(200, OK);
            return;
        }
        Map<String, String> location = findLocation(a, segs.get(1));
        if (location == null) {
            error(req, 404, 4008, "No location " + segs.get(1));
            return;
        }
        if (req.is("PUT")) {
            Map<String, String> leaves = req.xmlLeaves();
            if (leaves.containsKey("phoneNumber") && !isPhoneNumber(leaves.get("phoneNumber"))) {
                error(req, 400, 4000, "Invalid phone number " + leaves.get("phoneNumber"));
                return;
            }
            for (Map.Entry<String, String> leaf : leaves.entrySet()) {
                location.put(leaf.getKey(), leaf.getValue());
            }
            req.xml(200, OK);
        } else if (req.is("DELETE")) {
            a.locations.remove(location);
            req.xml(200, OK);
        } else {
            StringBuilder sb = new StringBuilder("<BroadWorksAnywhereLocation>");
            for (Map.Entry<String, String> e : location.entrySet()) {
                sb.append(el(e.getKey(), e.getValue()));
            }
            req.xml(200, sb.append("</BroadWorksAnywhereLocation>").toString());
        }
    }

    private void anywhereDocument(Req req, State.Account a, String base) throws IOException {
        if (req.is("PUT")) {
            Map<String, String> leaves = req.xmlLeaves();
            if (leaves.containsKey("alertAllLocationsForClickToDialCalls")) {
                a.anywhere.put("alertAllLocationsForClickToDialCalls", leaves.get("alertAllLocationsForClickToDialCalls"));
            }
            req.xml(200, OK);
            return;
        }
        StringBuilder sb = new StringBuilder("<BroadWorksAnywhere>")
                .append(el("alertAllLocationsForClickToDialCalls", a.anywhere.get("alertAllLocationsForClickToDialCalls")))
                .append("<locations>");
        for (Map<String, String> location : a.locations) {
            sb.append("<location>").append(el("phoneNumber", location.get("phoneNumber")))
                    .append(el("description", location.get("description"))).append(el("active", location.get("active")))
                    .append(el("locationUri", base + "/services/BroadWorksAnywhere/Location/" + location.get("phoneNumber")))
                    .append("</location>");
        }
        req.xml(200, sb.append("</locations></BroadWorksAnywhere>").toString());
    }

    private static Map<String, String> findLocation(State.Account a, String number) {
        for (Map<String, String> location : a.locations) {
            String n = location.get("phoneNumber");
            if (n != null && (n.equals(number) || digits(n).equals(digits(number)) && !digits(n).isEmpty())) {
                return location;
            }
        }
        return null;
    }

    // ----- mobility -----

    private void mobility(Req req, State.Account a, String base, List<String> segs) throws IOException {
        if (segs.isEmpty()) {
            if (req.is("PUT")) {
                for (Map.Entry<String, String> leaf : req.xmlLeaves().entrySet()) {
                    a.mobility.put(leaf.getKey(), leaf.getValue());
                }
                req.xml(200, OK);
                return;
            }
            StringBuilder sb = new StringBuilder("<BroadWorksMobility>");
            for (Map.Entry<String, String> e : a.mobility.entrySet()) {
                sb.append(el(e.getKey(), e.getValue()));
            }
            req.xml(200, sb.append("</BroadWorksMobility>").toString());
            return;
        }
        if (!segs.get(0).equalsIgnoreCase("mobileidentity")) {
            error(req, 404, 4008, "Unknown resource " + req.path);
            return;
        }
        String identityPath = base.substring(base.indexOf("/v2.0")) + "/services/BroadWorksMobility/MobileIdentity/";
        if (segs.size() == 1) {
            StringBuilder sb = new StringBuilder("<MobileIdentities>");
            for (Map<String, String> identity : a.identities) {
                sb.append("<mobileIdentity>").append(el("id", identityPath + identity.get("id")))
                        .append(el("mobileNumber", identity.get("mobileNumber")))
                        .append(el("uri", identityPath + identity.get("id"))).append(el("active", identity.get("active")))
                        .append("</mobileIdentity>");
            }
            req.xml(200, sb.append("</MobileIdentities>").toString());
            return;
        }
        Map<String, String> identity = null;
        for (Map<String, String> candidate : a.identities) {
            if (candidate.get("id").equals(segs.get(1)) || candidate.get("mobileNumber").equals(segs.get(1))) {
                identity = candidate;
            }
        }
        if (identity == null) {
            error(req, 404, 4008, "No mobile identity " + segs.get(1));
            return;
        }
        if (req.is("PUT")) {
            Map<String, String> leaves = req.xmlLeaves();
            if (leaves.containsKey("active")) {
                identity.put("active", leaves.get("active"));
            }
            req.xml(200, OK);
        } else {
            req.xml(200, "<MobileIdentity>" + el("id", identity.get("id")) + el("mobileNumber", identity.get("mobileNumber"))
                    + el("active", identity.get("active")) + "</MobileIdentity>");
        }
    }

    // ----- meet-me bridges and conferences -----

    private void meetMe(Req req, State.Account a, String base, List<String> segs) throws IOException {
        String bridgeBase = base + "/services/MeetMeConference/";
        if (segs.isEmpty()) {
            StringBuilder sb = new StringBuilder("<MeetMeConferencing>");
            for (State.Bridge b : a.bridges) {
                sb.append("<conferenceBridge>").append(el("bridgeId", b.id)).append(el("name", b.name))
                        .append(el("phoneNumber", b.number)).append(el("extension", b.extension)).append(el("isActive", "true"))
                        .append(el("uri", bridgeBase + b.id)).append("</conferenceBridge>");
            }
            req.xml(200, sb.append("</MeetMeConferencing>").toString());
            return;
        }
        State.Bridge bridge = null;
        for (State.Bridge b : a.bridges) {
            if (b.id.equals(segs.get(0))) {
                bridge = b;
            }
        }
        if (bridge == null) {
            error(req, 404, 4008, "No bridge " + segs.get(0));
            return;
        }
        if (segs.size() == 1) {
            StringBuilder sb = new StringBuilder("<Conferences>");
            for (Map<String, String> c : bridge.conferences) {
                sb.append(conference("conference", c));
            }
            req.xml(200, sb.append("</Conferences>").toString());
            return;
        }
        if (segs.size() == 2 && segs.get(1).equalsIgnoreCase("conference") && req.is("POST")) {
            Map<String, String> leaves = req.xmlLeaves();
            Map<String, String> c = new LinkedHashMap<String, String>();
            String id = state.nextId();
            c.put("conferenceId", id);
            c.put("title", leaves.get("title"));
            c.put("startTime", leaves.get("startTime"));
            c.put("moderatorPin", Integer.toString(1000 + Math.abs(id.hashCode()) % 9000));
            c.put("uri", bridgeBase + bridge.id + "/" + id);
            bridge.conferences.add(c);
            req.xml(200, conference("Conference", c));
            return;
        }
        Map<String, String> conference = null;
        for (Map<String, String> c : bridge.conferences) {
            if (c.get("conferenceId").equals(segs.get(1))) {
                conference = c;
            }
        }
        if (conference == null) {
            error(req, 404, 4008, "No conference " + segs.get(1));
            return;
        }
        if (req.is("PUT")) {
            for (Map.Entry<String, String> leaf : req.xmlLeaves().entrySet()) {
                conference.put(leaf.getKey(), leaf.getValue());
            }
            req.xml(200, OK);
        } else if (req.is("DELETE")) {
            bridge.conferences.remove(conference);
            req.xml(200, OK);
        } else {
            req.xml(200, conference("Conference", conference));
        }
    }

    private static String conference(String element, Map<String, String> c) {
        StringBuilder sb = new StringBuilder("<").append(element).append('>');
        for (Map.Entry<String, String> e : c.entrySet()) {
            sb.append(el(e.getKey(), e.getValue()));
        }
        return sb.append("</").append(element).append('>').toString();
    }

    // ----- calls -----

    private void calls(Req req, State.Account a, String base, List<String> segs) throws IOException {
        String second = segs.size() > 1 ? segs.get(1) : null;
        String lower = second == null ? "" : second.toLowerCase();
        if (second == null) {
            StringBuilder sb = new StringBuilder("<Calls>");
            for (String[] call : a.activeCalls) {
                sb.append("<call>").append(el("callId", call[0])).append(el("extTrackingId", call[1]))
                        .append(el("remoteAddress", call[2])).append(el("state", call.length > 3 ? call[3] : "Active"))
                        .append("<remoteParty>").append(el("name", call.length > 4 ? call[4] : null))
                        .append(el("address", call[2] != null && !call[2].contains(":") ? "tel:" + call[2] : call[2]))
                        .append("</remoteParty></call>");
            }
            req.xml(200, sb.append("</Calls>").toString());
        } else if (lower.equals("placed") || lower.equals("received") || lower.equals("missed")) {
            // A call-log entry under the calls path (XsiUrlBuilder.getCallLogUrl).
            List<String> logSegs = new ArrayList<String>(Arrays.asList("directories", "CallLogs"));
            logSegs.addAll(segs.subList(1, segs.size()));
            callLogs(req, a, logSegs);
        } else if (lower.equals("messagesummary")) {
            // app/xsi/XsiService.getAnywhereData/updateRecordingSettings use this path for the
            // anywhere document.
            anywhereDocument(req, a, base);
        } else if (lower.equals("new") && req.is("POST")) {
            String address = req.query.get("address");
            if (address == null || address.isEmpty()) {
                error(req, 400, 4000, "address missing");
                return;
            }
            String id = "callhalf-" + state.nextId();
            String tracking = state.nextId() + ":1";
            String[] call = new String[]{id, tracking, address, "Active", null};
            a.activeCalls.add(call);
            callEvent(state, a, call, "Active");
            req.xml(201, "<CallStartInfo>" + el("callId", id) + el("externalTrackingId", tracking) + "</CallStartInfo>");
        } else if (lower.equals("callthrough") && req.is("POST")) {
            req.xml(200, "<CallThrough>" + el("phoneNumber", State.str(state.seed, "callThroughNumber"))
                    + el("calledPartyAddress", req.query.get("calledPartyAddress")) + "</CallThrough>");
        } else {
            String[] call = null;
            for (String[] c : a.activeCalls) {
                if (c[0].equals(second)) {
                    call = c;
                }
            }
            String action = segs.size() > 2 ? segs.get(2).toLowerCase() : "";
            if (call == null && !(action.equals("talk") && lower.equals("all"))) {
                error(req, 404, 4008, "No call " + second);
                return;
            }
            if (req.is("DELETE")) {
                a.activeCalls.remove(call);
                callEvent(state, a, call, "Released");
                req.xml(200, OK);
            } else if (action.equals("consulttransfer")) {
                String target = req.query.get("targetCallId");
                a.activeCalls.remove(call);
                callEvent(state, a, call, "Released");
                for (String[] c : new ArrayList<String[]>(a.activeCalls)) {
                    if (c[0].equals(target)) {
                        a.activeCalls.remove(c);
                        callEvent(state, a, c, "Released");
                    }
                }
                req.xml(200, OK);
            } else if (action.equals("talk") || action.equals("hold")) {
                // "all" takes back every call of the user's devices (call retrieve): they leave their devices
                // for the user's signed-in VoIP client, one by one (see offer); none is error 111011.
                List<String[]> targets = call != null ? Collections.singletonList(call) : new ArrayList<String[]>(a.activeCalls);
                if (targets.isEmpty()) {
                    error(req, 404, 111011, "No call to retrieve");
                    return;
                }
                boolean offered = call == null && offer(a, targets);
                for (String[] c : targets) {
                    if (offered) {
                        a.activeCalls.remove(c);
                        callEvent(state, a, c, "Released");
                    } else if (c.length > 3) {
                        c[3] = action.equals("hold") ? "Held" : "Active";
                        callEvent(state, a, c, c[3]);
                    }
                }
                req.xml(200, OK);
            } else if (action.isEmpty() && req.is("GET")) {
                // One call's details (PhoneStateReceiver matches a ringing number against them).
                req.xml(200, "<Call>" + el("callId", call[0]) + el("extTrackingId", call[1])
                        + el("state", call.length > 3 ? call[3] : "Active")
                        + "<remoteParty>" + el("name", call.length > 4 ? call[4] : null)
                        + el("address", call[2] != null && !call[2].contains(":") ? "tel:" + call[2] : call[2])
                        + "</remoteParty></Call>");
            } else {
                error(req, 404, 4008, "Unknown call action " + action);
            }
        }
    }

    /**
     * Offers the first of the calls taken from the user's devices to the user's signed-in VoIP client, from the same
     * party; once the client answers it the next is offered, and a call the client does not take goes back to the
     * devices with the ones after it. False when no client is signed in.
     */
    private boolean offer(State.Account a, List<String[]> calls) {
        String[] c = calls.get(0);
        return com.belrito.voipclient.BSVoIPClient.callSignedInClient(a.person.userId, c[2], c.length > 4 ? c[4] : null, answered -> {
            synchronized (state) {
                List<String[]> rest = calls.subList(answered ? 1 : 0, calls.size());
                if (rest.isEmpty() || answered && offer(a, rest)) {
                    return;
                }
                for (String[] r : rest) {
                    a.activeCalls.add(r);
                    callEvent(state, a, r, r[3]);
                }
            }
        }) != null;
    }

    // ----- event channel -----

    /** Callers hold the state lock; waiting channels are woken. */
    static void callEvent(State state, State.Account a, String[] call, String callState) {
        String address = call[2];
        if (address != null && !address.contains(":")) {
            address = "tel:" + address;
        }
        a.callEvents.add("<Event>" + el("eventID", state.newToken("ev")) + el("sequenceNumber", Integer.toString(a.callEvents.size() + 1))
                + el("userId", a.person.userId) + "<eventData><call>" + el("callId", call[0]) + el("extTrackingId", call[1])
                + el("state", callState) + "<remoteParty>" + el("name", call.length > 4 ? call[4] : null) + el("address", address)
                + "</remoteParty></call></eventData></Event>");
        state.notifyAll();
    }

    /** Streams the Channel document, then the call events once subscribed, a ChannelHeartBeat each second between. */
    private void channel(Req req) throws IOException {
        State.Account a;
        String setId;
        int next;
        synchronized (state) {
            a = state.authenticate(req.user, req.password);
            if (a == null) {
                req.unauthorized("XSI");
                return;
            }
            setId = req.xmlLeaves().get("channelSetId");
            next = a.callEvents.size();
        }
        OutputStream out = req.stream(200, "application/xml; charset=UTF-8");
        try {
            writeDocument(out, "<Channel>" + el("channelId", "channel-" + state.nextId()) + el("channelSetId", setId)
                    + el("expires", "3600") + "</Channel>");
            while (true) {
                List<String> events = new ArrayList<String>();
                synchronized (state) {
                    if (next == a.callEvents.size()) {
                        state.wait(1000);
                    }
                    if (a.callSubscriptions.contains(setId)) {
                        events.addAll(a.callEvents.subList(next, a.callEvents.size()));
                    }
                    next = a.callEvents.size();
                }
                for (String event : events) {
                    writeDocument(out, event);
                }
                if (events.isEmpty()) {
                    writeDocument(out, "<ChannelHeartBeat/>");
                }
            }
        } catch (IOException | InterruptedException e) {
            StandInServer.log("event channel closed: " + e);
        } finally {
            req.exchange.close();
        }
    }

    private static void writeDocument(OutputStream out, String xml) throws IOException {
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ----- helpers -----

    static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + Req.esc(value) + "</" + name + ">";
    }

    static void error(Req req, int httpCode, int errorCode, String summary) throws IOException {
        req.xml(httpCode, "<ErrorInfo>" + el("summary", summary) + el("summaryEnglish", summary)
                + el("errorCode", Integer.toString(errorCode)) + "</ErrorInfo>");
    }

    /** "+" stays a plus sign. */
    static String pathDecode(String segment) {
        return Req.decode(segment.replace("+", "%2B"));
    }

    static boolean isPhoneNumber(String s) {
        return s != null && s.trim().matches("\\+?[0-9][0-9 .()\\-]*") && digits(s).length() >= 2;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
