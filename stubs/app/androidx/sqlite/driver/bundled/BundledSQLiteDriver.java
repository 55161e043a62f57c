/*
 * Stand-in for androidx.sqlite's BundledSQLiteDriver (not served here). It hands on to the
 * platform's SQLite (android.database.sqlite): BEGIN, COMMIT and ROLLBACK reach the platform's
 * transaction handling through execSQL, a query steps through a cursor, and closing a connection
 * with an open transaction rolls it back.
 */
package androidx.sqlite.driver.bundled;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.List;

public final class BundledSQLiteDriver {
  public SQLiteConnection open(String fileName) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(fileName, null,
        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    return new SQLiteConnection() {
      @Override public SQLiteStatement prepare(String sql) {
        return new Statement(db, sql);
      }

      @Override public void close() {
        if (db.inTransaction()) db.endTransaction();
        db.close();
      }
    };
  }

  private static final class Statement implements SQLiteStatement {
    private final SQLiteDatabase db;
    private final String sql;
    private final List<Object> args = new ArrayList<>();
    private Cursor rows;

    Statement(SQLiteDatabase db, String sql) {
      this.db = db;
      this.sql = sql;
    }

    private void bind(int index, Object value) {
      while (args.size() < index) args.add(null);
      args.set(index - 1, value);
    }

    @Override public void bindBlob(int index, byte[] value) {
      bind(index, value);
    }

    @Override public void bindText(int index, String value) {
      bind(index, value);
    }

    @Override public boolean step() {
      if (DatabaseUtils.getSqlStatementType(sql) != DatabaseUtils.STATEMENT_SELECT) {
        db.execSQL(sql, args.toArray());
        return false;
      }
      if (rows == null) {
        String[] text = new String[args.size()];
        // A blob bound to a query throws ClassCastException here, while the library binds it as a
        // blob.
        for (int i = 0; i < text.length; i++) text[i] = (String) args.get(i);
        rows = db.rawQuery(sql, text);
      }
      return rows.moveToNext();
    }

    @Override public long getLong(int index) {
      return rows.getLong(index);
    }

    @Override public void close() {
      if (rows != null) rows.close();
    }
  }
}
