/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Everything the stand-in servers know, seeded from seed.json; callers lock on the instance. */
class State {

    static class Person {
        String userId;
        String password;
        String firstName;
        String lastName;
        String number;
        String extension;
        String mobile;
        String email;
        String groupId;
        String department;
        String title;
        String passwordExpiresDays;
        /** Seed key "chatAccount". */
        boolean chatAccount;

        String impId() {
            return userId;
        }

        String fullName() {
            return (nz(firstName) + " " + nz(lastName)).trim();
        }
    }

    static class CallLog {
        String id;
        String kind;
        String number;
        String name;
        long time;
    }

    static class Voicemail {
        String id;
        String number;
        String name;
        long time;
        long duration;
        boolean read;
    }

    static class Bridge {
        String id;
        String name;
        String number;
        String extension;
        String moderatorPin;
        String securityPin;
        final List<Map<String, String>> conferences = new ArrayList<Map<String, String>>();
    }

    static class Account {
        final Person person;
        final Map<String, Map<String, String>> services = new LinkedHashMap<String, Map<String, String>>();
        final List<CallLog> callLogs = new ArrayList<CallLog>();
        final List<Voicemail> voicemails = new ArrayList<Voicemail>();
        final List<Map<String, String>> locations = new ArrayList<Map<String, String>>();
        final Map<String, String> anywhere = new LinkedHashMap<String, String>();
        final Map<String, String> mobility = new LinkedHashMap<String, String>();
        final List<Map<String, String>> identities = new ArrayList<Map<String, String>>();
        final List<Bridge> bridges = new ArrayList<Bridge>();
        final List<Person> personal = new ArrayList<Person>();
        /** id, tracking id, remote address, state (Active, Held), remote name. */
        final List<String[]> activeCalls = new ArrayList<String[]>();
        final List<String> callSubscriptions = new ArrayList<String>();
        final List<String> callEvents = new ArrayList<String>();
        final Map<String, String> pushRegistrations = new LinkedHashMap<String, String>();
        final Map<String, String> emergencyAddress = new LinkedHashMap<String, String>();
        final List<JsonObject> messages = new ArrayList<JsonObject>();
        final JsonObject presence = new JsonObject();
        final Map<String, String> vcard = new LinkedHashMap<String, String>();
        final List<JsonObject> roomEvents = new ArrayList<JsonObject>();
        /** Lower case. */
        final List<String> presenceSubscriptions = new ArrayList<String>();
        final Map<String, String> devices = new LinkedHashMap<String, String>();
        final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
        String contactStorage;
        long contactStorageTime;
        /** No account has it unless StandInServer.grantClientLicence. */
        boolean clientLicence;

        Account(Person person) {
            this.person = person;
        }
    }

    static class Room {
        String jid;
        String owner;
        final List<String> participants = new ArrayList<String>();
        final JsonObject config = new JsonObject();
    }

    final JsonObject seed;
    final String actionsRoot = "/com.belrito.xsi-actions/";
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<Person> directory = new ArrayList<Person>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    /** Token to user id: telephony login, provisioning, hub, sign-in tokens. */
    final Map<String, String> loginTokens = new LinkedHashMap<String, String>();
    final Map<String, String> ucaasTokens = new LinkedHashMap<String, String>();
    final Map<String, String> hubTokens = new LinkedHashMap<String, String>();
    final Map<String, String> bearerTokens = new LinkedHashMap<String, String>();
    final Map<String, String> webSessions = new LinkedHashMap<String, String>();
    int webSignOnRefusals;
    /** id to [user id, status]. */
    final Map<String, String[]> emergencySessions = new LinkedHashMap<String, String[]>();
    final List<String> heartbeats = new ArrayList<String>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    State(JsonObject seed) {
        this.seed = seed;
        long now = System.currentTimeMillis();
        for (JsonElement e : array(seed, "users")) {
            Person p = person(e.getAsJsonObject());
            Account account = new Account(p);
            accounts.put(p.userId.toLowerCase(), account);
            directory.add(p);
            seedAccount(account, now);
        }
        for (JsonElement e : array(seed, "directory")) {
            directory.add(person(e.getAsJsonObject()));
        }
        for (JsonElement e : array(seed, "callLogs")) {
            JsonObject o = e.getAsJsonObject();
            Account a = account(str(o, "user"));
            if (a != null) {
                CallLog log = new CallLog();
                log.id = nextId();
                log.kind = str(o, "kind");
                log.number = str(o, "number");
                log.name = str(o, "name");
                log.time = now - o.get("minutesAgo").getAsLong() * 60000L;
                a.callLogs.add(log);
            }
        }
        for (JsonElement e : array(seed, "voicemail")) {
            JsonObject o = e.getAsJsonObject();
            Account a = account(str(o, "user"));
            if (a != null) {
                Voicemail vm = new Voicemail();
                vm.id = nextId();
                vm.number = str(o, "number");
                vm.name = str(o, "name");
                vm.duration = o.get("duration").getAsLong();
                vm.time = now - o.get("minutesAgo").getAsLong() * 60000L;
                vm.read = o.get("read").getAsBoolean();
                a.voicemails.add(vm);
            }
        }
        for (JsonElement e : array(seed, "conversations")) {
            JsonObject o = e.getAsJsonObject();
            JsonArray between = o.getAsJsonArray("between");
            String first = between.get(0).getAsString();
            String second = between.get(1).getAsString();
            for (JsonElement m : o.getAsJsonArray("messages")) {
                JsonObject mo = m.getAsJsonObject();
                String from = str(mo, "from");
                String to = from.equalsIgnoreCase(first) ? second : first;
                long time = now - mo.get("minutesAgo").getAsLong() * 60000L;
                deliverChat(from, to, "chat", null, str(mo, "body"), time);
            }
        }
    }

