/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One local HTTP server on 127.0.0.1, one base URL: /discover, /bam (provisioning), /com.belrito.xsi-actions and
 * -events (telephony, Basic auth), /ums (messaging), /hub, /web, /sso, /e911, /dms, /gifs.
 * Seed: system property standin.seed, else standin/seed.json on the class path or under the working directory.
 */
public class StandInServer {

    private static final String TAG = "StandInServer";
    private static final boolean VERBOSE = Boolean.getBoolean("standin.verbose");

    private final HttpServer server;
    private final ExecutorService executor;
    private final State state;

    private StandInServer(State state) throws IOException {
        this.state = state;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.executor = Executors.newFixedThreadPool(8);
        final XsiHandler xsi = new XsiHandler(state);
        final UmsHandler ums = new UmsHandler(state);
        final ProvisioningHandler provisioning = new ProvisioningHandler(state);
        final WebHandler web = new WebHandler(state);
        final GifHandler gifs = new GifHandler(state);
        server.createContext("/", (HttpExchange exchange) -> {
            Req req = null;
            try {
                req = new Req(exchange);
                String path = req.path;
                if (path.startsWith("/ums/")) {
                    ums.handle(req);
                } else if (path.startsWith("/gifs/")) {
                    gifs.handle(req);
                } else if (path.equals("/bam/activationportal") || path.equals("/hub/content") || path.equals("/hub/settings")) {
                    web.handle(req);
                } else if (path.equals("/discover") || path.startsWith("/bam/") || path.startsWith("/hub/login/")
                        || path.startsWith("/hub/server/")) {
                    provisioning.handle(req);
                } else if (path.startsWith(state.actionsRoot) || path.startsWith("/authService/") || path.equals("/j_logout")
                        || path.contains("/v2.0/")) {
                    xsi.handle(req);
                } else {
                    web.handle(req);
                }
                if (!req.answered()) {
                    req.send(404, "text/plain; charset=UTF-8", "Not found: " + req.method + " " + path);
                }
            } catch (Exception e) {
                log("error: " + e);
                if (VERBOSE) {
                    e.printStackTrace();
                }
                if (req != null && !req.answered()) {
                    req.send(500, "text/plain; charset=UTF-8", "Server error: " + e);
                } else {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
    }

    public static StandInServer start() throws IOException {
        return start(loadSeed());
    }

    /** Seed in the same form as seed.json. */
    public static StandInServer start(JsonObject seed) throws IOException {
        StandInServer instance = new StandInServer(new State(seed));
        instance.server.start();
        log("listening on " + instance.baseUrl());
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** No trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String accessCode() {
        return State.str(state.seed.getAsJsonArray("accessCodes").get(0).getAsJsonObject(), "code");
    }

    /** Refuses the next count web sign-ons (401), as before it got the user's sign-on token. */
    public void refuseWebSignOns(int count) {
        synchronized (state) {
            state.webSignOnRefusals = count;
        }
    }

    /** The admin assigns the client licence for audio/video calls; no account has it otherwise. */
    public void grantClientLicence(String userId) {
        synchronized (state) {
            state.account(userId).clientLicence = true;
        }
    }

    /** The old password and the user's tokens are refused from now on (401). */
    public void changePassword(String userId, String password) {
        synchronized (state) {
            state.account(userId).person.password = password;
            state.bearerTokens.values().removeIf(owner -> owner.equalsIgnoreCase(userId));
        }
    }

    /** The invite waits in the invitee's room queue; the invitee's devices get a MucInvite push. Returns the jid. */
    public String inviteToRoom(String inviterId, String inviteeId) {
        synchronized (state) {
            State.Account inviter = state.account(inviterId);
            State.Account invitee = state.account(inviteeId);
            State.Room room = new State.Room();
            room.jid = "room" + state.nextId() + "@conference.standin.local";
            room.owner = inviter.person.impId();
            room.participants.add(room.owner);
            state.rooms.put(room.jid, room);
            JsonObject event = new JsonObject();
            event.addProperty("action", "invite");
            event.addProperty("roomJid", room.jid);
            event.addProperty("inviterJid", room.owner);
            event.addProperty("firstName", inviter.person.firstName);
            event.addProperty("lastName", inviter.person.lastName);
            event.addProperty("mucKey", state.newToken("mk"));
            event.addProperty("createdTs", System.currentTimeMillis());
            invitee.roomEvents.add(event);
            if (!invitee.devices.isEmpty()) {
                Map<String, String> push = new java.util.LinkedHashMap<String, String>();
                push.put("type", "MucInvite");
                push.put("roomJid", room.jid);
                push.put("sender", room.owner);
                invitee.pushes.add(push);
            }
            return room.jid;
        }
    }

    public void sendChat(String from, String to, String body) {
        synchronized (state) {
            state.deliverChat(from, to, "chat", null, body, System.currentTimeMillis());
        }
    }

    /** A group message of the given type (e.g. groupalias) from one user to the others. */
    public void sendGroupMessage(String from, List<String> members, String type, String body) {
        synchronized (state) {
            state.deliverBroadcast(null, null, from, members, type, body, System.currentTimeMillis());
        }
    }

    public List<String> activeCalls(String userId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            List<String> calls = new ArrayList<String>();
            if (a != null) {
                for (String[] call : a.activeCalls) {
                    calls.add(call[2]);
                }
            }
            return calls;
        }
    }

    public Map<String, String> emergencyAddress(String userId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            return a == null ? null : new java.util.LinkedHashMap<String, String>(a.emergencyAddress);
        }
    }

    /** The user talks with the other on a desk phone: the call is held and the event channels told. */
    public String callOnDeskPhone(String userId, String otherId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            State.Person other = state.account(otherId).person;
            String[] call = new String[]{"callhalf-" + state.nextId(), state.nextId() + ":1", other.number, "Active", other.fullName()};
            a.activeCalls.add(call);
            XsiHandler.callEvent(state, a, call, "Active");
            return call[0];
        }
    }

    /** Reachable anywhere: the server rings the mobile too, holding the alerting call, telling no event channel. */
    public void callToMobile(String userId, String otherId) {
        synchronized (state) {
            State.Person other = state.account(otherId).person;
            state.account(userId).activeCalls.add(new String[]{"callhalf-" + state.nextId(), state.nextId() + ":1",
                    other.number, "Alerting", other.fullName()});
        }
    }

    public List<String> callStates(String userId) {
        synchronized (state) {
            List<String> states = new ArrayList<String>();
            for (String[] call : state.account(userId).activeCalls) {
                states.add(call.length > 3 ? call[3] : "Active");
            }
            return states;
        }
    }

    public List<String> callPushRegistrations(String userId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            return a == null ? new ArrayList<String>() : new ArrayList<String>(a.pushRegistrations.keySet());
        }
    }

    /** The user's call push registrations as the app posted them (XML with the push token). */
    public List<String> callPushRegistrationBodies(String userId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            return a == null ? new ArrayList<String>() : new ArrayList<String>(a.pushRegistrations.values());
        }
    }

