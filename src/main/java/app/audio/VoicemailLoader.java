/*
 * Runs voicemail XSI requests on a background thread and picks the work by the loader id. Id 1010
 * fetches the entry list and starts a contact lookup for each entry. Ids 1011 to 1015 each send
 * one request for messageId, and 1014 also downloads the audio and stores it encrypted. messageId
 * and partIndex must be set before the load starts, because loadInBackground reads them. Each
 * handled id returns a LoadResult where status 100 means success and -1 means failure; any other
 * id returns null.
 */
package app.audio;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import app.logging.Logger2;
import app.crypto.CryptoHelper;
import app.xsi.Config;
import app.xsi.XsiService;
import app.xsi.error.CancelledException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;
import app.actions.ContactsManager;
import app.actions.XsiSessionManager;

import com.belrito.android.xsilibrary.core.l;
import com.belrito.android.xsilibrary.core.x;
import com.swisscom.businesstelephony.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

public class VoicemailLoader extends AsyncTaskLoader<VoicemailLoader.LoadResult> {
    public static final String TAG = "i0";

    /**
     * Target message for ids 1011 to 1014, and part of the stored file path for 1014. Ids 1010 and
     * 1015 do not read it.
     */
    private String messageId;
    /**
     * Used only by id 1014, together with messageId, to build the path of the downloaded file.
     */
    private int partIndex;

    VoicemailLoader(final Context context) {
        super(context);
    }