    private void seedAccount(Account a, long now) {
        Person p = a.person;
        JsonObject services = seed.getAsJsonObject("services");
        for (Map.Entry<String, JsonElement> s : services.entrySet()) {
            a.services.put(s.getKey(), toMap(s.getValue().getAsJsonObject()));
        }
        a.anywhere.put("alertAllLocationsForClickToDialCalls", "false");
        for (JsonElement e : array(seed, "anywhereLocations")) {
            Map<String, String> location = toMap(e.getAsJsonObject());
            if ("MOBILE".equals(location.get("phoneNumber"))) {
                location.put("phoneNumber", nz(p.mobile));
            }
            location.put("broadworksCallControl", "false");
            location.put("useDiversionInhibitor", "false");
            location.put("answerConfirmationRequired", "false");
            location.put("outboundAlternateNumber", "");
            a.locations.add(location);
        }
        a.mobility.putAll(toMap(seed.getAsJsonObject("mobility")));
        a.mobility.put("mobilePhoneNumber", nz(p.mobile));
        Map<String, String> identity = new LinkedHashMap<String, String>();
        identity.put("id", "1");
        identity.put("mobileNumber", nz(p.mobile));
        identity.put("active", "true");
        a.identities.add(identity);
        for (JsonElement e : array(seed, "bridges")) {
            JsonObject o = e.getAsJsonObject();
            Bridge b = new Bridge();
            b.id = str(o, "bridgeId");
            b.name = str(o, "name");
            b.number = str(o, "number");
            b.extension = str(o, "extension");
            b.moderatorPin = str(o, "moderatorPin");
            b.securityPin = str(o, "securityPin");
            a.bridges.add(b);
        }
        StringBuilder storage = new StringBuilder("<contacts timestamp=\"" + now + "\">");
        int contactId = 0;
        for (JsonElement e : array(seed, "personalContacts")) {
            Person contact = person(e.getAsJsonObject());
            a.personal.add(contact);
            // The messaging server's contact storage starts with the same personal contacts.
            storage.append("<contact id=\"c").append(++contactId).append("\"><display_name>").append(contact.fullName())
                    .append("</display_name><first_name>").append(nz(contact.firstName)).append("</first_name><last_name>")
                    .append(nz(contact.lastName)).append("</last_name><communication type=\"home_phone\">")
                    .append(nz(contact.number)).append("</communication></contact>");
        }
        a.contactStorage = storage.append("</contacts>").toString();
        a.contactStorageTime = now;
        a.presence.addProperty("jid", p.impId());
        a.presence.addProperty("show", "online");
        a.presence.addProperty("priority", 0);
        a.presence.addProperty("status", "");
        a.vcard.put("jid", p.impId());
        a.vcard.put("sipURI", p.userId);
        a.emergencyAddress.put("street", "Bahnhofstrasse 1");
        a.emergencyAddress.put("city", "Zurich");
        a.emergencyAddress.put("postalCode", "8001");
        a.emergencyAddress.put("country", "CH");
    }

    // ----- look-ups -----

    Account account(String userId) {
        return userId == null ? null : accounts.get(userId.toLowerCase());
    }

    /** Null when neither the password nor an issued sign-in token matches. */
    Account authenticate(String userId, String password) {
        Account a = account(userId);
        if (a == null || password == null) {
            return null;
        }
        if (password.equals(a.person.password)) {
            return a;
        }
        String owner = bearerTokens.get(password);
        return owner != null && owner.equalsIgnoreCase(a.person.userId) ? a : null;
    }

    Person findPerson(String id) {
        if (id == null) {
            return null;
        }
        for (Person p : directory) {
            if (id.equalsIgnoreCase(p.userId) || id.equalsIgnoreCase(p.email)) {
                return p;
            }
        }
        return null;
    }

