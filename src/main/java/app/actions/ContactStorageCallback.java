/*
 * Handles the answer to one contact storage upload. A UMS response that is present and not an
 * error caches the uploader's contact by its id and saves it to the database. It also keeps the
 * uploaded XML as the local storage copy. An empty body, an error response or a failure only logs,
 * leaving success false.
 */
package app.actions;

import com.belrito.android.umslibrary.response.UMSResponse;

import app.logging.Logger2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;

/**
 * Completes the upload started in ContactXmlHandler.endDocument. onResponse and onFailure mark the
 * handler answered and notify dbLock, which that method waits on. success is set before notifying,
 * so the waiter sees it.
 */
class ContactStorageCallback implements Callback<UMSResponse> {
    final ContactXmlHandler handler;
    final DatabaseManager databaseManager;
    final String xml;

    ContactStorageCallback(ContactXmlHandler handler, DatabaseManager databaseManager, String xml) {
        this.handler = handler;
        this.databaseManager = databaseManager;
        this.xml = xml;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        UMSResponse xFactoryResponse = response.body();
        // Retrofit returns a null body for unsuccessful HTTP codes, so those land in the else
        // branch and only log the code and message.
        if (xFactoryResponse != null && !xFactoryResponse.isErrorResponse()) {
            handler.success = true;
            ContactsManager.getInstance().cacheContactWithKey(handler.uploader.contact, handler.uploader.contact.getId());
            databaseManager.saveContact(handler.uploader.contact);
            IrisUtils.saveContactStorage(xml.getBytes());
            Logger2.debug("ContactsManager", "Successfully set Contact Storage");
        } else {
            Logger2.debug("ContactsManager", "Error setting Contact Storage : "
                    + response.code() + "::" + response.message());
        }

        synchronized (handler.uploader.manager.dbLock) {
            handler.answered = true;
            handler.uploader.manager.dbLock.notifyAll();
        }
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        // success stays false here, so endDocument posts the error toast and reports the non-OK
        // state.
        Logger2.error("ContactsManager", t.getMessage(), t);
        synchronized (handler.uploader.manager.dbLock) {
            handler.answered = true;
            handler.uploader.manager.dbLock.notifyAll();
        }
    }
}
