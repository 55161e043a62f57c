/*
 * Stand-in for androidx.sqlite's SQLiteStatement (not served here): a prepared statement with
 * 1-based bindings, stepped row by row. Only the members the app calls.
 */
package androidx.sqlite;

public interface SQLiteStatement extends AutoCloseable {
  void bindBlob(int index, byte[] value);

  void bindText(int index, String value);

  boolean step();

  long getLong(int index);

  @Override void close();
}
