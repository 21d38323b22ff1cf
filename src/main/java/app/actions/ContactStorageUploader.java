/*
 * Updates one contact inside the stored contacts XML and uploads the result. run refreshes the
 * storage, loads its bytes and streams them through a SAX parser into ContactXmlHandler. That
 * handler copies the document to an XmlSerializer, replacing this contact's display name and home
 * phone and appending extraXml before the closing contacts tag, then uploads at the end. run does
 * not return until the upload is answered, so it must not run on the thread that delivers
 * ContactStorageCallback. An exception reaching run posts an error toast and reports state 300 to
 * the listener.
 */
package app.actions;

import android.util.Xml;

import app.logging.Logger2;

import app.http.CallStateListener;
import app.http.HttpManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.IrisUtils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

class ContactStorageUploader implements Runnable {
    final ContactsManager manager;
    final Contact2 contact;
    final String homePhone;
    final String extraXml; // nullable
    final CallStateListener listener;

    ContactStorageUploader(ContactsManager manager, Contact2 contact, String homePhone,
            String extraXml, CallStateListener listener) {
        this.manager = manager;
        this.contact = contact;
        this.homePhone = homePhone;
        this.extraXml = extraXml;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Always get the latest version of storage
        HttpManager.getInstance().refreshContactStorageBlocking();

        byte[] xml = IrisUtils.loadContactStorage();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace processing off, element names reach the handler in the qualified-name
            // argument, which is the one it compares.
            factory.setFeature("http://xml.org/sax/features/namespaces", false);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            SAXParser saxParser = factory.newSAXParser();
            String contactId = contact.getId();

            // Create a new XML serializer
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);

            // Parse the existing storage XML, modify, and reformat the XML
            ContactXmlHandler contactXmlHandler = new ContactXmlHandler(this, serializer, contactId,
                    writer);
            // A null storage load makes ByteArrayInputStream throw, which ends in the catch below
            // like a parse failure.
            InputSource xmlInput = new InputSource(new InputStreamReader(new ByteArrayInputStream(
                    xml), StandardCharsets.UTF_8));
            xmlInput.setEncoding("UTF-8");
            saxParser.parse(xmlInput, contactXmlHandler);
        } catch (Exception e) {
            if (xml != null) {
                Logger2.debug("ContactsManager",
                        "Unable to parse Contact Storage XML : " + "");
            }
            manager.mainHandler.post(new ContactStorageErrorToast(this));
            listener.onStateChanged(300);
            Logger2.error("ContactsManager", e.getMessage(), e);
        }
    }
}
