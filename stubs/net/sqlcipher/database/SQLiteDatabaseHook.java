// Stand-in for the encrypted SQLite library: hands on to android.database.sqlite
package net.sqlcipher.database;

/**
 * Called around keying a database: before the key is applied and right after.
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
