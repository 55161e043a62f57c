/*
 * Copies a staged diagnostic file to a document the user picks in the system save page and records
 * the outcome in shared preferences. onCreate checks the path extra and opens the create-document
 * picker; onActivityResult copies the file on a background thread. Every exit path calls settle
 * before finish, so the PREFS file always ends holding state done, failed or cancelled, along with
 * the byte count and any message.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** System-owned one-shot writer for staged diagnostic exports. */
public final class CampCoreExportActivity
        extends Activity {
    /**
     * Preferences file that holds the export outcome; settle clears it on every write.
     */
    static final String PREFS =
            "camp-core-diagnostic-export";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_NAME = "name";
    /**
     * Request code matched in onActivityResult so that unrelated results are ignored.
     */
    private static final int REQUEST_SAVE = 7413;
    private static final String MIME =
            "application/x-ndjson";

    /**
     * Set in onCreate once the path is known and read by onActivityResult for the copy.
     */
    private File staged;

    @Override protected void onCreate(
            Bundle saved) {
        super.onCreate(saved);
        Intent input = getIntent();
        String path = input == null
                ? null : input.getStringExtra(
                EXTRA_PATH);
        String name = input == null
                ? null : input.getStringExtra(
                EXTRA_NAME);
        // A missing path, or one that is not a regular file, fails at once without showing the
        // picker.
        if (path == null || path.isEmpty()) {
            settle("failed", 0L, "诊断日志导出未完成，请重试");
            finish();
            return;
        }
        staged = new File(path);
        if (!staged.isFile()) {
            settle("failed", 0L, "诊断日志导出未完成，请重试");
            finish();
            return;
        }
        // A recreated activity already has its picker open; its result arrives in onActivityResult.
        if (saved != null) {
            return;
        }
        // Falls back to a default title when no name extra is given.
        Intent save = new Intent(
                Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(
                        Intent.CATEGORY_OPENABLE)
                .setType(MIME)
                .putExtra(Intent.EXTRA_TITLE,
                        name == null || name.isEmpty()
                                ? "战绩诊断.jsonl"
                                : name);
        try {
            startActivityForResult(save,
                    REQUEST_SAVE);
        } catch (Exception offline) {
            settle("failed", 0L,
                    "系统保存页面未能打开，请重试");
            finish();
        }
    }

    @Override
    protected void onActivityResult(
            int request, int result, Intent data) {
        super.onActivityResult(
                request, result, data);
        if (request != REQUEST_SAVE) return;
        // Backing out of the picker, or a result with no target uri, counts as cancelled with no
        // message.
        if (result != RESULT_OK
                || data == null
                || data.getData() == null) {
            settle("cancelled", 0L, "");
            finish();
            return;
        }
        Uri target = data.getData();
        File source = staged;
        // The copy runs off the main thread; finish is posted back to it only after the outcome is
        // settled.
        new Thread(() -> {
            String outcome = null;
            long bytes = 0L;
            try (InputStream input =
                         new FileInputStream(source);
                 OutputStream output =
                         getContentResolver()
                                 .openOutputStream(target)) {
                // openOutputStream may return null; raising an IOException routes that case to the
                // failed outcome.
                if (output == null) {
                    throw new IOException(
                            "diagnostics output unavailable");
                }
                byte[] buffer = new byte[16 * 1024];
                int count;
                // Copies in 16 KiB chunks and counts the bytes written; a 40,000-byte file takes
                // writes of 16,384, 16,384 and 7,232.
                while ((count = input.read(buffer))
                        > 0) {
                    output.write(buffer, 0, count);
                    bytes += count;
                }
                output.flush();
                // The descriptor sync runs only when the provider hands back a plain file stream;
                // other streams stop at flush.
                if (output instanceof FileOutputStream) {
                    ((FileOutputStream) output)
                            .getFD().sync();
                }
            } catch (Exception failed) {
                // Any failure, including one after part of the data was written, reports failed
                // with zero bytes.
                outcome = "诊断日志导出未完成，请重试";
            }
            if (outcome == null) {
                settle("done", bytes, "");
            } else {
                settle("failed", 0L, outcome);
            }
            runOnUiThread(this::finish);
        }, "camp-diag-export").start();
    }

    /**
     * clear() drops the message left by an earlier export, so a done state never carries an old
     * error; apply writes to disk asynchronously.
     */
    private void settle(String state, long bytes,
                        String error) {
        SharedPreferences.Editor editor =
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit().clear()
                        .putString("state", state)
                        .putLong("bytes", bytes);
        if (error != null && !error.isEmpty()) {
            editor.putString("message", error);
        }
        editor.apply();
    }
}
