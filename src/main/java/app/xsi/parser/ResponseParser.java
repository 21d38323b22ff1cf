/*
 * Turns XSI server XML answers into model objects. Each parse method first hands its reader to
 * root, which reads the whole stream into a string, parses it with namespace prefixes kept in node
 * names, and throws on empty, unparsable or ErrorInfo documents. The method then picks values with
 * text, bool, all and children, which match elements by local name at any depth. Lookups accept
 * alternative names and take the first name that matches, so a missing element yields null, false,
 * -1 or 0 rather than an error. Each call consumes its reader, and the class keeps no state
 * between calls.
 */
package app.xsi.parser;

import android.text.TextUtils;
import android.util.Base64;

import app.xsi.CallPathCodes;
import app.xsi.calllog.AccountInfo;
import app.xsi.calllog.CallLogEntry;
import app.xsi.contacts.ContactInfo;
import app.xsi.error.EmptyResponseException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.SearchError;
import app.xsi.url.AuthResult;

import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.a;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.belrito.android.xsilibrary.core.d_2;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.f_2;
import com.belrito.android.xsilibrary.core.h_2;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.j_2;
import com.belrito.android.xsilibrary.core.k_2;
import com.belrito.android.xsilibrary.core.l;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.android.xsilibrary.core.n;
import com.belrito.android.xsilibrary.core.o;
import com.belrito.android.xsilibrary.core.q;
import com.belrito.android.xsilibrary.core.t;
import com.belrito.android.xsilibrary.core.u;
import com.belrito.android.xsilibrary.core.v;
import com.belrito.android.xsilibrary.core.x;
import com.belrito.android.xsilibrary.core.y;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XSI server's XML answers into the client's models. Element names follow the XSI
 * schema (namespaces ignored); a missing element reads as null/false. A null reader throws
 * EmptyResponseException, an ErrorInfo document (summary, errorCode) InvalidResponseException.
 * Directory searches read directoryDetails/userDetails records and totalAvailableRecords.
 */
public class ResponseParser {

    // ----- helpers -----