    /** Pushes a NewCall (registrationId, callingNumber, sender) to the callee's NEW_CALL devices. */
    public void callByPush(String callerId, String calleeId) {
        synchronized (state) {
            State.Account caller = state.account(callerId);
            State.Account callee = state.account(calleeId);
            for (Map.Entry<String, String> registration : callee.pushRegistrations.entrySet()) {
                if (!registration.getValue().contains("<notificationEvent>NEW_CALL</notificationEvent>")) {
                    continue;
                }
                Map<String, String> push = new java.util.LinkedHashMap<String, String>();
                push.put("registrationId", registration.getKey());
                push.put("type", "NewCall");
                push.put("callingNumber", caller.person.number);
                push.put("sender", caller.person.fullName());
                callee.pushes.add(push);
            }
        }
    }

    /** Waiting pushes, oldest first, as data messages (key to value); they are removed. */
    public List<Map<String, String>> takePushes(String userId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
            if (a != null) {
                pushes.addAll(a.pushes);
                a.pushes.clear();
            }
            return pushes;
        }
    }

    /**
     * A copy: "messages", "presence", "vcard", "contactStorage", "devices", "presenceSubscriptions",
     * "rooms" (jid, owner, participants, config) and "heartbeats".
     */
    public JsonObject messagingState(String userId) {
        synchronized (state) {
            State.Account a = state.account(userId);
            JsonObject o = new JsonObject();
            if (a == null) {
                return o;
            }
            JsonArray messages = new JsonArray();
            for (JsonObject m : a.messages) {
                messages.add(m.deepCopy());
            }
            o.add("messages", messages);
            o.add("presence", a.presence.deepCopy());
            o.add("vcard", Req.GSON.toJsonTree(a.vcard));
            o.addProperty("contactStorage", a.contactStorage);
            o.add("devices", Req.GSON.toJsonTree(a.devices));
            o.add("presenceSubscriptions", Req.GSON.toJsonTree(a.presenceSubscriptions));
            JsonArray rooms = new JsonArray();
            for (State.Room room : state.rooms.values()) {
                if (room.participants.stream().anyMatch(p -> p.equalsIgnoreCase(a.person.impId()))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("jid", room.jid);
                    r.addProperty("owner", room.owner);
                    r.add("participants", Req.GSON.toJsonTree(room.participants));
                    r.add("config", room.config.deepCopy());
                    rooms.add(r);
                }
            }
            o.add("rooms", rooms);
            int heartbeats = 0;
            for (String owner : state.heartbeats) {
                if (owner.equalsIgnoreCase(a.person.impId())) {
                    heartbeats++;
                }
            }
            o.addProperty("heartbeats", heartbeats);
            return o;
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static JsonObject loadSeed() throws IOException {
        String property = System.getProperty("standin.seed");
        if (property != null) {
            return parse(new String(Files.readAllBytes(new File(property).toPath()), StandardCharsets.UTF_8));
        }
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        List<File> starts = new ArrayList<File>();
        starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            starts.add(new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            log("class location unknown: " + e);
        }
        for (File start : starts) {
            for (File dir = start; dir != null; dir = dir.getParentFile()) {
                for (String candidate : new String[]{"stubs/standin/seed.json", "main/stubs/standin/seed.json"}) {
                    File file = new File(dir, candidate);
                    if (file.isFile()) {
                        return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        throw new IOException("seed.json not found (set -Dstandin.seed=<path>)");
    }

    private static JsonObject parse(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static void log(String message) {
        if (VERBOSE) {
            System.err.println(TAG + ": " + message);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer instance = start();
        System.out.println(instance.baseUrl());
        System.out.println("access code: " + instance.accessCode() + "  (type the base URL as server address)");
        System.out.flush();
        Thread.currentThread().join();
    }
}
