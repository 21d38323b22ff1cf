/*
 * Retrofit callback for the vCard fetch started by ContactImageCallback. On success it stores the
 * returned vCards in ContactsManager and then draws the contact image. On failure it draws the
 * image anyway, so the view is updated either way.
 */
package app.call.callbacks;

import com.belrito.android.umslibrary.response.VCardResponse;

import app.actions.ContactsManager;
import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VCardFetchCallback implements Callback<VCardResponse> {
    final ContactImageCallback outer;
    final ContactInfo contact;

    VCardFetchCallback(ContactImageCallback outer, ContactInfo contact) {
        this.outer = outer;
        this.contact = contact;
    }

    @Override
    public void onResponse(Call<VCardResponse> apiCall, Response<VCardResponse> apiResponse) {
        // Any vCards from apiResponse.body() are stored in ContactsManager before the image is
        // posted.
        if (null != apiResponse.body()) {
            VCardResponse vCardResponse = apiResponse.body();
            ContactsManager.getInstance().initializeVCards(vCardResponse.getVcards(), false);
        }

        // Runs even when the body is null, so a missing vCard still ends in a drawn image.
        outer.postContactImage(contact, outer.imageView);
    }

    @Override
    public void onFailure(Call<VCardResponse> apiCall, Throwable throwable) {
        Logger2.debug("ICallCallbacksImpl", "onFailure: set default image");
        // Default back to displaying contact image or initials
        outer.postContactImage(contact, outer.imageView);
    }
}
