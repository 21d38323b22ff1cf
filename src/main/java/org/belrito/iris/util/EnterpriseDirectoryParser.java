/*
 * Turns one page of an enterprise directory XML answer into contact rows and subscriber entities
 * by pulling parser events one at a time. parse keeps one open ContactInfo between the start and
 * end tag of each directoryDetails element, hands each child element of it to readField, and on
 * the closing tag appends the row to the caller's lists. The count it returns lets a caller page
 * through the directory: the server's totalAvailableRecords when present, else the number of rows
 * read from this page.
 */
package org.belrito.iris.util;

import android.util.Xml;

import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import app.xsi.contacts.ContactInfo;

/**
 * Reads an enterprise directory page:
 * {@code <Enterprise><totalAvailableRecords>N</totalAvailableRecords><enterpriseDirectory>
 * <directoryDetails><userId/><firstName/><lastName/><number/><extension/><impId/><emailAddress/>
 * <mobile/></directoryDetails>...</enterpriseDirectory></Enterprise>}.
 * Each row becomes a ContactInfo, and each row with a user id also a subscriber entity.
 */
public class EnterpriseDirectoryParser {

    /**
     * A single shared instance; parse keeps all its working state in locals and a fresh parser, so
     * calls share no parser state, only the lists the caller passes.
     */
    private static final EnterpriseDirectoryParser INSTANCE = new EnterpriseDirectoryParser();

    private EnterpriseDirectoryParser() {
    }

    public static EnterpriseDirectoryParser getInstance() {
        return INSTANCE;
    }

    /**
     * Appends the rows to contacts and subscribers and returns the total the server reports, or
     * the number of rows read when it reports none.
     */
    public int parse(Reader reader, List<ContactInfo> contacts, List<UCaaSSubscriberEntity> subscribers)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        // -1 means the server reported no total; a totalAvailableRecords that is missing or not a
        // number leaves it negative, and the return then falls back to the row count.
        int total = -1;
        int rows = 0;
        // Null outside a directoryDetails element, so child names that appear at page level are
        // not read into any row.
        ContactInfo contact = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("directoryDetails".equals(name)) {
                    contact = new ContactInfo();
                } else if ("totalAvailableRecords".equals(name)) {
                    // nextText moves the parser onto the closing tag, so the parser.next() at the
                    // end of the loop carries on after this element.
                    total = IrisUtils.parseIntOrDefault(parser.nextText().trim(), -1);
                } else if (contact != null) {
                    readField(contact, name, parser);
                }
            } else if (event == XmlPullParser.END_TAG && "directoryDetails".equals(parser.getName()) && contact != null) {
                // Rows are added on their closing tag, in document order; a row with a non-empty
                // userId also yields a subscriber whose subscriber id is the row's impId.
                contacts.add(contact);
                rows++;
                if (contact.getUserId() != null && !contact.getUserId().isEmpty()) {
                    UCaaSSubscriberEntity subscriber = new UCaaSSubscriberEntity();
                    subscriber.setUcaasId(contact.getUserId());
                    subscriber.setSubscriberId(contact.getImpId());
                    subscriber.setFirstName(contact.getFirstName());
                    subscriber.setLastName(contact.getLastName());
                    subscriber.setEmail(contact.getEmail());
                    subscriber.setPhone(contact.getNumber());
                    subscribers.add(subscriber);
                }
                // Cleared so that elements after this row and before the next directoryDetails
                // cannot write into a row already added.
                contact = null;
            }
            event = parser.next();
        }
        // Example: a page of 25 rows with totalAvailableRecords 120 returns 120; the same page
        // without that element returns 25.
        return total >= 0 ? total : rows;
    }

    /**
     * Unknown names are ignored but not skipped, so the loop walks into their content and a known
     * name nested inside would still be read; nextText needs a text-only element and throws
     * XmlPullParserException otherwise.
     */
    private void readField(ContactInfo contact, String name, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        switch (name) {
            case "userId":
                contact.setUserId(parser.nextText().trim());
                break;
            case "firstName":
                contact.setFirstName(parser.nextText().trim());
                break;
            case "lastName":
                contact.setLastName(parser.nextText().trim());
                break;
            case "number":
                contact.setNumber(parser.nextText().trim());
                break;
            case "extension":
                contact.setExtension(parser.nextText().trim());
                break;
            case "impId":
                contact.setImpId(parser.nextText().trim());
                break;
            case "emailAddress":
                contact.setEmail(parser.nextText().trim());
                break;
            case "mobile":
                contact.setMobileNumber(parser.nextText().trim());
                break;
            default:
                break;
        }
    }
}
