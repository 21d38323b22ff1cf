// Stand-in for the encrypted SQLite library: hands on to android.database.sqlite
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens (creating or upgrading) a database with a key. The platform helper does the work; the
 * hook is told before and after the key is applied, and while this helper lives every open must
 * give the key it was first opened with (the platform file itself is not encrypted).
 */
public abstract class SQLiteOpenHelper {

    private final SQLiteDatabaseHook hook;
    private final PlatformHelper platformHelper;
    private SQLiteDatabase database;
    private String key;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        this.hook = hook;
        this.platformHelper = new PlatformHelper(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        checkKey(password);
        android.database.sqlite.SQLiteDatabase db = platformHelper.getWritableDatabase();
        return wrap(db);
    }

    public SQLiteDatabase getWritableDatabase(char[] password) {
        return getWritableDatabase(password == null ? null : new String(password));
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        checkKey(password);
        return wrap(platformHelper.getReadableDatabase());
    }

    public SQLiteDatabase getReadableDatabase(char[] password) {
        return getReadableDatabase(password == null ? null : new String(password));
    }

    public synchronized void close() {
        platformHelper.close();
        database = null;
    }

    /**
     * Only an in-memory comparison: the file stays unencrypted, unlike SQLCipher, which encrypts
     * it with the key and rejects a wrong key on reading the file.
     */
    private void checkKey(String password) {
        if (key != null && !key.equals(password)) {
            throw new IllegalStateException("file is not a database: the key does not match");
        }
        key = password;
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getPlatformDatabase() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    private class PlatformHelper extends android.database.sqlite.SQLiteOpenHelper {
        PlatformHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            // No key is applied between the two hook calls, unlike SQLCipher, which keys the
            // database between preKey and postKey.
            if (hook != null) {
                SQLiteDatabase wrapped = wrap(db);
                hook.preKey(wrapped);
                hook.postKey(wrapped);
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onOpen(wrap(db));
        }
    }
}
