// Stand-in for the encrypted SQLite library: hands on to android.database.sqlite
package net.sqlcipher;

/**
 * Wraps a platform cursor as a cursor of this library.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
