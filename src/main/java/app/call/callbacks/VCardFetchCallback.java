package app.call.callbacks;

import com.belrito.android.umslibrary.response.VCardResponse;

import app.actions.ContactsManager;
import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;

import k.d_2;
import k.f_2;
import k.t;

/**
 * Posts the contact image once the vCard attempt ends, whatever its outcome, so the view is always
 * updated.
 */
class VCardFetchCallback implements f_2<VCardResponse> {
    final ContactImageCallback outer;
    final ContactInfo contact;

    VCardFetchCallback(ContactImageCallback outer, ContactInfo contact) {
        this.outer = outer;
        this.contact = contact;
    }

    @Override
    public void D(d_2<VCardResponse> apiCall, t<VCardResponse> apiResponse) {
        // Any vCards from apiResponse.a() are stored in ContactsManager before the image is
        // posted.
        if (null != apiResponse.a()) {
            VCardResponse vCardResponse = apiResponse.a();
            ContactsManager.getInstance().initializeVCards(vCardResponse.getVcards(), false);
        }

        outer.postContactImage(contact, outer.imageView);
    }

    /**
     * The failure path posts the same contact image, giving a photo or initials.
     */
    @Override
    public void o(d_2<VCardResponse> apiCall, Throwable throwable) {
        Logger2.debug("ICallCallbacksImpl", "onFailure: set default image");
        // Default back to displaying contact image or initials
        outer.postContactImage(contact, outer.imageView);
    }
}
