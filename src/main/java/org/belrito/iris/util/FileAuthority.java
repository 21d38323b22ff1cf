package org.belrito.iris.util;

import android.content.Context;

/**
 * The authority of the app's FileProvider (declared in the manifest as
 * "${applicationId}.fileprovider"), through which files such as downloaded voicemails are
 * handed to other apps.
 */
public final class FileAuthority {

    private static final String SUFFIX = ".fileprovider";

    private FileAuthority() {
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + SUFFIX;
    }
}
