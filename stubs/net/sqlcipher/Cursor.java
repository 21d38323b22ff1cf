// Stand-in for the encrypted SQLite library: hands on to android.database.sqlite
package net.sqlcipher;

/**
 * A cursor of the encrypted database; the platform cursor under another name.
 */
public interface Cursor extends android.database.Cursor {
}
