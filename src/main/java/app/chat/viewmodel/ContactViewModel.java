/*
 * Supplies contact info for an id through one LiveData. A contact known to ContactsManager is
 * converted and set immediately; otherwise the info is loaded on the shared executor and posted
 * later.
 */
package app.chat.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.xsi.contacts.ContactInfo;

import app.actions.ContactsManager;

import java.util.concurrent.Executor;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.IrisUtils;

public class ContactViewModel extends ViewModel {

    private MutableLiveData<ContactInfo> contact = new MutableLiveData<>();

    private void loadContact(String contactId) {
        ContactInfo contactInfo=ContactsManager.getInstance().loadContactInfo(contactId);
        contact.postValue(contactInfo);
    }

    /**
     * setValue requires the main thread, so callers must be on it when the contact is found
     * locally. Both paths return the same LiveData object.
     */
    public MutableLiveData<ContactInfo> getContact(String contactId) {
        Contact2 c=ContactsManager.getInstance().findContact(contactId);
        if(c != null) {
            contact.setValue(ContactsManager.getInstance().toContactInfo(c));
        } else {
            Executor executor = IrisUtils.getExecutor();
            executor.execute(() -> {
                loadContact(contactId);
            });
        }
        return contact;
    }
}
