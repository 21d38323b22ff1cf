/*
 * Copies a contacts XML document event by event into an XmlSerializer and changes one contact on
 * the way. Inside the contact whose id attribute equals contactId, the display_name text and the
 * home_phone text are swapped for the uploader's values. Missing ones are added before that
 * contact closes. Every timestamp attribute is rewritten with the current time and user agent. At
 * endDocument the serialized text is uploaded, and the parsing thread waits under dbLock until
 * ContactStorageCallback answers.
 */
package app.actions;

import app.logging.Logger2;

import app.http.HttpManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TimeFormat;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

class ContactXmlHandler extends DefaultHandler2 {
    final ContactStorageUploader uploader;
    final XmlSerializer serializer;
    final String contactId;
    final StringWriter writer;

    /**
     * True only after a present, non-error UMS response; it decides the error toast and the state
     * sent to the listener.
     */
    boolean success = false;
    // Set by ContactStorageCallback under dbLock once this upload has its answer.
    boolean answered = false;
    /**
     * Holds the last rewritten timestamp attribute, or null when the document has none; that value
     * is passed to setContactStorage.
     */
    public String timestamp;
    /**
     * True from the start tag of the contact whose id equals contactId until that contact's end
     * tag.
     */
    boolean inContact = false;
    /**
     * Pending means the element has started and its text is being replaced. Written means the
     * new value is out, so it is written only once.
     */
    boolean displayNamePending = false;
    boolean homePhonePending = false;
    boolean displayNameWritten = false;
    boolean homePhoneWritten = false;
    /**
     * Holds home_phone while a home_phone element of the matching contact is open, so its end tag
     * can write the number if no text was seen.
     */
    String lastType = null;

    ContactXmlHandler(ContactStorageUploader uploader, XmlSerializer serializer, String contactId,
            StringWriter writer) {
        this.uploader = uploader;
        this.serializer = serializer;
        this.contactId = contactId;
        this.writer = writer;
    }

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            // SAX may split one text node over several calls. The first call while an element is
            // pending writes the new value and sets its Written flag. Later calls return early, so
            // none of the old text is kept.
            String value = new String(ch, start, length);
            if (displayNamePending) {
                if (displayNameWritten) {
                    return;
                }
                value = uploader.contact.getDisplayName();
                displayNameWritten = true;
            }
            if (homePhonePending) {
                if (homePhoneWritten) {
                    return;
                }
                value = uploader.homePhone;
                homePhoneWritten = true;
            }
            serializer.text(value);
        } catch (Exception e) {
            Logger2.error("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void endDocument() {
        try {
            serializer.endDocument();
            serializer.flush();
            // Upload the xml
            String xmlString = writer.toString();
            DatabaseManager dbHandler = ((IrisApp) uploader.manager.context
                    .getApplicationContext()).getDatabaseManager();
            // Waits until ContactStorageCallback answers this upload; the calling thread is blocked
            // until then. The request is sent under the lock, so the notify can't come first, and
            // another upload's answer, which shares dbLock, does not end the wait.
            synchronized (uploader.manager.dbLock) {
                HttpManager.getInstance().setContactStorage(timestamp, xmlString,
                        new ContactStorageCallback(this, dbHandler, xmlString));
                while (!answered) {
                    uploader.manager.dbLock.wait();
                }
            }

            if (!success) {
                uploader.manager.mainHandler.post(new ContactErrorToast(this));
            }

            // The state is HTTP_OK only when the callback saw a non-error response; otherwise it
            // is 300.
            uploader.listener.onStateChanged(success ? HttpURLConnection.HTTP_OK : 300);
        } catch (Exception e) {
            Logger2.error("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        try {
            if ("contact".equalsIgnoreCase(name)) {
                if (inContact) {
                    // We've reached the end of the matching contact
                    inContact = false;

                    // If we haven't written out the new display_name yet,
                    // add it now.
                    // This could happen if we didn't see a display_name
                    // in the XML.
                    if (!displayNamePending && !displayNameWritten) { 
                        // Example: a matching contact with neither element gains a display_name
                        // and then a communication element of type home_phone, both just before
                        // its own end tag.
                        serializer.startTag("", "display_name");
                        serializer.text(uploader.contact.getDisplayName());
                        serializer.endTag("", "display_name");
                    }

                    if (!homePhonePending && !homePhoneWritten) {
                        serializer.startTag("", "communication");
                        serializer.attribute("", "type", "home_phone");
                        serializer.text(uploader.homePhone);
                        serializer.endTag("", "communication");
                    }
                }
            } else if (inContact && "display_name".equalsIgnoreCase(name)) {
                // An empty display_name produces no characters call, so the new value is written
                // here instead.
                if (!displayNameWritten) {
                    serializer.text(uploader.contact.getDisplayName());
                    displayNameWritten = true;
                }
                displayNamePending = false;
            } else if (inContact && "communication".equalsIgnoreCase(name)) {
                // Only the element marked home_phone gets the number; any other communication
                // element just resets the flags.
                if (!homePhoneWritten && "home_phone".equalsIgnoreCase(lastType)) {
                    serializer.text(uploader.homePhone);
                    homePhoneWritten = true;
                }

                homePhonePending = false;
                lastType = null;
            } else if ("contacts".equals(name) && uploader.extraXml != null) {
                // Add in any extra xml
                serializer.flush();
                // The flush moves the serializer's buffered output into writer first, so the raw
                // extra XML lands unescaped right before the closing contacts tag.
                writer.write(uploader.extraXml);
            }

            // Every end tag is echoed, after any children appended above.
            serializer.endTag("", name);
        } catch (Exception e) {
            Logger2.error("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void startDocument() {
        try {
            serializer.startDocument("UTF-8", true);
        } catch (Exception e) {
            Logger2.error("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void startElement(String namespace, String localName, String name,
            Attributes attributes) {
        try {
            // The tag is written before its attributes because XmlSerializer accepts attributes
            // only directly after startTag.
            serializer.startTag("", name);

            if ("contact".equalsIgnoreCase(name)) {
                String id = attributes.getValue("id");
                // A contact without an id attribute gives null here and never matches.
                if (contactId.equals(id)) {
                    inContact = true;
                }
            }

            if (inContact && "display_name".equals(name)) {
                displayNamePending = true;
            }

            // Attributes
            for (int i = 0; i < attributes.getLength(); ++i) {
                String key = attributes.getQName(i);
                String value = attributes.getValue(i);
                if ("timestamp".equalsIgnoreCase(key)) {
                    // This applies to timestamp attributes anywhere in the document, not only
                    // inside the matching contact.
                    value = TimeFormat.getTimestamp() + " " + IrisUtils.getUserAgent();
                    timestamp = value;
                }

                // Any element of the matching contact whose type is home_phone marks the home
                // phone as pending.
                if (inContact && "type".equalsIgnoreCase(key) && "home_phone".equalsIgnoreCase(value)) {
                    lastType = "home_phone";
                    homePhonePending = true;
                }

                serializer.attribute("", key, value);
            }
        } catch (Exception e) {
            Logger2.error("ContactsManager", e.getMessage(), e);
        }
    }
}
