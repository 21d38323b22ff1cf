/*
 * Caches avatar bitmaps per normalized key on two levels: a bounded in-memory LruCache and PNG
 * files in an avatars folder under the cache directory. getAvatar reads memory first and falls
 * back to the file, refilling memory from it. put writes both levels and records name, number and
 * image address in a separate map, while removeAvatar clears memory and details and, when asked,
 * the file. All three methods are synchronized on the single instance, so memory and file updates
 * do not interleave.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import app.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Avatars by contact or conversation key: kept in memory and stored as PNG files under the app's
 * cache folder, so they survive a restart. Keys are compared case-insensitively.
 */
public class AvatarCache {
    private static final String TAG = Logger2.tagFor(AvatarCache.class);
    /**
     * sizeOf is not overridden, so the LruCache counts entries: the 201st key evicts the least
     * recently used one from memory, while its file stays on disk.
     */
    private static final int MAX_ENTRIES = 200;

    private static AvatarCache instance;

    private final Context context;
    private final File folder;
    private final LruCache<String, BitmapDrawable> memory = new LruCache<>(MAX_ENTRIES);
    /**
     * Filled only by put; loading an avatar from its file does not bring its details back.
     */
    private final HashMap<String, Details> details = new HashMap<>();

    /** What is known about the person behind an avatar besides the picture. */
    public static class Details {
        public final String name;
        public final String number;
        public final String imageUrl;

        Details(String name, String number, String imageUrl) {
            this.name = name;
            this.number = number;
            this.imageUrl = imageUrl;
        }
    }

    private AvatarCache(Context context) {
        // The singleton keeps the application context, when there is one, so it does not hold an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.folder = new File(this.context.getCacheDir(), "avatars");
    }

    /**
     * The first caller's context decides the folder; contexts passed later are ignored.
     */
    public static synchronized AvatarCache getInstance(Context context) {
        if (instance == null) {
            instance = new AvatarCache(context);
        }
        return instance;
    }

    private static String normalize(String key) {
        // For example, " Alice " and "ALICE" both become "alice"; Locale.ROOT keeps the lowering
        // the same under every device locale.
        return key == null ? null : key.trim().toLowerCase(Locale.ROOT);
    }

    private File fileFor(String key) {
        StringBuilder name = new StringBuilder();
        for (char c : key.toCharArray()) {
            // Characters other than letters, digits, dot, dash and underscore become '_', so the
            // key is usable as a file name.
            name.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        // The key's hash keeps apart keys that sanitize to the same name, such as "a b" and "a_b",
        // unless their hashes happen to match.
        return new File(folder, name + "_" + Integer.toHexString(key.hashCode()) + ".png");
    }

    public synchronized BitmapDrawable getAvatar(String key) {
        String k = normalize(key);
        if (k == null || k.isEmpty()) {
            return null;
        }
        BitmapDrawable drawable = memory.get(k);
        if (drawable == null) {
            File file = fileFor(k);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                    memory.put(k, drawable);
                }
            }
        }
        return drawable;
    }

    /**
     * Stores the avatar under key with the name, number and image address it belongs to (each may
     * be null).
     */
    public synchronized void put(String key, BitmapDrawable drawable, String name, String number, String imageUrl) {
        String k = normalize(key);
        // A missing key or drawable stores nothing, neither in memory nor on disk.
        if (k == null || k.isEmpty() || drawable == null) {
            return;
        }
        memory.put(k, drawable);
        details.put(k, new Details(name, number, imageUrl));
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null) {
            // If the folder cannot be made, the avatar still stays in memory and details for this
            // run.
            if (!folder.exists() && !folder.mkdirs()) {
                Logger2.warn(TAG, "cannot create " + folder);
                return;
            }
            try (OutputStream out = new FileOutputStream(fileFor(k))) {
                // PNG is lossless, so the quality argument 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger2.error(TAG, "cannot store avatar", e);
            }
        }
    }

    /**
     * Forgets the avatar stored under key; with deleteStored its file is deleted as well, so it is
     * not read back later.
     */
    public synchronized void removeAvatar(String key, boolean deleteStored) {
        String k = normalize(key);
        if (k == null) {
            return;
        }
        memory.remove(k);
        details.remove(k);
        if (deleteStored) {
            File file = fileFor(k);
            if (file.exists() && !file.delete()) {
                Logger2.warn(TAG, "cannot delete " + file);
            }
        }
    }
}
