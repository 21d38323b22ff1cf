package org.belrito.iris.util;

import android.content.Context;

import java.io.File;

/**
 * The app's disk cache (downloaded images and other cached files in the cache directory).
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes everything in the app's cache directory.
     */
    public void clear() {
        Context context = IrisUtils.getAppContext();
        if (context == null) {
            return;
        }
        deleteChildren(context.getCacheDir());
    }

    private void deleteChildren(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            file.delete();
        }
    }
}
