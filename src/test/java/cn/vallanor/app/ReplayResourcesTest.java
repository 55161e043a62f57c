/*
 * Tests how replay resources are prepared from the game installed on the device, using Host and
 * InstalledGameStandIn to install or remove game builds. The replayStatus request reports the game
 * state and the preparation phase. ReplayResources.start prepares in the background, and the tests
 * poll that status until the phase is ready or failed. InstalledReplayRules is driven through
 * inspect, download and install, writing rules into a target directory with a SQLite rule
 * database. A stored object or cached catalog that fails its checks must be fetched again or
 * ignored.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;
import start.InstalledGameStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReplayResourcesTest {
  /**
   * Asset path read from the installed rule database to check the installed augment data.
   */
  private static final String AUGMENTS = "logic/chaos_arena/augments/k2_crl_augments";
  private Host host;
  private Application app;

  @Before
  public void boot() {
    host = Host.boot();
    app = host.app();
  }

  /**
   * JSON errors become AssertionError so status() can be used inside await conditions.
   */
  private JSONObject status() {
    try {
      return new JSONObject(host.request("replayStatus", "{}"));
    } catch (org.json.JSONException failure) {
      throw new AssertionError(failure);
    }
  }

  @Test
  public void gameStatusFollowsTheInstalledGame() throws Exception {
    assertEquals("ready", status().getJSONObject("game").getString("state"));
    assertTrue(InstalledGame.verify(app).contentVerified);

    // After the game is removed, the status reports missing with the MISSING message, and
    // preparation can no longer start.
    InstalledGameStandIn.remove(app);
    JSONObject game = status().getJSONObject("game");
    assertEquals("missing", game.getString("state"));
    assertEquals(ReplayResources.unavailable(InstalledGame.State.MISSING), game.getString("message"));
    assertFalse(new ReplayResources(app).canPrepare());
  }

  @Test
  public void compatibilityCatalogAddsTheUpdatedBuild() throws Exception {
    // Installs build 2, then refreshes the catalog so that build is known; verify then reports
    // version code 2.
    InstalledGameStandIn.install(app, 2);
    InstalledGameCatalog.refresh(app);

    assertEquals("ready", status().getJSONObject("game").getString("state"));
    InstalledGame.Result result = InstalledGame.verify(app);
    assertTrue(result.contentVerified);
    assertEquals(2, result.entry.versionCode);
  }

  @Test
  public void preparationCopiesTheGameLibraries() throws Exception {
    new ReplayResources(app).start(false);
    host.await(() -> "ready".equals(status().optString("phase")), 20_000);

    JSONObject ready = ReplayResources.ready(app);
    assertEquals(InstalledGame.check(app).entry.contentSha256, ready.getString("contentSha256"));
    assertEquals("libg.so", ready.getJSONArray("libraries").getJSONObject(0).getString("name"));
    assertTrue(new File(ReplayResources.runtimeDirectory(app), "libs/libg.so").isFile());
    // Once preparation is ready, startForOwner answers -1.
    assertEquals(-1, new ReplayResources(app).startForOwner(false, null));
  }

  @Test
  public void preparationRefusesAnApkWhoseContentIsNotTheRegisteredOne() throws Exception {
    // The base APK is rewritten with the library entry and an assets.scdb missing its last byte,
    // so its content no longer matches the registered hash.
    File apk = InstalledGame.observe(app).baseApk;
    byte[] scdb = Files.readAllBytes(new File(servers.Tls.dataDir(), "installed-game/assets.scdb").toPath());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("lib/arm64-v8a/libg.so"));
      zip.write("stand-in engine core of the game, build 1\n".getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("assets/assets.scdb"));
      zip.write(scdb, 0, scdb.length - 1);
    }
    new ReplayResources(app).start(false);
    host.await(() -> "failed".equals(status().optString("phase")), 20_000);

    // The failed phase carries the UNVERIFIED message, and no ready record is written.
    assertEquals(ReplayResources.unavailable(InstalledGame.State.UNVERIFIED), status().getString("message"));
    assertNull(ReplayResources.ready(app));
  }

  @Test
  public void aLeftOverPreparationIsRecoveredByTheResourceJob() throws Exception {
    new ReplayResources(app);
    // commit writes the preparing phase to disk at once, before the job runs, as if an earlier
    // preparation had stopped partway.
    app.getSharedPreferences("replay-resources", 0).edit().putString("phase", "preparing").commit();
    app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(ReplayResourceJob.ID,
        new ComponentName(app, ReplayResourceJob.class)).build());

    host.runJob(ReplayResourceJob.ID);

    // The resource job turns the leftover preparing phase into cancelled, both in the stored phase
    // and in the reported status.
    assertEquals("cancelled", new ReplayResources(app).phase());
    assertEquals("cancelled", status().getString("phase"));
  }

  @Test
  public void hotRulesAreDownloadedAndInstalledIntoTheRuleDatabase() throws Exception {
    InstalledReplayRules rules = new InstalledReplayRules(app);
    // With content version 8 a download is needed but needs no confirmation; after the download,
    // inspect returns null because nothing is missing.
    InstalledReplayRules.Need need = rules.inspect(null, 8, true);
    assertNotNull(need);
    assertFalse(need.confirm());
    rules.download(need, (received, total) -> { }, () -> false);
    assertNull(rules.inspect(null, 8, false));

    File target = new File(app.getCacheDir(), "rules");
    File apk = InstalledGame.observe(app).baseApk;
    // Installing for content version 8 gives the exact mode and writes fingerprint.json, the spell
    // CSV and the rule database.
    JSONObject installed = rules.install(target, apk, "38.4.8", 8, "cloud");
    assertEquals("exact", installed.getString("mode"));
    assertTrue(new File(target, "fingerprint.json").isFile());
    assertEquals("Name,Damage,Radius\nStandInSpell,120,3\n",
        new String(Files.readAllBytes(new File(target, "csv_logic/spells_evolved.csv").toPath()), StandardCharsets.UTF_8));
    // Opens the installed database read-only and reads the augment blob stored under AUGMENTS.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(target, "assets.scdb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = db.rawQuery("SELECT data FROM asset WHERE path=?", new String[] {AUGMENTS})) {
      assertTrue(row.moveToNext());
      assertEquals("{\"augments\":[{\"id\":1,\"power\":12}]}", new String(row.getBlob(0), StandardCharsets.UTF_8));
    }
    try {
      // The same rules refused for content version 9 throw an IOException.
      rules.install(new File(app.getCacheDir(), "other"), apk, "38.4.8", 9, "cloud");
      fail("a replay of another content version took these rules");
    } catch (java.io.IOException expected) {
    }
  }

  @Test
  public void storedRulesFailingTheirHashOrSignatureAreNotUsed() throws Exception {
    InstalledReplayRules rules = new InstalledReplayRules(app);
    InstalledReplayRules.Need need = rules.inspect(null, null, true);
    rules.download(need, (received, total) -> { }, () -> false);

    // Takes one downloaded object and overwrites it with zeros of the same length, so its hash no
    // longer matches.
    String sha = need.plan.missing.keySet().iterator().next();
    File object = rules.store.file(sha);
    byte[] wrong = new byte[(int) object.length()];
    Files.write(object.toPath(), wrong);
    InstalledReplayRules.Need again = rules.inspect(null, null, false);
    // Only the damaged object is listed as missing again, and the next download replaces it.
    assertEquals(1, again.plan.missing.size());
    assertTrue(again.plan.missing.containsKey(sha));
    rules.download(again, (received, total) -> { }, () -> false);

    // The cached catalog sits under the installed content hash, wrapped in JSON with its bytes in
    // base64 under raw.
    File cached = new File(app.getDataDir(), "files/replay/installed-rules/"
        + InstalledGame.check(app).entry.contentSha256 + "/catalog.json");
    JSONObject wrapper = new JSONObject(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
    byte[] raw = Base64.getDecoder().decode(wrapper.getString("raw"));
    // Changing one byte near the end makes the catalog fail its check, so install falls back to
    // the installed_base mode.
    raw[raw.length - 2] = (byte) '9';
    Files.write(cached.toPath(), wrapper.put("raw", Base64.getEncoder().encodeToString(raw)).toString().getBytes(StandardCharsets.UTF_8));
    assertEquals("installed_base",
        rules.install(new File(app.getCacheDir(), "rules"), InstalledGame.observe(app).baseApk, null, null, "local").getString("mode"));
  }
}
