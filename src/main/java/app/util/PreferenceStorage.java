/*
 * Adapts the call controller's string preference store to byte-array storage. Each value is kept
 * as UTF-8 text under the key plus "_" plus this instance's suffix, so different suffixes keep
 * separate copies of the same key.
 */
package app.util;

import com.belrito.core.Logger;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IExternalStorage;

public class PreferenceStorage implements IExternalStorage {

    private String keySuffix;

    public PreferenceStorage(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    @Override
    public byte[] restoreData(String key) {
        try {
            // A missing key reads as "" and so gives an empty array; null comes back only when
            // reading throws.
            return CallController.getInstance().getPreferenceManager().getString(key + "_" + keySuffix, "").getBytes("utf-8");
        } catch (Exception e) {
            Logger.error("ExternalStorage", "Can't restoreData", e);
        }

        return null;
    }

    @Override
    public boolean storeData(String key, byte[] data) {
        try {
            CallController.getInstance().getPreferenceManager().putString(key + "_" + keySuffix, new String(data, "utf-8"));
        } catch (Exception e) {
            // Any failure, including null data, is reported only through the false return.
            return false;
        }

        return true;
    }

}
