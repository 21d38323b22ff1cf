/*
 * Receives contact lookup results for one call avatar and draws the best image into the given
 * view. A matching contact is chosen from the results. If its avatar is not cached and remote
 * calls are not supported, a vCard fetch is started and VCardFetchCallback finishes the drawing;
 * otherwise the image is posted at once. When there are no results, a name-based avatar or the
 * default image is shown.
 */
package app.call.callbacks;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import app.actions.ContactsManager;
import app.cache.AvatarCache;
import app.http.HttpManager;
import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;

import com.belrito.android.xsilibrary.core.u;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.util.IrisUtils;

class ContactImageCallback implements ContactsCallback {
    /**
     * Supplies the context and the default-image helper.
     */
    final CallCallbacksImpl callbacks;
    final ImageView imageView;
    final String searchName;

    ContactImageCallback(CallCallbacksImpl callbacks, ImageView imageView, String searchName) {
        this.callbacks = callbacks;
        this.imageView = imageView;
        this.searchName = searchName;
    }

    @Override
    public void onResults(ArrayList<ContactInfo> contacts, List<u> users, String searchString) {
        if (null != contacts && contacts.size() > 0) {
            // The filter request is rebuilt from the returned search string, so the choice matches
            // what was actually searched.
            CallLookupQuery.ContactSearchRequest request = CallLookupQuery.fromSearchString(searchString);
            ContactInfo contactInfo = ContactsManager.getInstance().filterSearchResults(contacts, request);
            if (null != contactInfo) {
                boolean hasVCard = false;
                // Device contacts skip the cache and vCard check. Others key the cache by IMP id,
                // else user id, else phone number.
                if (!contactInfo.isDeviceContact()) {
                    String userImpId = null;
                    if (null != contactInfo.getImpId()) {
                        userImpId = contactInfo.getImpId();
                    } else if (null != contactInfo.getUserId()) {
                        userImpId = contactInfo.getUserId();
                    } else {
                        userImpId = contactInfo.getPhoneNumber();
                    }

                    if (null != userImpId) {
                        AvatarCache cache = AvatarCache.getInstance(callbacks.context);
                        BitmapDrawable photo = cache.getAvatar(userImpId);
                        // Reached when the cache holds no bitmap for the id; a vCard fetch is made
                        // only when remote calls are unsupported.
                        if (null == photo || null == photo.getBitmap()) {
                            // Request a v-card request to see if an image is available
                            if (!IrisUtils.isRemoteCallSupported()) {
                                hasVCard = true;
                                Logger2.debug("ICallCallbacksImpl", "Request VCard " + userImpId);
                                HttpManager manager = HttpManager.getInstance();
                                manager.fetchVCard(userImpId, new VCardFetchCallback(this, contactInfo));
                            }
                        }
                    }
                }

                // hasVCard makes sure the image is posted once, either here or by
                // VCardFetchCallback after the fetch.
                if (!hasVCard) {
                    postContactImage(contactInfo, imageView);
                }
            } else {
                Logger2.debug("ICallCallbacksImpl", "contact Info is null for number : " + searchString);
                callbacks.displayDefaultImage(imageView);
            }
        } else {
            Logger2.debug("ICallCallbacksImpl", "Unable to find Contact Info for search string : " + searchString);
            // With no results, a non-empty display name still yields an avatar built from that
            // name.
            if (TextUtils.isEmpty(searchName)) {
                callbacks.displayDefaultImage(imageView);
            } else {
                imageView.post(() -> showImageFromUrl(imageView, searchName));
            }
        }
    }

    @Override
    public void onSearchResults(ArrayList<ContactInfo> contacts, String searchString, u user, int otherContactDomainCount) {
        // Not used
    }

    @Override
    public void onSearchError(SearchError error) {
        // Only logs; the view is not updated on a search error.
        Logger2.e("ICallCallbacksImpl", error.getMessage(), error);
    }

    private void showImageFromUrl(ImageView imageView, String searchName) {
        AvatarDrawableGenerator drawableGenerator = new AvatarDrawableGenerator(callbacks.context);

        String remoteImageUrl = null;
        drawableGenerator.loadAvatarFromNames(null, imageView, searchName, remoteImageUrl, AvatarDrawableGenerator.Companion.getStyleBordered(), null);
    }

    private void setContactImage(ContactInfo contactInfo, ImageView imageView) {
        String userImpId;
        // Device contacts use their device key with no fallback. Others fall back from IMP id to
        // user id to phone number, as in onResults.
        if (contactInfo.isDeviceContact()) {
            userImpId = contactInfo.getDeviceContactKey();
        } else {
            userImpId = contactInfo.getImpId();
        }

        // Fall back to the other identifiers of a non-device contact
        if (userImpId == null && !contactInfo.isDeviceContact()) {
            if (contactInfo.getUserId() != null) {
                userImpId = contactInfo.getUserId();
            } else {
                userImpId = contactInfo.getPhoneNumber();
            }
        }

        AvatarDrawableGenerator drawableGenerator = new AvatarDrawableGenerator(callbacks.context);

        // An identifier selects a name-keyed avatar. A device contact with no key falls back to
        // drawing from the contact itself.
        if (userImpId != null) {
            drawableGenerator.loadAvatarByName(userImpId, imageView, contactInfo, AvatarDrawableGenerator.Companion.getStyleBordered(), null);
        } else {
            drawableGenerator.loadContactAvatar(contactInfo, imageView, AvatarDrawableGenerator.Companion.getStyleBordered(), null);
        }
    }

    /**
     * View.post runs setContactImage on the view's UI thread, whatever thread delivered the
     * result.
     */
    final void postContactImage(ContactInfo contactInfo, ImageView imageView) {
        imageView.post(() -> setContactImage(contactInfo, imageView));
    }
}
