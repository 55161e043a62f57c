/*
 * The phone's media store (stand-in; Robolectric has none): the provider of the "media" authority.
 * Rows of content://media/<volume>/<type>/media are kept in an in-memory SQLite table, and each
 * item's file lies in shared storage under its relative path and display name (renamed with it).
 * A query leaves pending items out unless QUERY_ARG_MATCH_PENDING asks for them; writes and
 * opening an item's file reach pending items too, as they do for the app that owns them.
 */
package start;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

public final class MediaStoreStandIn extends ContentProvider {
  private static final String NAME = MediaStore.MediaColumns.DISPLAY_NAME;
  private SQLiteDatabase db;

  /** Registers the media store of a device booted anew. */
  public static void install() {
    Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
  }

  @Override public boolean onCreate() {
    return true;
  }

  /** The table, made on first use: most boots never reach the media store. */
  private SQLiteDatabase db() {
    if (db == null) {
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, collection TEXT NOT NULL, _display_name TEXT,"
          + " mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, _data TEXT)");
    }
    return db;
  }

  /** The rows a URI and a caller's selection name: a collection, or one item of it. */
  private static String where(Uri uri, String selection, List<String> args) {
    List<String> path = uri.getPathSegments();
    if (path.size() < 3 || path.size() > 4 || !"media".equals(path.get(2))) throw new IllegalArgumentException("unknown URI " + uri);
    args.add(0, path.get(0) + "/" + path.get(1));
    String where = "collection=?";
    if (path.size() == 4) {
      args.add(1, String.valueOf(ContentUris.parseId(uri)));
      where += " AND _id=?";
    }
    return selection == null ? where : where + " AND (" + selection + ")";
  }

  private static List<String> list(String[] args) {
    List<String> list = new ArrayList<>();
    if (args != null) list.addAll(List.of(args));
    return list;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    List<String> path = uri.getPathSegments();
    if (path.size() != 3 || !"media".equals(path.get(2))) throw new IllegalArgumentException("unknown URI " + uri);
    ContentValues row = new ContentValues(values);
    row.put("collection", path.get(0) + "/" + path.get(1));
    File file = file(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), row.getAsString(NAME));
    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return null;
    row.put("_data", file.getPath());
    return ContentUris.withAppendedId(uri, db().insertOrThrow("media", null, row));
  }

  private static File file(String relativePath, String name) {
    File directory = new File(Environment.getExternalStorageDirectory(), relativePath == null ? "" : relativePath);
    return new File(directory, name == null ? "item" : name);
  }

  @Override public Cursor query(Uri uri, String[] projection, Bundle query, CancellationSignal cancel) {
    Bundle arguments = query == null ? new Bundle() : query;
    List<String> args = list(arguments.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS));
    String where = where(uri, arguments.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), args);
    int pending = arguments.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT);
    if (pending == MediaStore.MATCH_ONLY) where += " AND is_pending=1";
    else if (pending != MediaStore.MATCH_INCLUDE) where += " AND is_pending=0";
    return db().query("media", projection, where, args.toArray(new String[0]), null, null,
        arguments.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, order), null);
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    List<String> args = list(selectionArgs);
    String where = where(uri, selection, args);
    String[] whereArgs = args.toArray(new String[0]);
    int count = db().update("media", values, where, whereArgs);
    if (values.containsKey(NAME)) {
      try (Cursor rows = db().query("media", new String[] {"_id", "_data", "relative_path", NAME}, where, whereArgs,
          null, null, null)) {
        while (rows.moveToNext()) {
          File moved = file(rows.getString(2), rows.getString(3));
          if (!new File(rows.getString(1)).renameTo(moved)) continue;
          ContentValues data = new ContentValues();
          data.put("_data", moved.getPath());
          db().update("media", data, "_id=?", new String[] {rows.getString(0)});
        }
      }
    }
    return count;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> args = list(selectionArgs);
    String where = where(uri, selection, args);
    String[] whereArgs = args.toArray(new String[0]);
    try (Cursor rows = db().query("media", new String[] {"_data"}, where, whereArgs, null, null, null)) {
      while (rows.moveToNext()) new File(rows.getString(0)).delete();
    }
    return db().delete("media", where, whereArgs);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String data = column(uri, "_data");
    if (data == null) throw new FileNotFoundException("no media item " + uri);
    return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) {
    return column(uri, "mime_type");
  }

  /** A column of the item the URI names, pending or not; null when there is no such item. */
  private String column(Uri uri, String name) {
    if (uri.getPathSegments().size() != 4) return null;
    List<String> args = new ArrayList<>();
    try (Cursor row = db().query("media", new String[] {name}, where(uri, null, args), args.toArray(new String[0]),
        null, null, null)) {
      return row.moveToFirst() ? row.getString(0) : null;
    }
  }
}
