/*
 * Parses the server's address-book XML once into a snapshot. The snapshot holds the raw text, the
 * root timestamp, the contacts, and one list of phone numbers per contact. parse reads the direct
 * child elements of each contact element and fills name fields. It sorts each non-empty
 * communication value by its type attribute into email, jid, mobile number or plain number. The
 * contact list and the number lists are filled in step, so getNumbers(i) belongs to
 * getContacts().get(i).
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The user's server-side address book ("contact storage"): the XML document as the messaging
 * server holds it, and the contacts it lists.
 * <pre>
 * &lt;contacts timestamp="..."&gt;
 *   &lt;contact id="..."&gt;&lt;display_name&gt;..&lt;/display_name&gt;
 *     &lt;communication type="home_phone"&gt;..&lt;/communication&gt; ...&lt;/contact&gt;
 * &lt;/contacts&gt;
 * </pre>
 */
public class ContactStorage {

    /**
     * The input exactly as given, returned by getXml.
     */
    private final String xml;
    /**
     * The root's timestamp attribute; an empty string when the attribute is absent, as DOM
     * getAttribute returns.
     */
    private final String timestamp;
    private final List<Contact2> contacts;
    /**
     * Parallel to contacts: entry i holds the phone numbers of contact i, in document order.
     */
    private final List<List<String>> numbers;

    private ContactStorage(String xml, String timestamp, List<Contact2> contacts, List<List<String>> numbers) {
        this.xml = xml;
        this.timestamp = timestamp;
        this.contacts = contacts;
        this.numbers = numbers;
    }

    /**
     * Parses the document; null for an empty one. A malformed document throws.
     */
    public static ContactStorage parse(String xml) throws Exception {
        // Covers both null and "", so callers must handle a null result.
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references are kept as nodes rather than replaced with their text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // External entities are never loaded
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = builder.parse(new InputSource(new StringReader(xml)));
        Element root = document.getDocumentElement();
        List<Contact2> contacts = new ArrayList<>();
        List<List<String>> numbers = new ArrayList<>();
        // Matches contact elements at any depth under the root, in document order, not only direct
        // children.
        NodeList contactNodes = root.getElementsByTagName("contact");
        for (int i = 0; i < contactNodes.getLength(); i++) {
            Element element = (Element) contactNodes.item(i);
            Contact2 contact = new Contact2();
            contact.setContactId(element.getAttribute("id"));
            List<String> contactNumbers = new ArrayList<>();
            NodeList children = element.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if (!(node instanceof Element)) {
                    continue;
                }
                Element child = (Element) node;
                // Values are trimmed, and tag names are compared case-insensitively below, so
                // DISPLAY_NAME matches too.
                String value = child.getTextContent() != null ? child.getTextContent().trim() : "";
                String name = child.getTagName();
                if ("display_name".equalsIgnoreCase(name)) {
                    contact.setDisplayName(value);
                } else if ("first_name".equalsIgnoreCase(name)) {
                    contact.setFirstName(value);
                } else if ("last_name".equalsIgnoreCase(name)) {
                    contact.setLastName(value);
                } else if ("communication".equalsIgnoreCase(name) && !value.isEmpty()) {
                    // Types are matched by substring, in this order, and a later match of the same
                    // kind overwrites an earlier one. For example, "work_email" becomes the email,
                    // "mobile" sets the mobile number and is also listed, and "home_phone" or a
                    // missing type ("") is only listed as a number.
                    String type = child.getAttribute("type").toLowerCase();
                    if (type.contains("email")) {
                        contact.setEmail(value);
                    } else if (type.contains("im") || type.contains("jid")) {
                        contact.setJid(value);
                    } else if (type.contains("mobile")) {
                        contact.setMobileNumber(value);
                        contactNumbers.add(value);
                    } else {
                        contactNumbers.add(value);
                    }
                }
            }
            contacts.add(contact);
            // Added even when empty, so the index pairing with contacts never shifts.
            numbers.add(contactNumbers);
        }
        return new ContactStorage(xml, root.getAttribute("timestamp"), contacts, numbers);
    }

    public String getXml() {
        return xml;
    }

    public List<Contact2> getContacts() {
        // Read-only view; add or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(contacts);
    }

    public List<String> getNumbers(int index) {
        // index must lie in 0 to getContacts().size() - 1, else numbers.get throws
        // IndexOutOfBoundsException.
        return Collections.unmodifiableList(numbers.get(index));
    }
}
