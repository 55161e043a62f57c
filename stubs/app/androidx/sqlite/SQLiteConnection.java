/*
 * Stand-in for androidx.sqlite's SQLiteConnection (not served here): one open database on which
 * statements are prepared. Only the members the app calls.
 */
package androidx.sqlite;

public interface SQLiteConnection extends AutoCloseable {
  SQLiteStatement prepare(String sql);

  @Override void close();
}
