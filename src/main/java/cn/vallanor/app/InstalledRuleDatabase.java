/*
 * Builds a patched copy of the installed game's asset database for replay. It copies
 * assets/assets.scdb, which must be 1 byte to 64 MiB, out of the logicSource archive into target,
 * then overwrites one stored row per logic/ file inside a single transaction.
 */
package cn.vallanor.app;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.bundled.BundledSQLiteDriver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class InstalledRuleDatabase {
    private InstalledRuleDatabase() {}

    static void materialize(File logicSource, File target, Map<String, File> files) throws Exception {
        File database = new File(target, "assets.scdb");
        try (ZipFile zip = new ZipFile(logicSource)) {
            ZipEntry entry = zip.getEntry("assets/assets.scdb");
            if (entry == null || entry.getSize() <= 0 || entry.getSize() > 64L * 1024 * 1024) {
                throw new IOException("本机玩法资源库不可用");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                // Files.copy without options fails if assets.scdb already exists in target.
                Files.copy(in, database.toPath());
            }
        }
        try (SQLiteConnection db = new BundledSQLiteDriver().open(database.getAbsolutePath())) {
            // BEGIN IMMEDIATE takes the write lock up front. If a check below throws, the
            // connection closes without COMMIT and SQLite rolls the transaction back.
            try (SQLiteStatement begin = db.prepare("BEGIN IMMEDIATE")) { begin.step(); }
            for (Map.Entry<String, File> item : files.entrySet()) {
                String path = item.getKey();
                if (!path.startsWith("logic/") || !InstalledReplayRules.GAMEPLAY_PATHS.contains(path)) {
                    throw new IOException("玩法资源库路径无效");
                }
                try (SQLiteStatement update = db.prepare(
                        "UPDATE asset SET data=? WHERE path=? AND format=0 AND data IS NOT NULL AND extref IS NULL "
                                + "AND EXISTS (SELECT 1 FROM meta WHERE meta.path=asset.path AND assetFilename=?)")) {
                    update.bindBlob(1, Files.readAllBytes(item.getValue().toPath()));
                    // The row key is the path without ".json". For example,
                    // "logic/chaos_arena/augments/k2_crl_augments.json" updates path
                    // "logic/chaos_arena/augments/k2_crl_augments", and its meta row's
                    // assetFilename must be the full path.
                    update.bindText(2, path.substring(0, path.length() - ".json".length()));
                    update.bindText(3, path);
                    update.step();
                }
                try (SQLiteStatement change = db.prepare("SELECT changes()")) {
                    // Exactly one row must change, so a file with no matching inline format-0 row,
                    // or with several, aborts the whole patch.
                    if (!change.step() || change.getLong(0) != 1) {
                        throw new IOException("本机玩法定义与安装基准不一致");
                    }
                }
            }
            try (SQLiteStatement commit = db.prepare("COMMIT")) { commit.step(); }
        }
    }
}
