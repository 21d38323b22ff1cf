/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messaging server under /ums/ as app/ums/network/UmsService declares it: Basic auth, JSON in the messaging
 * beans' field names (MessageJsonAdapter keys). Every success carries "status" {code, message}: the app
 * reads a reply without one as an error.
 */
class UmsHandler {

    private static final String TAG = "UmsHandler";
    private static final String[][] VCARD_FIELDS = {{"JABBERID", "jid"}, {"SIPURI", "sipURI"}, {"CHAT", "chat"},
            {"CONFCALL", "confCall"}, {"PLATFORM", "platformSelection"}, {"MEETINGURL", "webexMeetingsUrl"}};

    private final State state;

    UmsHandler(State state) {
        this.state = state;
    }

    void handle(Req req) throws IOException {
        List<String> segs = new ArrayList<String>();
        for (String s : req.path.substring("/ums/".length()).split("/")) {
            if (!s.isEmpty()) {
                segs.add(XsiHandler.pathDecode(s));
            }
        }
        synchronized (state) {
            State.Account a = state.authenticate(req.user, req.password);
            if (a == null) {
                req.unauthorized("messaging");
                return;
            }
            route(req, a, segs);
        }
    }

    private void route(Req req, State.Account a, List<String> segs) throws IOException {
        String first = segs.isEmpty() ? "" : segs.get(0);
        // "v3/presence/x" and "v2/personalassistant/x" are the same resources as without the prefix.
        if (first.matches("v\\d+") && segs.size() > 1 && !segs.get(1).equals("devices")) {
            segs = segs.subList(1, segs.size());
            first = segs.get(0);
        }
        int n = segs.size();
        if (first.equals("version") && n == 1) {
            JsonObject answer = ok();
            answer.addProperty("version", "3.0");
            JsonObject features = new JsonObject();
            features.add("system", State.array(state.seed, "messagingFeatures"));
            features.add("domain", State.array(state.seed, "messagingDomainFeatures"));
            answer.add("features", features);
            req.json(200, answer);
        } else if (n == 4 && segs.get(1).equals("devices") && req.is("POST")) {
            JsonObject body = req.json();
            a.devices.put(segs.get(3), Req.GSON.toJson(body));
            req.json(200, ok());
        } else if (first.equals("devices") && n == 3 && req.is("DELETE")) {
            a.devices.remove(segs.get(2));
            req.json(200, ok());
        } else if (first.equals("messages")) {
            messages(req, a, segs);
        } else if (first.equals("contactstorage")) {
            if (req.is("PUT")) {
                // The app sends the document Base64-encoded and reads it back as XML.
                a.contactStorage = new String(Base64.getDecoder().decode(State.nz(State.str(req.json(), "contactStorage"))),
                        StandardCharsets.UTF_8);
                a.contactStorageTime = System.currentTimeMillis();
                if (!a.devices.isEmpty()) {
                    // The user's devices are told to read the changed storage.
                    Map<String, String> push = new LinkedHashMap<String, String>();
                    push.put("type", "ContactStore");
                    a.pushes.add(push);
                }
                req.json(200, ok());
            } else {
                long since = parseLong(req.query.get("since"));
                JsonObject answer = ok();
                if (a.contactStorage != null && a.contactStorageTime > since) {
                    answer.addProperty("contactStorage", a.contactStorage);
                }
                answer.addProperty("timestamp", a.contactStorageTime);
                req.json(200, answer);
            }
        } else if (first.equals("vcards")) {
            vcards(req, a, segs);
        } else if (first.equals("presence")) {
            presence(req, a, segs);
        } else if (first.equals("personalassistant") && n == 2) {
            JsonObject answer = new JsonObject();
            for (Map.Entry<String, String> e : a.services.get("PersonalAssistant").entrySet()) {
                answer.addProperty(e.getKey(), e.getValue());
            }
            req.json(200, answer);
        } else if (first.equals("rooms")) {
            rooms(req, a, segs);
        } else if (first.equals("myroom") && n == 2 && segs.get(1).equals("bridge")) {
            State.Bridge b = a.bridges.isEmpty() ? null : a.bridges.get(0);
            String xml = "<my-room-call-bridge>" + XsiHandler.el("dial", b == null ? "" : b.number)
                    + XsiHandler.el("moderatorPin", b == null ? "" : b.moderatorPin) + XsiHandler.el("confId", b == null ? "" : b.extension + "00")
                    + XsiHandler.el("securityPin", b == null ? "" : b.securityPin) + "</my-room-call-bridge>";
            JsonObject answer = new JsonObject();
            answer.addProperty("myRoomCallBridgeData", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
            req.json(200, answer);
        } else {
            req.json(404, error("404", "Unknown resource " + req.path));
        }
    }

    // ----- messages -----

    private void messages(Req req, State.Account a, List<String> segs) throws IOException {
        if (segs.size() == 3 && segs.get(2).equals("changelog")) {
            long since = parseLong(req.query.get("since"));
            JsonArray changed = new JsonArray();
            long latest = since;
            for (JsonObject m : a.messages) {
                long updated = m.get("updatedTs").getAsLong();
                if (updated > since) {
                    changed.add(m);
                    latest = Math.max(latest, updated);
                }
            }
            JsonObject answer = ok();
            answer.getAsJsonObject("status").addProperty("latestTime", latest);
            answer.add("messages", changed);
            req.json(200, answer);
        } else if (segs.size() == 2 && req.is("POST")) {
            JsonObject message = req.json().getAsJsonObject("message");
            JsonArray members = message == null ? new JsonArray() : State.array(message, "members");
            if (message == null || State.str(message, "to") == null && State.str(message, "thread_id") == null && members.size() == 0) {
                req.json(400, error("400", "message or recipient missing"));
                return;
            }
            String from = State.str(message, "from");
            String bare = from == null ? a.person.impId() : from.split("/")[0];
            if (!bare.equalsIgnoreCase(a.person.impId())) {
                req.json(403, error("403", "sender is not the signed-in user"));
                return;
            }
            String to = State.str(message, "to");
            String thread = State.str(message, "thread_id");
            // A room message names the room as its thread.
            if (to == null || thread != null && state.rooms.containsKey(thread.toLowerCase())) {
                to = thread;
            }
            String type = State.str(message, "type");
            String domain = State.str(message, "to");
            if (members.size() > 0 && (domain == null || !domain.contains("@"))) {
                // A broadcast to its member list (the sender is one of them), or to all of a domain.
                List<String> receivers = new ArrayList<String>();
                for (JsonElement member : members) {
                    String jid = State.str(member.getAsJsonObject(), "jid");
                    if (jid != null && !jid.equalsIgnoreCase(a.person.impId()) && jid.contains("@")) {
                        receivers.add(jid);
                    }
                }
                for (String user : state.accounts.keySet()) {
                    if (domain != null && user.endsWith("@" + domain.toLowerCase()) && !user.equalsIgnoreCase(a.person.impId())) {
                        receivers.add(user);
                    }
                }
                state.deliverBroadcast(State.str(message, "msgid"), thread, a.person.impId(), receivers, type,
                        State.nz(State.str(message, "body")), System.currentTimeMillis());
                req.json(200, ok());
                return;
            }
            state.deliverChat(State.str(message, "msgid"), a.person.impId(), to, type == null ? "chat" : type,
                    State.str(message, "customType"), State.nz(State.str(message, "body")), System.currentTimeMillis());
            req.json(200, ok());
        } else if (segs.size() == 3 && segs.get(2).equals("read") && req.is("PUT")) {
            long now = System.currentTimeMillis();
            JsonObject body = req.json();
            // from "all" (with the one id "0") marks every message read.
            boolean all = "all".equals(State.str(body, "from"));
            for (JsonElement id : all ? ids(a) : State.array(body, "messages")) {
                String msgId = State.str(id.getAsJsonObject(), "id");
                for (JsonObject m : a.messages) {
                    if (m.get("msgid").getAsString().equals(msgId) && !m.get("read").getAsBoolean()) {
                        m.addProperty("read", true);
                        m.addProperty("updatedTs", now);
                    }
                }
            }
            req.json(200, ok());
        } else {
            req.json(404, error("404", "Unknown resource " + req.path));
        }
    }

    private static JsonArray ids(State.Account a) {
        JsonArray ids = new JsonArray();
        for (JsonObject m : a.messages) {
            JsonObject id = new JsonObject();
            id.add("id", m.get("msgid"));
            ids.add(id);
        }
        return ids;
    }

    // ----- vCards -----

    private void vcards(Req req, State.Account a, List<String> segs) throws IOException {
        if (segs.size() == 2 && req.is("PUT")) {
            if (!segs.get(1).equalsIgnoreCase(a.person.impId())) {
                req.json(403, error("403", "not the signed-in user's vCard"));
                return;
            }
            String vcard = State.nz(State.str(req.json(), "vcard"));
            for (String[] field : VCARD_FIELDS) {
                Matcher m = Pattern.compile("<" + field[0] + ">(.*?)</" + field[0] + ">", Pattern.DOTALL).matcher(vcard);
                if (m.find()) {
                    a.vcard.put(field[1], m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
                }
            }
            // The photo (Base64) is kept as sent; a vCard without one clears it.
            Matcher photo = Pattern.compile("<PHOTO>.*?<BINVAL>(.*?)</BINVAL>", Pattern.DOTALL).matcher(vcard);
            if (photo.find()) {
                a.vcard.put("photo", photo.group(1));
            } else {
                a.vcard.remove("photo");
            }
            req.json(200, ok());
            return;
        }
        JsonArray cards = new JsonArray();
        for (JsonElement jid : State.array(req.json(), "jids")) {
            State.Account other = state.account(jid.getAsString());
            if (other != null) {
                cards.add(Req.GSON.toJsonTree(other.vcard));
            }
        }
        JsonObject answer = ok();
        answer.add("vcards", cards);
        req.json(200, answer);
    }

    // ----- presence -----

    /** The domain's "no sub" feature: another user's presence goes only to those who subscribed to it. */
    private boolean noSub() {
        for (JsonElement feature : State.array(state.seed, "messagingDomainFeatures")) {
            JsonObject f = feature.getAsJsonObject();
            if ("no sub".equals(State.str(f, "name")) && f.get("enabled").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void presence(Req req, State.Account a, List<String> segs) throws IOException {
        if (segs.size() == 1 || segs.size() == 2 && segs.get(1).equals("alertme") && req.is("POST")) {
            JsonArray users = new JsonArray();
            JsonArray jids = State.array(req.json(), "jids");
            if (jids.size() == 0) {
                jids.add(a.person.impId());
            }
            for (JsonElement jid : jids) {
                State.Account other = state.account(jid.getAsString());
                if (other != null && (other == a || !noSub() || a.presenceSubscriptions.contains(other.person.impId().toLowerCase()))) {
                    users.add(other.presence);
                } else {
                    JsonObject unknown = new JsonObject();
                    unknown.addProperty("jid", jid.getAsString());
                    unknown.addProperty("show", "unavailable");
                    users.add(unknown);
                }
            }
            JsonObject answer = ok();
            answer.add("users", users);
            req.json(200, answer);
            return;
        }
        JsonObject p = a.presence;
        String what = segs.size() > 2 ? segs.get(2) : "";
        if (segs.size() == 2 && req.is("PUT")) {
            JsonObject body = req.json();
            copy(body, "show", p, "show");
            copy(body, "priority", p, "priority");
            copy(body, "expirationDate", p, "expTime");
            copy(body, "ringsplash", p, "ringSplash");
            copy(body, "xfernumber", p, "attendantNumber");
            copy(body, "alertMeFirst", p, "alertMeFirst");
        } else if (segs.size() == 2 && req.is("DELETE")) {
            p.addProperty("show", "online");
            p.addProperty("priority", 0);
            p.remove("expTime");
            p.remove("ringSplash");
            p.remove("attendantNumber");
            p.remove("alertMeFirst");
        } else if (what.equals("freetext")) {
            p.addProperty("status", req.is("DELETE") ? "" : State.nz(State.str(req.json(), "freeText")));
        } else if (what.equals("location") || what.equals("locationtext")) {
            if (req.is("DELETE")) {
                p.remove("location");
            } else {
                JsonObject body = req.json();
                JsonObject location = what.equals("location") && body.has("location") ? body.getAsJsonObject("location") : body;
                JsonObject stored = new JsonObject();
                copy(location, "text", stored, "text");
                copy(location, "timeZone", stored, "timeZone");
                p.add("location", stored);
            }
        } else if (what.equals("subscriptions") && segs.size() == 4 && req.is("POST")) {
            if (state.account(segs.get(3)) == null) {
                req.json(404, error("404", "Unknown user " + segs.get(3)));
                return;
            }
            a.presenceSubscriptions.add(segs.get(3).toLowerCase());
        } else {
            req.json(404, error("404", "Unknown resource " + req.path));
            return;
        }
        req.json(200, ok());
    }

    // ----- rooms -----

    private void rooms(Req req, State.Account a, List<String> segs) throws IOException {
        String me = a.person.impId();
        int n = segs.size();
        String second = n > 1 ? segs.get(1) : "";
        if (second.equals("config") && n >= 3) {
            State.Room room = room(n == 4 ? segs.get(2) : req.query.get("roomJid"), segs.get(2));
            if (room == null) {
                req.json(404, error("404", "Unknown room"));
            } else if (req.is("PUT")) {
                for (Map.Entry<String, JsonElement> e : req.json().entrySet()) {
                    room.config.add(e.getKey(), e.getValue());
                }
                req.json(200, ok());
            } else {
                JsonObject answer = room.config.deepCopy();
                answer.add("config", room.config.deepCopy());
                req.json(200, answer);
            }
            return;
        }
        if (second.equals("subscribers") && n == 6 || second.equals("authorise") && n == 4) {
            // The path names the client's device id, then the room.
            State.Room room = room(segs.get(3), segs.get(3));
            if (room == null) {
                req.json(404, error("404", "Unknown room"));
                return;
            }
            JsonObject answer = ok();
            if (second.equals("authorise")) {
                // The owner's devices are told as they are of invites.
                JsonObject body = req.json();
                JsonObject event = roomEvent("join_request", room.jid, me);
                copy(body, "firstName", event, "firstName");
                copy(body, "lastName", event, "lastName");
                State.Account owner = state.account(room.owner);
                if (owner != null) {
                    owner.roomEvents.add(event);
                    roomPush(owner, "MUC_JOIN_REQUEST", room.jid, me);
                }
                answer.getAsJsonObject("status").addProperty("code", "0000303");
            } else {
                // Only the owner answers; the requester is told (and is in the room if accepted).
                if (!room.owner.equalsIgnoreCase(me)) {
                    req.json(403, error("403", "not the room's owner"));
                    return;
                }
                boolean accept = segs.get(5).equals("accept");
                if (accept) {
                    addParticipant(room, segs.get(4));
                }
                State.Account requester = state.account(segs.get(4));
                if (requester != null) {
                    JsonObject event = roomEvent(accept ? "join_accepted" : "join_rejected", room.jid, room.owner);
                    event.addProperty("mucKey", state.newToken("mk"));
                    requester.roomEvents.add(event);
                    roomPush(requester, accept ? "MUC_JOIN_ACCEPTED" : "MUC_JOIN_REJECTED", room.jid, room.owner);
                }
                answer.getAsJsonObject("status").addProperty("code", accept ? "0000702" : "0000802");
            }
            req.json(200, answer);
            return;
        }
        if (n == 2 && req.is("POST")) {
            State.Room room = new State.Room();
            room.jid = "room" + state.nextId() + "@conference.standin.local";
            room.owner = me;
            room.participants.add(me);
            room.config.addProperty("joinRequiresApproval", false);
            room.config.addProperty("guestClientRequiresApproval", false);
            state.rooms.put(room.jid, room);
            JsonObject answer = ok();
            answer.addProperty("roomJid", room.jid);
            req.json(200, answer);
            return;
        }
        if (n == 3 && segs.get(2).equals("active")) {
            JsonArray list = new JsonArray();
            for (State.Room room : state.rooms.values()) {
                if (contains(room.participants, me)) {
                    list.add(room.jid);
                }
            }
            JsonObject answer = ok();
            // The app takes a room list only with the list's own status code.
            answer.getAsJsonObject("status").addProperty("code", "0000004");
            answer.add("roomList", list);
            req.json(200, answer);
            return;
        }
        if (n == 3 && segs.get(2).equals("queue")) {
            JsonArray info = new JsonArray();
            JsonArray invites = new JsonArray();
            for (JsonObject event : a.roomEvents) {
                ("invite".equals(State.str(event, "action")) ? invites : info).add(event);
            }
            a.roomEvents.clear();
            JsonObject answer = new JsonObject();
            answer.add("mucGCInfo", new JsonArray());
            answer.add("mucInfo", info);
            answer.add("mucInviteInfo", invites);
            req.json(200, answer);
            return;
        }
        State.Room room = n > 2 ? room(segs.get(2), segs.get(2)) : null;
        if (room == null) {
            req.json(404, error("404", "Unknown room or resource " + req.path));
            return;
        }
        if (n == 3 && req.is("DELETE")) {
            removeParticipant(room, me);
            req.json(200, ok());
        } else if (n == 4 && segs.get(3).equals("participants")) {
            JsonArray participants = new JsonArray();
            for (String jid : room.participants) {
                State.Person p = state.findPerson(jid);
                JsonObject o = new JsonObject();
                o.addProperty("jid", jid);
                o.addProperty("firstName", p == null ? "" : p.firstName);
                o.addProperty("lastName", p == null ? "" : p.lastName);
                o.addProperty("affiliation", jid.equalsIgnoreCase(room.owner) ? "Owner" : "Member");
                participants.add(o);
            }
            JsonObject answer = ok();
            answer.add("participants", participants);
            req.json(200, answer);
        } else if (n == 4 && segs.get(3).equals("join") && req.is("POST")) {
            addParticipant(room, me);
            // Joined at once.
            JsonObject answer = ok();
            answer.getAsJsonObject("status").addProperty("code", "0000102");
            req.json(200, answer);
        } else if (n == 6 && segs.get(3).equals("guests") && req.is("POST")) {
            // The room's owner admits (accept) or turns away (reject) the guest named by iqId.
            if (!me.equalsIgnoreCase(room.owner)) {
                req.json(403, error("403", "Only the room's owner answers guests"));
                return;
            }
            if (segs.get(5).equals("accept")) {
                addParticipant(room, State.str(req.json(), "iqId"));
            }
            req.json(200, ok());
        } else {
            req.json(404, error("404", "Unknown resource " + req.path));
        }
    }

    private State.Room room(String jid, String fallback) {
        State.Room room = jid == null ? null : state.rooms.get(jid.toLowerCase());
        if (room == null && fallback != null) {
            for (State.Room r : state.rooms.values()) {
                if (r.jid.equalsIgnoreCase(fallback) || r.jid.startsWith(fallback.toLowerCase() + "@")) {
                    room = r;
                }
            }
        }
        return room;
    }

    private void addParticipant(State.Room room, String jid) {
        if (!contains(room.participants, jid)) {
            room.participants.add(jid);
            for (String member : room.participants) {
                State.Account other = state.account(member);
                if (other != null && !member.equalsIgnoreCase(jid)) {
                    other.roomEvents.add(named(roomEvent("join", room.jid, jid), jid));
                    roomPush(other, "MUC_PARTICIPANT_JOIN", room.jid, jid);
                }
            }
        }
    }

    private void removeParticipant(State.Room room, String jid) {
        // The leaver hears of its own leave as well as the ones who stay.
        List<String> members = new ArrayList<String>(room.participants);
        room.participants.removeIf(p -> p.equalsIgnoreCase(jid));
        for (String member : members) {
            State.Account other = state.account(member);
            if (other != null) {
                other.roomEvents.add(named(roomEvent("leave", room.jid, jid), jid));
                roomPush(other, member.equalsIgnoreCase(jid) ? "MUC_SELF_LEAVE" : "MUC_PARTICIPANT_LEAVE", room.jid, jid);
            }
        }
    }

    private JsonObject named(JsonObject event, String jid) {
        State.Person p = state.findPerson(jid);
        if (p != null) {
            event.addProperty("firstName", State.nz(p.firstName));
            event.addProperty("lastName", State.nz(p.lastName));
        }
        return event;
    }

    private static void roomPush(State.Account member, String type, String roomJid, String jid) {
        if (!member.devices.isEmpty()) {
            Map<String, String> push = new LinkedHashMap<String, String>();
            push.put("type", type);
            push.put("roomJid", roomJid);
            push.put("sender", jid);
            member.pushes.add(push);
        }
    }

    private static JsonObject roomEvent(String action, String roomJid, String jid) {
        JsonObject event = new JsonObject();
        event.addProperty("action", action);
        event.addProperty("roomJid", roomJid);
        event.addProperty("participantNick", jid);
        event.addProperty("inviterJid", jid);
        event.addProperty("createdTs", System.currentTimeMillis());
        return event;
    }

    // ----- helpers -----

    private static boolean contains(List<String> list, String jid) {
        for (String s : list) {
            if (s.equalsIgnoreCase(jid)) {
                return true;
            }
        }
        return false;
    }

    private static void copy(JsonObject from, String key, JsonObject to, String toKey) {
        if (from != null && from.has(key) && !from.get(key).isJsonNull()) {
            to.add(toKey, from.get(key));
        }
    }

    static JsonObject ok() {
        JsonObject status = new JsonObject();
        status.addProperty("code", "200");
        status.addProperty("message", "OK");
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("errorResponse", error);
        return answer;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