    private static String readAll(Reader reader) throws SearchError {
        // A null reader means no body at all and is reported as EmptyResponseException, which is a
        // different case from the read failure below.
        if (reader == null) {
            throw new EmptyResponseException();
        }
        try {
            StringBuilder builder = new StringBuilder();
            // The body is read in 1024-char chunks until read returns -1 at end of stream; root
            // and checkError need the whole body as one string.
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, n);
            }
            return builder.toString();
        } catch (IOException e) {
            // I/O failures are wrapped in a plain SearchError with the cause kept, not in one of
            // its subclasses.
            throw new SearchError("Unable to read the response", e);
        }
    }

    /**
     * Parses the document; an ErrorInfo root becomes InvalidResponseException.
     */
    private static Element root(Reader reader) throws SearchError {
        // The reader is fully consumed here, so callers cannot reread it; a body of only
        // whitespace counts as empty.
        String text = readAll(reader).trim();
        if (text.isEmpty()) {
            throw new EmptyResponseException();
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With namespace awareness off, element names keep any prefix such as xsi:callId,
            // which is why every lookup compares local(...) instead of the raw node name.
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(text)));
            root = document.getDocumentElement();
        } catch (Exception e) {
            // Any parse failure, checked or runtime, becomes InvalidResponseException with code -1
            // and the parser's message appended.
            throw new InvalidResponseException(new y(-1, "Invalid response: " + e.getMessage()));
        }
        // An ErrorInfo root is a server-side error, not data: errorCode falls back to -1 when
        // missing or non-numeric, and summary may be null.
        if ("ErrorInfo".equals(local(root))) {
            String code = text(root, "errorCode");
            throw new InvalidResponseException(new y(toInt(code, -1), text(root, "summary")));
        }
        return root;
    }

    /**
     * Strips a namespace prefix: 'xsi:callId' gives 'callId', and a name without a colon is
     * returned as is.
     */
    private static String local(Node node) {
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Searches all descendants at any depth in document order, not including the parent itself.
     * Nested records of the same name are all returned, outer before inner.
     */
    private static List<Element> all(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(local(nodes.item(i)))) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /**
     * Only direct child elements are kept; text, comment and other node types are skipped.
     */
    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static boolean isLeaf(Element element) {
        return children(element).isEmpty();
    }

    /**
     * Each name is tried in turn. If parent itself has that local name and no child elements, its
     * own text is used; otherwise the first matching descendant in document order is used, even
     * one with children, whose concatenated text then comes back. Example: text(bridge,
     * "isActive", "enabled") returns the isActive text if any isActive exists and only then looks
     * for enabled. A null parent or no match gives null, so callers can pass an optional element.
     */
    private static String text(Element parent, String... names) {
        if (parent == null) {
            return null;
        }
        for (String name : names) {
            if (name.equals(local(parent)) && isLeaf(parent)) {
                return parent.getTextContent().trim();
            }
            List<Element> found = all(parent, name);
            if (!found.isEmpty()) {
                return found.get(0).getTextContent().trim();
            }
        }
        return null;
    }

    private static boolean bool(Element parent, String... names) {
        // Only the text 'true' in any letter case gives true; missing text, '1' or any other value
        // gives false.
        return "true".equalsIgnoreCase(text(parent, names));
    }

    /**
     * Null, empty and non-integer text all give the fallback, and surrounding whitespace is
     * allowed: ' 42 ' gives 42, 'abc' gives fallback.
     */
    private static int toInt(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String lastSegment(String path) {
        if (path == null) {
            return null;
        }
        // Keeps what follows the last slash: 'a/b/123' gives '123', and a path without a slash is
        // returned unchanged.
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** "tel:+4121..." or "sip:..." becomes the bare address. */
    private static String stripScheme(String address) {
        if (address == null) {
            return null;
        }
        // A colon counts as a scheme separator only among the first four characters. 'tel:100'
        // gives '100' and 'sip:user@host' gives 'user@host', while an address whose first colon
        // comes later is returned unchanged.
        int colon = address.indexOf(':');
        return colon >= 0 && colon < 4 ? address.substring(colon + 1) : address;
    }

    private static long toTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Plain digits are taken as epoch milliseconds first; anything else falls through to the
        // date patterns.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // ISO form, e.g. 2024-05-01T10:00:00.000+02:00
        }
        // Patterns are tried from most to least precise, and the last has no zone, so it is read
        // in the default time zone. A pattern the platform rejects throws IllegalArgumentException
        // and is skipped like a mismatch. Each attempt builds its own SimpleDateFormat, so nothing
        // is shared between calls.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
            } catch (ParseException | IllegalArgumentException e) {
                // next pattern
            }
        }
        // Empty or unrecognised times read as 0 instead of failing the whole record.
        return 0;
    }

    /**
     * Each field takes the first matching name at any depth within the record; the phonetic,
     * number and mobile fields accept alternative element names.
     */
    private static ContactInfo toContact(Element record) {
        ContactInfo contact = new ContactInfo();
        contact.setUserId(text(record, "userId"));
        contact.setFirstName(text(record, "firstName"));
        contact.setLastName(text(record, "lastName"));
        contact.setPhoneticFirstName(text(record, "hiraganaFirstName", "phoneticFirstName"));
        contact.setPhoneticLastName(text(record, "hiraganaLastName", "phoneticLastName"));
        contact.setNumber(text(record, "number", "phoneNumber"));
        contact.setExtension(text(record, "extension"));
        contact.setMobileNumber(text(record, "mobile", "mobileNo"));
        contact.setEmail(text(record, "emailAddress"));
        contact.setImpId(text(record, "impId"));
        contact.setDepartment(text(record, "department"));
        contact.setTitle(text(record, "title"));
        contact.setGroupId(text(record, "groupId"));
        contact.setBridgeId(text(record, "bridgeId"));
        contact.setDisplayName(text(record, "displayName"));
        return contact;
    }

    /** Adds the directory records to contacts; returns the server's total, or the count read. */
    private static int readContacts(Element root, List<ContactInfo> contacts) {
        // directoryDetails records take precedence, and userDetails is read only when the document
        // has none, so the two kinds are never mixed.
        List<Element> records = all(root, "directoryDetails");
        if (records.isEmpty()) {
            records = all(root, "userDetails");
        }
        for (Element record : records) {
            // Records are appended to the caller's list, so repeated calls for successive pages
            // accumulate.
            contacts.add(toContact(record));
        }
        // The server total can exceed the records read: with 25 records and totalAvailableRecords
        // 130 the result is 130, and with a missing or non-numeric total it is 25.
        return toInt(text(root, "totalAvailableRecords"), records.size());
    }

    // ----- errors, versions -----

    public void checkError(Reader response) throws SearchError {
        // A null reader still throws EmptyResponseException, but an empty or ordinary body returns
        // silently; only a body containing the text ErrorInfo is parsed.
        String text = readAll(response).trim();
        if (text.contains("ErrorInfo")) {
            // root is called only for its exceptions. An ErrorInfo root throws
            // InvalidResponseException, malformed XML also throws, and a well-formed body that
            // merely mentions ErrorInfo elsewhere returns normally.
            root(new StringReader(text));
        }
    }

    /** Versions document: bearerEnabled/ssoEnabled flags (or bearer/sso). */
    public AuthResult parseAuthResult(Reader response) throws SearchError {
        Element root = root(response);
        // Each flag takes the long name first and the short name as fallback, and an absent flag
        // means false.
        return new AuthResult(bool(root, "bearerEnabled", "bearer"), bool(root, "ssoEnabled", "sso"));
    }

    /** Versions document: release (or serverVersion) and version elements. */
    public h_2 parseServerVersions(Reader response) throws SearchError {
        Element root = root(response);
        List<String> versions = new ArrayList<String>();
        // Every version element at any depth is collected in document order.
        for (Element version : all(root, "version")) {
            versions.add(version.getTextContent().trim());
        }
        String release = text(root, "release", "serverVersion");
        // With no release element, the first listed version is used as the release; with neither,
        // release is null.
        if (release == null && !versions.isEmpty()) {
            release = versions.get(0);
        }
        return new h_2(release, versions);
    }

    // ----- conference bridges -----

    /** MeetMeConferencing: conferenceBridge records (bridgeId, name, phoneNumber, extension, isActive, uri). */
    public ArrayList<AccountInfo> parseAccounts(Reader response) throws SearchError {
        Element root = root(response);
        ArrayList<AccountInfo> bridges = new ArrayList<AccountInfo>();
        for (Element bridge : all(root, "conferenceBridge")) {
            // A bridge without isActive or enabled counts as active; only an explicit value other
            // than 'true' marks it inactive.
            String active = text(bridge, "isActive", "enabled");
            bridges.add(new AccountInfo(text(bridge, "bridgeId"), text(bridge, "name"), text(bridge, "phoneNumber"), text(bridge, "extension"),
                    active == null || "true".equalsIgnoreCase(active), text(bridge, "uri", "bridgeUri")));
        }
        return bridges;
    }

    private static CallLogEntry toConference(Element conference, AccountInfo account) {
        // The name prefers title over name, and the URI prefers uri over conferenceUri;
        // fillConference then fills the remaining fields.
        CallLogEntry entry = new CallLogEntry(text(conference, "title", "name"), text(conference, "uri", "conferenceUri"), account);
        fillConference(conference, entry);
        return entry;
    }

    private static void fillConference(Element conference, CallLogEntry entry) {
        // Most fields are overwritten only when present, so parseCallLogDetails can refresh an
        // existing entry without clearing values the new document lacks; ownConferenceId is the
        // exception and is always reassigned.
        String id = text(conference, "conferenceId");
        if (id != null) {
            entry.setConferenceId(id);
        }
        String moderatorId = text(conference, "moderatorId", "ownConferenceId");
        // Without moderatorId or ownConferenceId, the current conference id is used, which may
        // have been set earlier or may be null.
        entry.setOwnConferenceId(moderatorId != null ? moderatorId : entry.getConferenceId());
        String pin = text(conference, "moderatorPin", "securityPin");
        if (pin != null) {
            entry.setSecurityPin(pin);
        }
        // A title here replaces the name given to the constructor, which matters mainly when an
        // existing entry is refreshed.
        String title = text(conference, "title");
        if (title != null) {
            entry.setName(title);
        }
        AccountInfo bridge = entry.getBridge();
        // A dial string is built only when both the bridge number and the conference id are known;
        // number 100 and id 42 give '100,,42#'.
        if (bridge != null && bridge.getNumber() != null && entry.getConferenceId() != null) {
            entry.setConfCall(bridge.getNumber() + ",," + entry.getConferenceId() + "#");
        }
    }

    /** The conferences of one bridge. */
    public ArrayList<CallLogEntry> parseCallLogs(Reader response, AccountInfo account) throws SearchError {
        Element root = root(response);
        ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();
        // Conference elements at any depth are each converted with the same bridge account.
        for (Element conference : all(root, "conference")) {
            entries.add(toConference(conference, account));
        }
        return entries;
    }

    /** The conference the server created for callId. */
    public CallLogEntry parseCallLogEntry(String callId, AccountInfo account, Reader response, String date) throws SearchError {
        Element root = root(response);
        // The document root is treated as the single conference record.
        CallLogEntry entry = toConference(root, account);
        // Without a title or name in the answer, the callId given by the caller becomes the name.
        if (entry.getName() == null) {
            entry.setName(callId);
        }
        // lastRead comes from the caller's date, not from the response.
        entry.setLastRead(date);
        return entry;
    }

    public void parseCallLogDetails(Reader response, CallLogEntry entry) throws SearchError {
        // Updates entry in place; fillConference decides which fields may change.
        fillConference(root(response), entry);
    }

    // ----- services -----

    /** Services: service records (name, uri). */
    public n parseServiceSettings(Reader response) throws SearchError {
        Element root = root(response);
        n services = new n();
        for (Element service : all(root, "service")) {
            // Each service contributes its name and uri, either of which may be null.
            services.a(text(service, "name"), text(service, "uri"));
        }
        return services;
    }

    /** Services: the ids (CallPathCodes) of the assigned services. */
    public m parseCallDetails(Reader response) throws SearchError {
        Element root = root(response);
        Set<Integer> ids = new HashSet<Integer>();
        List<String> names = new ArrayList<String>();
        for (Element service : all(root, "service")) {
            String name = text(service, "name");
            // Services without a name are skipped entirely.
            if (name == null) {
                continue;
            }
            names.add(name);
            // Spaces are removed before the lookup, so 'Call Forwarding Always' is looked up as
            // 'CallForwardingAlways'. Names with no known id (-1) stay in names but not in ids,
            // and the set drops duplicate ids.
            int id = CallPathCodes.idFor(name.replace(" ", ""));
            if (id != -1) {
                ids.add(id);
            }
        }
        return new m(ids, names);
    }

    public boolean parseFeatureActive(Reader response, int serviceType) throws SearchError {
        // True only when the first active element found reads 'true'.
        return bool(root(response), "active");
    }

    public boolean parseVoiceMessagingActive(Reader response) throws SearchError {
        return bool(root(response), "active");
    }

    /** A service document: active, number (remoteOfficeNumber/phoneNumber), extraSettings, options. */
    public i_2 parseServiceOption(Reader response, int serviceType) throws SearchError {
        Element root = root(response);
        // The number tries remoteOfficeNumber, then phoneNumber, then number, which covers both
        // names RequestFactory writes; missing or non-numeric options give -1.
        return new i_2(bool(root, "active"), text(root, "remoteOfficeNumber", "phoneNumber", "number"), bool(root, "extraSettings", "ringSplash"),
                toInt(text(root, "options"), -1));
    }

    /** The leaf elements of the document as entries (name, value). */
    public ArrayList<d_2> parseAvailableServices(Reader response) throws SearchError {
        Element root = root(response);
        ArrayList<d_2> entries = new ArrayList<d_2>();
        // Only direct children of the root that have no child elements become entries;
        // getAttribute gives an empty string when uri is absent.
        for (Element child : children(root)) {
            if (isLeaf(child)) {
                entries.add(new d_2(local(child), child.getTextContent().trim(), child.getAttribute("uri")));
            }
        }
        return entries;
    }

    public o parseMessageDetails(Reader response) throws SearchError {
        Element root = root(response);
        // The root's local name and its direct leaf children are passed on; nested elements are
        // ignored.
        o details = new o(local(root));
        for (Element element : children(root)) {
            if (isLeaf(element)) {
                details.d(local(element), element.getTextContent().trim());
            }
        }
        return details;
    }

    public String parseCallRecordingStatus(Reader response) throws SearchError {
        // Returns null when the document has no recordingMode.
        return text(root(response), "recordingMode");
    }

    /** FeatureAccessCode records (codeName, code). */
    public q parseSubscriberPackage(Reader response) throws SearchError {
        Element root = root(response);
        q codes = new q();
        // FeatureAccessCode elements are found at any depth, and either part of a pair may be
        // null.
        for (Element fac : all(root, "FeatureAccessCode")) {
            codes.a(text(fac, "codeName"), text(fac, "code"));
        }
        return codes;
    }

    /** PersonalAssistant: presence, enableTransferToAttendant, attendantNumber, ringSplash, expirationTime. */
    public t parsePreferences(Reader response) throws SearchError {
        Element root = root(response);
        // Absent flags read false and absent texts null; expirationTime is passed through as text,
        // unparsed.
        return new t(text(root, "presence"), bool(root, "enableTransferToAttendant"), text(root, "attendantNumber"), bool(root, "ringSplash"),
                text(root, "expirationTime"));
    }

    /** The leaf elements of the document, name to text. */
    public HashMap<String, String> parseUserProperties(Reader response) throws SearchError {
        Element root = root(response);
        HashMap<String, String> values = new HashMap<String, String>();
        // Every descendant leaf at any depth is included, keyed by local name; when two leaves
        // share a name, the later one in document order overwrites the earlier.
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (isLeaf(element)) {
                values.put(local(element), element.getTextContent().trim());
            }
        }
        return values;
    }

    /** The user's collaborate bridge: bridgeId, phoneNumber, extension, moderatorPin, attendeePin. */
    public v parseVoiceMailSettings(Reader response) throws SearchError {
        Element root = root(response);
        // Each value except extension accepts a second element name as fallback.
        return new v(text(root, "bridgeId", "id"), text(root, "phoneNumber"), text(root, "extension"), text(root, "moderatorPin", "leaderPin"),
                text(root, "attendeePin", "participantPin"));
    }

    // ----- anywhere, mobility -----

    private static c_2 toLocation(Element location) {
        c_2 result = new c_2();
        // Each location field is read under a single element name, and its flags default to false
        // when absent.
        result.j(text(location, "phoneNumber"));
        result.g(text(location, "description"));
        result.i(bool(location, "active"));
        result.f(bool(location, "broadworksCallControl"));
        result.k(bool(location, "useDiversionInhibitor"));
        result.n(bool(location, "answerConfirmationRequired"));
        result.h(text(location, "outboundAlternateNumber"));
        return result;
    }

    /** BroadWorksAnywhere: alertAllLocationsForClickToDialCalls and location records. */
    public b parseDetailedSettings(Reader response) throws SearchError {
        Element root = root(response);
        b anywhere = new b();
        anywhere.c(bool(root, "alertAllLocationsForClickToDialCalls"));
        // Location elements are collected at any depth in document order.
        for (Element location : all(root, "location")) {
            anywhere.a().add(toLocation(location));
        }
        return anywhere;
    }

    public c_2 parsePersonalInfo(Reader response) throws SearchError {
        // The whole document is read as one location.
        return toLocation(root(response));
    }

    /** BroadWorksMobility: active, phonesToRing, mobilePhoneNumber, alertClickToDialCalls. */
    public e_2 parseSubscriberInfo(Reader response, boolean isDesktopLogin) throws SearchError {
        Element root = root(response);
        // The mobile number tries mobilePhoneNumber, then mobileNumber, then phoneNumber.
        e_2 mobility = new e_2(bool(root, "active"), text(root, "phonesToRing"), text(root, "mobilePhoneNumber", "mobileNumber", "phoneNumber"));
        // alertClickToDialCalls is always read here, while buildPreferencesRequest writes it back
        // only when isDesktopLogin is true.
        mobility.g(bool(root, "alertClickToDialCalls"));
        return mobility;
    }

    public f_2 parseDeviceList(Reader response) throws SearchError {
        Element root = root(response);
        // The id falls back to mobileIdentityId, and the number falls back to phoneNumber.
        return new f_2(text(root, "id", "mobileIdentityId"), text(root, "mobileNumber", "phoneNumber"), bool(root, "active"));
    }

    /** mobileIdentity records: id, mobileNumber, uri, active. */
    public ArrayList<a> parseCallForwardingRules(Reader response) throws SearchError {
        Element root = root(response);
        ArrayList<a> identities = new ArrayList<a>();
        for (Element identity : all(root, "mobileIdentity")) {
            // An identity without an id uses its mobileNumber as id, and active also accepts
            // enabled.
            identities.add(new a(text(identity, "id", "mobileNumber"), text(identity, "mobileNumber", "phoneNumber"), text(identity, "uri"),
                    bool(identity, "active", "enabled")));
        }
        return identities;
    }

    /** The phone numbers listed in the document. */
    public List<String> parseGroups(Reader response) throws SearchError {
        Element root = root(response);
        List<String> numbers = new ArrayList<String>();
        // Every phoneNumber element at any depth is listed, trimmed and in document order,
        // duplicates included.
        for (Element number : all(root, "phoneNumber")) {
            numbers.add(number.getTextContent().trim());
        }
        return numbers;
    }

    // ----- profile -----

    /** Calls: call records, each with its callId. */
    public CallList parseCalls(Reader response) throws SearchError {
        Element root = root(response);
        List<String> ids = new ArrayList<String>();
        for (Element call : all(root, "call")) {
            String id = text(call, "callId");
            // Calls with a missing or empty callId are skipped, so the list may be shorter than
            // the number of call records.
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return new CallList(ids);
    }

    /** Call: callId and remoteParty (name, address as a tel: or sip: URI). */
    public CallDetails parseCall(Reader response) throws SearchError {
        Element root = root(response);
        List<Element> parties = all(root, "remoteParty");
        // Only the first remoteParty counts. With none, party is null, and text returns null for
        // both name and address instead of throwing.
        Element party = parties.isEmpty() ? null : parties.get(0);
        return new CallDetails(text(root, "callId"), text(party, "name"), stripScheme(text(party, "address")));
    }

    public k_2 parseAccount(Reader response) throws SearchError {
        Element root = root(response);
        // Each field is read under one name anywhere in the document.
        return new k_2(text(root, "userId"), text(root, "groupId"), text(root, "serviceProvider"), text(root, "firstName"), text(root, "lastName"),
                text(root, "number"), text(root, "extension"));
    }

    /** Profile: details (userId, names, number, extension, impId), passwordExpiresDays, fac, registrations. */
    public UserProfileData parseUserProfile(Reader response) throws SearchError {
        Element root = root(response);
        UserProfileData profile = new UserProfileData();
        profile.setUserId(text(root, "userId"));
        profile.setGroupId(text(root, "groupId"));
        profile.setServiceProvider(text(root, "serviceProvider"));
        profile.setFirstName(text(root, "firstName"));
        profile.setLastName(text(root, "lastName"));
        profile.setOwnPhoneNumber(text(root, "number"));
        profile.setExtension(text(root, "extension"));
        profile.setImpId(text(root, "impId"));
        profile.setPasswordExpiresDays(text(root, "passwordExpiresDays"));
        profile.setPortalPasswordChange(text(root, "portalPasswordChange"));
        profile.setFac(text(root, "fac"));
        List<String> registrations = new ArrayList<String>();
        for (Element registration : all(root, "registration")) {
            // Each registration contributes endpointType, or uri when that is missing, or null
            // when both are missing.
            registrations.add(text(registration, "endpointType", "uri"));
        }
        profile.setRegistrations(registrations);
        return profile;
    }

    /** AccessDevices: accessDevice records (deviceType, deviceName, deviceLevel, deviceUrl, userName, password). */
    public List<AccessDevice> parseAccessDevices(Reader response) throws SearchError {
        Element root = root(response);
        List<AccessDevice> devices = new ArrayList<AccessDevice>();
        for (Element device : all(root, "accessDevice")) {
            devices.add(new AccessDevice(text(device, "deviceType"), text(device, "deviceName"), text(device, "deviceLevel"),
                    text(device, "deviceUrl", "deviceManagementUrl"), text(device, "userName"), text(device, "password")));
        }
        return devices;
    }

    // ----- directory -----

    public void parseEnterpriseContacts(Reader response, List<ContactInfo> contacts) throws SearchError {
        // Enterprise and group contacts share readContacts, and the server total it returns is not
        // passed on.
        readContacts(root(response), contacts);
    }

    public void parseGroupContacts(Reader response, List<ContactInfo> contacts) throws SearchError {
        readContacts(root(response), contacts);
    }

    /** Adds the page's contacts; returns the total the server reports for the search. */
    public int parseUserSearch(Reader response, List<ContactInfo> contacts, u source) throws SearchError {
        return readContacts(root(response), contacts);
    }

    /** The call-through number the server assigned. */
    public String parseDirectoryResult(Reader response) throws SearchError {
        // Tries phoneNumber, then number, then address, and drops a short scheme prefix such as
        // 'tel:'.
        return stripScheme(text(root(response), "phoneNumber", "number", "address"));
    }

    /** The device's answer: the token its config download takes (XsiSessionManager.requestConfig). */
    public String parseDisplayName(Reader response) throws SearchError {
        // token wins over displayName, which wins over name.
        return text(root(response), "token", "displayName", "name");
    }

    public String parseSessionCookie(Reader response) throws SearchError {
        // token is preferred and value is the fallback; the result is null when neither is
        // present.
        return text(root(response), "token", "value");
    }

    // ----- calls -----

    /** CallStartInfo: callId, externalTrackingId. */
    public j_2 parseCallbackResult(Reader response) throws SearchError {
        Element root = root(response);
        // Either id is null when the answer lacks it.
        return new j_2(text(root, "callId"), text(root, "externalTrackingId"));
    }

    private static l toMessage(Element info) {
        l entry = new l();
        // messageId, or callLogId when it is absent, may be a path, and only its last segment is
        // kept: '/x/y/7' gives '7'.
        entry.a(lastSegment(text(info, "messageId", "callLogId")));
        // The address falls back to phoneNumber and loses its scheme prefix.
        entry.b(stripScheme(text(info, "address", "phoneNumber")));
        entry.c(text(info, "name"));
        entry.d(text(info, "userId"));
        // time may be epoch milliseconds or an ISO timestamp, and unreadable values give 0; a
        // missing or non-numeric duration also gives 0.
        entry.e(toTime(text(info, "time")));
        entry.o(toInt(text(info, "duration"), 0));
        String read = text(info, "read");
        // A missing read means unread, and any value other than 'false' in any case counts as
        // read, so 'yes' reads as true.
        entry.g(read != null && !"false".equalsIgnoreCase(read));
        return entry;
    }

    /** VoiceMessagingMessages: messageInfo records (messageId, duration, callingPartyInfo, time, read). */
    public ArrayList<l> parseCallServices(Reader response) throws SearchError {
        Element root = root(response);
        ArrayList<l> messages = new ArrayList<l>();
        // messageInfo records are collected at any depth in document order.
        for (Element info : all(root, "messageInfo")) {
            messages.add(toMessage(info));
        }
        return messages;
    }

    /** CallLogs: placed, received and missed lists of callLogsEntry records. */
    public CallLogData parseCallLogList(Reader response) throws SearchError {
        Element root = root(response);
        CallLogData data = new CallLogData();
        // kinds and codes are parallel arrays: index i pairs an element name with its kind code,
        // so both arrays must change together.
        String[] kinds = {"placed", "received", "missed"};
        int[] codes = {l.KIND_PLACED, l.KIND_RECEIVED, l.KIND_MISSED};
        for (int i = 0; i < kinds.length; i++) {
            // Entries are added grouped by kind, placed first, then received, then missed; they
            // are not merged by time.
            for (Element list : all(root, kinds[i])) {
                // Because all searches at any depth, a callLogsEntry nested deeper inside a list
                // still counts.
                for (Element record : all(list, "callLogsEntry")) {
                    l entry = toMessage(record);
                    // Each call log entry is passed true to h and its kind code to i; messages
                    // from parseCallServices get neither call.
                    entry.h(true);
                    entry.i(codes[i]);
                    data.getCallLogs().add(entry);
                }
            }
        }
        return data;
    }

    /** VoiceMessage: messageMediaContent (mediaType, content in base64). */
    public x parseMessage(Reader response) throws SearchError {
        Element root = root(response);
        String content = text(root, "content");
        // Missing or empty content gives null bytes. Otherwise Base64.decode runs, and malformed
        // input throws IllegalArgumentException, which is not a SearchError.
        byte[] bytes = TextUtils.isEmpty(content) ? null : Base64.decode(content, Base64.DEFAULT);
        // The messageId is reduced to its last path segment, as in toMessage.
        return new x(lastSegment(text(root, "messageId")), text(root, "mediaType"), bytes);
    }
}