    /**
     * Removes, in place, each entry whose t() equals 1024. It goes through the iterator so the
     * list is not changed under a for-each loop. A null list is left alone.
     */
    private void removeDeletedEntries(List<l> voicemailEntries) {
        if (voicemailEntries != null) {
            Iterator<l> itr = voicemailEntries.iterator();
            while (itr.hasNext()) {
                l vme = itr.next();
                if (vme.t() == 1024
                ) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Sorts in place by the entries' natural ordering. Null and empty lists are skipped, so sort
     * is never called on null.
     */
    private void sortEntries(List<l> voicemailEntries) {

        if (voicemailEntries != null && voicemailEntries.size() > 0) {
            Collections.sort(voicemailEntries);
        }
    }

    @Override
    public LoadResult loadInBackground() {

        // Credentials come from the session manager first and fall back to the app's session
        // provider. If neither has them, the load fails with status -1 before any request is made.
        if (getId() == 1010) {
            Config creds = XsiSessionManager.getInstance().getCredentials();
            if (creds == null) {
                creds = ((IrisApp) IrisUtils.getAppContext()).getSessionProvider().getCredentials();
            }
            if (creds == null) {
                String errorMsg = "[VM] XSI Credentials is null";
                Logger2.debug(TAG, errorMsg);
                return new LoadResult(-1, errorMsg);
            }
            XsiService xsiServices = XsiSessionManager.getInstance().createRequestManager(creds);
            List<l> list;
            try {
                // Entries with t() 1024 are removed before sorting, so they never take part in the
                // sort. The same list object is changed in place and returned.
                list = xsiServices.getCallServices();
                if (list != null && list.size() > 0) {
                    removeDeletedEntries(list);
                    sortEntries(list);
                    // For each remaining entry, a non-empty v() is looked up as a user id.
                    // Otherwise k() is used: a numeric value is stripped of separators and looked
                    // up as a number, and anything else goes to a combination search. An entry
                    // with both values empty gets no lookup, and no callback is passed.
                    for (l msg : list) {
                        String objectId = msg.v();
                        if (!TextUtils.isEmpty(objectId)) {
                            ContactsManager.getInstance().lookupContact(objectId, ContactsManager.ContactSource.USER_ID, null);
                        } else {
                            String number = msg.k();
                            if (!TextUtils.isEmpty(number)) {
                                if (IrisUtils.isNumeric(number)) {
                                    ContactsManager.getInstance().lookupContact(PhoneNumberUtils.stripSeparators(number), ContactsManager.ContactSource.NUMBER, null);
                                } else {
                                    ContactsManager.getInstance().lookupContact(number, ContactsManager.ContactSource.COMBINATION_SEARCH, null);
                                }
                            }
                        }
                    }
                }
                // A null or empty list still counts as success (status 100) and is returned as it
                // is.
                LoadResult result = new LoadResult(100, list);
                return result;
            } catch (InvalidResponseException e) {
                // A server error response keeps the code from the exception's a() as errorCode. A
                // SearchError leaves errorCode at its default of -1.
                return new LoadResult(-1, e.a().b(), e.a().a());
            } catch (SearchError e) {
                return new LoadResult(-1, e.getMessage());
            }
        }
        // Each of these ids sends one request. Any failure becomes an errorCode and a message, and
        // only errorCode decides the outcome below.
        if (getId() == 1011 || getId() == 1012 || getId() == 1013 || getId() == 1014 || getId() == 1015) {
            // Stays set unless the download is stored successfully
            boolean downloadFailed = true;
            String message = null;
            int errorCode = 0;

            try {
                if (getId() == 1011) {
                    XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials()).isCallForwardingFor(messageId);
                } else if (getId() == 1013) {
                    XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials()).markRead(messageId);
                } else if (getId() == 1012) {
                    XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials()).markUnread(messageId);
                } else if (getId() == 1014) {
                    // The response bytes are written, encrypted for the current user name, to a
                    // path built from messageId and partIndex. An existing file there is deleted
                    // first, and the stream is opened in overwrite mode.
                    x result = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials()).getMessage(messageId);
                    if (result != null) {
                        byte[] bytes = result.a();
                        FileOutputStream fos = null;
                        File f = null;
                        if (bytes != null) {
                            try {
                                f = new File(IrisUtils.getVoicemailFilePath(getContext(), messageId, partIndex));
                                f.delete();
                                fos = new FileOutputStream(f, false);
                                CryptoHelper.encryptStream(getContext(), PreferenceUtil.getUserName(), bytes, fos);
                                downloadFailed = false;
                            } catch (Exception exception) {
                                Logger2.error(TAG, exception.getMessage(), exception);
                                if (f.delete()) {
                                    Logger2.debug(TAG, "[VM] File deleted");
                                }
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException exp) {
                                    Logger2.error(TAG, "[VM] Error in close FileInputStream", exp);
                                }
                            }
                        }
                    }
                    // A null response, null bytes and a failed write all end here alike, with code
                    // -1099 and the localized download error text.
                    if (downloadFailed) {
                        errorCode = -1099;
                        message = getContext().getString(R.string.unable_to_download_voicemail);
                    }
                } else if (getId() == 1015) {
                    // Id 1015 calls markRead with null instead of messageId.
                    XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getCredentials())
                            .markRead(null);
                }
            } catch (InvalidResponseException e) {
                com.belrito.android.xsilibrary.core.y xsiError = e.a();
                message = xsiError.b();
                errorCode = xsiError.a();
            } catch (CancelledException | NotReadyException e) {
                message = e.getMessage();
                errorCode = -2;
            } catch (SearchError e) {
                message = e.getMessage();
                errorCode = -3;
            }
            // Code 1113 is treated the same as 0, so both succeed with status 100. Every other
            // code, including -1099, gives status -1, and that result's errorCode stays at the
            // default -1.
            if (errorCode == 0 || errorCode == 1113) {
                return new LoadResult(100);
            } else {
                return new LoadResult(-1, message);
            }
        }
        // Any id other than 1010 to 1015 returns null, so the consumer must handle a null result.
        return null;
    }

    String getMessageId() {
        return messageId;
    }

    void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    void setPartIndex(int index) {
        this.partIndex = index;
    }

    /**
     * Starting the loader always forces a new background load rather than delivering an earlier
     * result.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }


    /**
     * Outcome of one load. isSuccess compares status with 100. errorCode stays -1 unless the
     * three-argument constructor sets it, and only the list constructor sets voicemails.
     */
    public static class LoadResult {
        private List<l> voicemails;
        private int errorCode = -1;
        private int status;

        LoadResult(int status, List<l> voicemails) {
            this(status);
            this.voicemails = voicemails;
        }

        public int getErrorCode() {
            return errorCode;
        }

        List<l> getVoicemails() {
            return voicemails;
        }

        public boolean isSuccess() {
            return status == 100;
        }

        LoadResult(int status, String message) {
            this.status = status;
        }

        LoadResult(int status, String message, int errorCode) {
            this(status, message);
            this.errorCode = errorCode;
        }

        LoadResult(int status) {
            this.status = status;
        }
    }

}
