// Stand-in for the encrypted SQLite library: its SQL error, the same as the platform's.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
}
