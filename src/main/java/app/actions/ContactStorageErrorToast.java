/*
 * Shows the long contact storage error toast with the manager's context; ContactStorageUploader
 * posts it to the main handler when loading or parsing the stored XML fails.
 */
package app.actions;

import android.content.Context;
import android.widget.Toast;

import com.swisscom.businesstelephony.android.R;

class ContactStorageErrorToast implements Runnable {
    final ContactStorageUploader uploader;

    ContactStorageErrorToast(ContactStorageUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        Context context = uploader.manager.context;
        Toast.makeText(context, context.getString(R.string.set_contact_storage_error),
                Toast.LENGTH_LONG).show();
    }
}
