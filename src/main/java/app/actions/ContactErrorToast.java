/*
 * Shows the long contact storage error toast, reaching the context through the handler's uploader;
 * ContactXmlHandler posts it to the main handler when an upload does not succeed.
 */
package app.actions;

import android.content.Context;
import android.widget.Toast;

import com.swisscom.businesstelephony.android.R;

class ContactErrorToast implements Runnable {
    final ContactXmlHandler handler;

    ContactErrorToast(ContactXmlHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Context context = handler.uploader.manager.context;
        Toast.makeText(context, context.getString(R.string.set_contact_storage_error),
                Toast.LENGTH_LONG).show();
    }
}
