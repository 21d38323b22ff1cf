package org.belrito.iris.util;

import android.content.Context;

/**
 * Settings handed to the chat controller at start: the authority under which it shares downloaded
 * chat attachments with other apps (the app's FileProvider).
 */
public final class ScfConfigUtil {

    private ScfConfigUtil() {
    }

    public static String create(Context context) {
        return FileAuthority.getAuthority(context);
    }
}