    JsonObject accessCode(String code) {
        if (code == null) {
            return null;
        }
        for (JsonElement e : array(seed, "accessCodes")) {
            JsonObject o = e.getAsJsonObject();
            if (code.equalsIgnoreCase(str(o, "code")) || code.equalsIgnoreCase(str(o, "spcode"))) {
                return o;
            }
        }
        return null;
    }

    // ----- messaging -----

    /** Sender's copy marked sent, receiver's unread; the thread id is the other side's id (or the room id). */
    JsonObject deliverChat(String from, String to, String type, String customType, String body, long time) {
        return deliverChat(null, from, to, type, customType, body, time);
    }

    /** msgId null: a new one. */
    JsonObject deliverChat(String msgId, String from, String to, String type, String customType, String body, long time) {
        return deliver(msgId, from, to, null, null, type, customType, body, time);
    }

    /** The sender and each member get one copy, in the given thread, or a new one named by the message id. */
    void deliverBroadcast(String msgId, String thread, String from, List<String> members, String type, String body, long time) {
        deliver(msgId, from, null, members, thread, type, null, body, time);
    }

    private JsonObject deliver(String msgId, String from, String to, List<String> members, String thread, String type, String customType, String body, long time) {
        String id = msgId != null && !msgId.isEmpty() ? msgId : "msg" + nextId();
        JsonObject sent = null;
        Room room = rooms.get(to == null ? "" : to.toLowerCase());
        List<String> receivers = new ArrayList<String>();
        JsonArray group = new JsonArray();
        if (room != null) {
            receivers.addAll(room.participants);
        } else if (members != null) {
            receivers.add(from);
            receivers.addAll(members);
            // Each copy of a group message names its members (the sender among them), as replies read them.
            for (String member : receivers) {
                JsonObject jid = new JsonObject();
                jid.addProperty("jid", member);
                group.add(jid);
            }
        } else {
            receivers.add(from);
            receivers.add(to);
        }
        for (String receiver : receivers) {
            Account a = account(receiver);
            if (a == null) {
                continue;
            }
            boolean isSender = receiver.equalsIgnoreCase(from);
            JsonObject m = new JsonObject();
            m.addProperty("msgid", id);
            m.addProperty("thread_id", room != null ? room.jid : members != null ? (thread != null ? thread : id) : (isSender ? to : from));
            m.addProperty("type", type);
            if (customType != null) {
                m.addProperty("customType", customType);
            }
            m.addProperty("from", from);
            m.addProperty("to", to);
            if (room != null) {
                m.addProperty("participant", from);
            }
            m.addProperty("body", body);
            if (group.size() > 0) {
                m.add("members", group);
            }
            m.addProperty("isSender", isSender);
            m.addProperty("read", isSender);
            m.addProperty("msgStatus", 2);
            m.addProperty("createdTs", time);
            m.addProperty("updatedTs", time);
            a.messages.add(m);
            if (isSender) {
                sent = m;
            } else if (!a.devices.isEmpty()) {
                a.pushes.add(chatPush(a, m, room != null));
            }
        }
        return sent;
    }

    /** In the keys the app's push handler reads. */
    private Map<String, String> chatPush(Account a, JsonObject m, boolean room) {
        int unread = 0;
        for (JsonObject o : a.messages) {
            if (!o.get("read").getAsBoolean()) {
                unread++;
            }
        }
        Map<String, String> push = new LinkedHashMap<String, String>();
        push.put("type", "NewText");
        push.put("sender", str(m, "from"));
        Account sender = account(str(m, "from"));
        if (sender != null) {
            push.put("display-name", sender.person.fullName());
        }
        push.put("threadId", str(m, "thread_id"));
        push.put("msgId", str(m, "msgid"));
        push.put("body", str(m, "body"));
        push.put("msg-type", room ? "groupchat" : str(m, "type"));
        if (m.has("customType")) {
            push.put("customType", str(m, "customType"));
        }
        push.put("badge", Integer.toString(unread));
        return push;
    }

    // ----- helpers -----

    String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    String newToken(String prefix) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** No characters that need encoding. */
    static String ucaasId(String userId) {
        return "ucaas-" + userId.toLowerCase().replaceAll("[^a-z0-9.-]", ".");
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    static Map<String, String> toMap(JsonObject o) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            map.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        return map;
    }

    private static Person person(JsonObject o) {
        Person p = new Person();
        p.userId = str(o, "userId");
        p.password = str(o, "password");
        p.firstName = str(o, "firstName");
        p.lastName = str(o, "lastName");
        p.number = str(o, "number");
        p.extension = str(o, "extension");
        p.mobile = str(o, "mobile");
        p.email = str(o, "email");
        p.groupId = str(o, "groupId");
        p.department = str(o, "department");
        p.title = str(o, "title");
        p.passwordExpiresDays = str(o, "passwordExpiresDays");
        p.chatAccount = o.has("chatAccount") && o.get("chatAccount").getAsBoolean();
        return p;
    }
}
