/*
 * Base type for parsed push messages: each subclass passes one of the type codes to the
 * constructor, and the queue dispatches on getType.
 */
package app.calls;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class PushNotification {

    public static String TYPE_NEW_CALL = "NewCall";
    public static String TYPE_MWI = "MWI";
    public static String TYPE_RING_SPLASH = "RngSplsh";
    public static String TYPE_CALL_UPDATE = "CallUpd";
    public static String TYPE_DEREGISTER = "Dereg";
    public static String TYPE_UCC = "UCC";

    private String type;

    public PushNotification(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String readString(HashMap<String, String> data, String key, String defaultValue) {
        String value = data.get(key);
        // Missing keys and empty values both fall back to the default, e.g. {"newVM": ""} read
        // with default "0" gives "0".
        return !TextUtils.isEmpty(value) ? value : defaultValue;
    }
}
