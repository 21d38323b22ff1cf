package org.belrito.iris.util;

import android.text.TextUtils;

import app.actions.ContactsManager;
import app.actions.XsiSessionManager;
import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;

/**
 * Keeps what is known about a dialled address-book contact, so that the call screen and the call
 * history can name the number: the directory entry of the number when the telephony directory
 * has one, otherwise the address-book name.
 */
public final class ContactSyncHelper {

    private static final String TAG = Logger2.tagFor(ContactSyncHelper.class);

    private ContactSyncHelper() {
    }

    /**
     * Runs on the app's executor; the directory lookup needs the network.
     */
    public static void syncDialedContact(final XsiSessionManager sessionManager, final String contactId,
                                         final String number, final String name) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        IrisUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ContactInfo info = null;
                try {
                    if (sessionManager != null) {
                        info = sessionManager.findFirstContact(number);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Directory lookup failed for dialled contact " + contactId, e);
                }
                if (info == null) {
                    info = new ContactInfo();
                    info.setContactId(contactId);
                    info.setNumber(number);
                    info.setFullName(name);
                    info.setSource(2);
                }
                ContactsManager.getInstance().cacheContactInfo(info, number);
            }
        });
    }
}
