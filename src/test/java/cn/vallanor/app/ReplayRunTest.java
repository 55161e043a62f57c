/*
 * Drives replay playback end to end through the booted host: each test brings a replay in, either
 * by opening a shared view in the browser page or by uploading a battle and its replay to the
 * local cloud server over HTTPS, then prepares it, starts it and reads the run's status.
 * Preparation must come first, since `prepare` stores the preparation and session ids that `play`,
 * `export` and the failure tests send with `replayStart`. `played` waits for the engine activity,
 * taps its result away and polls `replayStatus` once the host is back in front. The video tests
 * reuse the same start command with a quality and title, which yields a video id whose state is
 * then polled.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class ReplayRunTest {
  private Host host;

  /**
   * Parses a command's JSON answer and fails the test, showing the whole answer, unless its "ok"
   * flag is true.
   */
  private static JSONObject ok(String answer) throws Exception {
    JSONObject json = new JSONObject(answer);
    assertTrue(answer, json.getBoolean("ok"));
    return json;
  }

  /** Imports an international replay through the browser page and readies the resources. */
  private String importView() throws Exception {
    // Each import boots a fresh host and stores it in the field that every later helper reads.
    host = Host.boot();
    ok(host.request("intlBrowserOpen", "{}"));
    assertTrue(host.top() instanceof CampCoreIntlBrowserActivity);
    assertTrue(host.type("回放页面地址", "replays.intl.example/replay/1"));
    assertTrue(host.tap("打开"));
    // Opening the page hands control back to the host activity; the view can only be taken once
    // that has happened.
    host.await(() -> host.top() instanceof CampHostActivity, 30_000);
    JSONObject view = ok(host.request("intlBrowserTake", "{}"));
    assertTrue(view.getBoolean("ready"));
    String viewId = view.getString("viewId");
    // The download option is sent only here, so the resources are fetched before `awaitReady`
    // polls for them.
    ok(host.request("sharedReplayPrepare", new JSONObject().put("viewId", viewId).put("download", "wifi").toString()));
    awaitReady();
    return viewId;
  }

  private static void tap(Activity activity) {
    long now = SystemClock.uptimeMillis();
    // Sends a down and an up at the same point (10, 10) and the same uptime, which the activity
    // receives as a single tap.
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
  }

  /** Starts the imported view; returns the playback request id. */
  private String start(String viewId) throws Exception {
    // A second prepare, this time without the download option, supplies the preparation id that
    // `sharedReplayStart` needs together with the view id.
    String preparation = ok(host.request("sharedReplayPrepare", new JSONObject().put("viewId", viewId).toString()))
        .getString("preparationId");
    return ok(host.request("sharedReplayStart",
        new JSONObject().put("viewId", viewId).put("preparationId", preparation).toString())).getString("playbackRequestId");
  }

  /** Waits for the engine to come to the front, taps its result away once it ended; returns the run's status. */
  private JSONObject played(String request) throws Exception {
    // Only the first wait depends on the engine activity coming to the front; the activity is
    // captured afterwards so later polls keep tapping the same instance after it leaves the top.
    host.await(() -> host.top() instanceof com.sellerex.clashroyale.GameApp, 30_000);
    Activity game = host.top();
    // Taps on every poll until the activity is finishing, so one tap is enough once the result
    // screen accepts it, and earlier taps do nothing harmful to the check.
    host.await(() -> { tap(game); return game.isFinishing(); }, 30_000);
    host.await(() -> host.top() instanceof CampHostActivity, 30_000);
    // Gives the host 500 ms after it is back in front before the status is read.
    host.pass(500);
    JSONObject status = status(request);
    return status;
  }

  private JSONObject status(String request) throws Exception {
    return ok(host.request("replayStatus", new JSONObject().put("playbackRequestId", request).toString()));
  }

  @Test
  public void sharedReplayPlaysInTheEngineAndIsReclaimed() throws Exception {
    // The import, start and play helpers are chained, so a failure in any of them fails this test
    // before the status checks.
    JSONObject status = played(start(importView()));
    assertFalse(status.toString(), status.getBoolean("playing"));
    assertFalse(status.getBoolean("playbackPending"));
    assertFalse(status.toString(), status.has("playbackFailure"));
    // After a finished run the download command must open an external page; the recorded external
    // intent is checked for the expected app-detail path.
    assertTrue(ok(host.request("replayGameDownload", "{}")).getBoolean("opened"));
    assertTrue(host.external().toString().contains("sj.qq.com/appdetail/"));
  }

  @Test
  public void replayWhoseHashChangedIsRefusedBeforeTheRun() throws Exception {
    String viewId = importView();
    String preparation = ok(host.request("sharedReplayPrepare", new JSONObject().put("viewId", viewId).toString()))
        .getString("preparationId");
    // Locates the replay file of this view so its bytes can be changed between preparing and
    // starting.
    java.io.File replay = SharedBattleView.file(host.app(), viewId);
    byte[] raw = java.nio.file.Files.readAllBytes(replay.toPath());
    // Replaces the byte just before the last one with a space, so the file's contents no longer
    // match what was prepared while its length stays the same.
    raw[raw.length - 2] = ' ';
    java.nio.file.Files.write(replay.toPath(), raw);
    JSONObject answer = new JSONObject(host.request("sharedReplayStart",
        new JSONObject().put("viewId", viewId).put("preparationId", preparation).toString()));
    assertFalse(answer.toString(), answer.getBoolean("ok"));
    // A refused start must leave the host activity in front and no run playing.
    assertTrue(host.top() instanceof CampHostActivity);
    assertFalse(ok(host.request("replayStatus", "{}")).getBoolean("playing"));
  }

  @Test
  public void engineFailureEndsTheRunAndIsReported() throws Exception {
    cloudReplay();
    // The engine bootstrap reads this static flag and fails to start; it is cleared in the finally
    // block because statics outlive a Robolectric test.
    engine.ReplayNatives.Bootstrap.crash = "engine stopped";
    try {
      String request = ok(host.request("replayStart", new JSONObject().put("accountId", ACCOUNT).put("recordId", RECORD)
          .put("preparationId", preparation).put("sessionId", session).toString())).getString("playbackRequestId");
      host.await(() -> host.top() instanceof CampHostActivity, 30_000);
      // Polls until the run's status carries a failure; checked exceptions are rethrown as
      // assertion errors because the await lambda cannot throw them.
      host.await(() -> {
        try {
          return status(request).has("playbackFailure");
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }, 30_000);
      assertEquals("回放引擎未能启动", status(request).getJSONObject("playbackFailure").getString("message"));
    } finally {
      engine.ReplayNatives.Bootstrap.crash = null;
    }
    // The failure report is sent after the flag is cleared and must be accepted for the same
    // account, record and preparation.
    JSONObject report = ok(host.request("replayReport", new JSONObject().put("accountId", ACCOUNT).put("recordId", RECORD)
        .put("preparationId", preparation).put("code", "engine_start_failed").toString()));
    assertTrue(report.toString(), report.getBoolean("accepted"));
  }

  /**
   * The account id "1:4242" matches the hi 1 and lo 4242 given to player0 and avatar0 in the
   * uploaded battle; the record id is the one written to the archive and replay paths.
   */
  private static final String ACCOUNT = "1:4242", RECORD = "1:77";

  /** Signs in, puts a battle with its replay into the cloud archive and selects the account. */
  private SignedIn cloudReplay() throws Exception {
    // Content version 8 is the one the full-play tests use;
    // `replayWithoutRulesEndsOnTheFailurePage` passes 3 instead.
    return cloudReplay(8);
  }

  private SignedIn cloudReplay(int contentVersion) throws Exception {
    SignedIn signed = new SignedIn(true);
    host = signed.host;
    // Sets analytics off and diagnostics on, and requires the answer to echo diagnostics as true.
    assertTrue(signed.call("telemetryConsent", new JSONObject().put("action", "set").put("analytics", false)
        .put("diagnostics", true)).getBoolean("diagnostics"));
    String token = CloudSync.session(host.app()).token;
    // Creates an archive for ACCOUNT and keeps the id the server returns, which names the batch
    // and replay paths below.
    String archive = new JSONObject(cloud(token, "POST", "/v1/archives", new JSONObject()
        .put("region", "cr_cn").put("game_account_id", ACCOUNT).put("name", "我").toString())).getString("id");
    JSONObject player = new JSONObject().put("acc_hi", 1).put("acc_lo", 4242).put("stars", 1);
    cloud(token, "POST", "/v1/archives/" + archive + "/batches", new JSONObject()
        .put("batch_id", java.util.UUID.randomUUID().toString()).put("schema", 1).put("source", "manual")
        .put("records", new org.json.JSONArray().put(new JSONObject().put("record_id", RECORD)
            .put("observed_at_ms", System.currentTimeMillis()).put("estimated_played_ms", System.currentTimeMillis())
            .put("own_slot", 0).put("raw", new JSONObject().put("player0", player)
                .put("player1", new JSONObject().put("acc_hi", 9).put("acc_lo", 77).put("stars", 0))))).toString());
    // The same deck object is sent for both sides of the battle.
    JSONObject deck = new JSONObject().put("sp", new org.json.JSONArray().put(new JSONObject().put("d", 26000000)))
        .put("sc", new org.json.JSONArray().put(new JSONObject().put("d", 159000000)));
    // Uploads the replay for RECORD with 200 ticks, a seed of 7, the given content version and a
    // single command.
    cloud(token, "PUT", "/v1/archives/" + archive + "/battles/" + RECORD + "/replay", new JSONObject()
        .put("endTick", 200).put("rndSeed", 7).put("contentVersion", contentVersion).put("battle", new JSONObject()
            .put("location", 15000000).put("arena", 54000000)
            .put("avatar0", new JSONObject().put("accountID.hi", 1).put("accountID.lo", 4242))
            .put("avatar1", new JSONObject().put("accountID.hi", 9).put("accountID.lo", 77))
            .put("deck0", deck).put("deck1", deck))
        .put("cmd", new org.json.JSONArray().put(new JSONObject().put("ct", 1)
            .put("c", new JSONObject().put("t", 10).put("t2", 20).put("idHi", 1).put("idLo", 4242)))).toString());
    // The snapshot's session id is needed by `selectAccount` here and later by every
    // `replayStart`.
    String session = signed.call("snapshot", new JSONObject()).getString("sessionId");
    JSONObject selected = new JSONObject(host.request("selectAccount",
        new JSONObject().put("accountId", ACCOUNT).put("sessionId", session).toString()));
    assertTrue(selected.toString(), selected.getBoolean("accepted"));
    // Prepares right away, so callers find `preparation` and `session` set when this returns.
    prepare(ACCOUNT, RECORD, session);
    return signed;
  }

  /** Waits until the prepared replay's resources are ready. */
  private void awaitReady() {
    // Polls the status without ids until its phase reads "ready", for up to 60 s, turning checked
    // exceptions into assertion errors.
    host.await(() -> {
      try {
        return "ready".equals(ok(host.request("replayStatus", "{}")).getString("phase"));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 60_000);
  }

  /** Prepares the record's replay and waits until its resources are ready. */
  private void prepare(String account, String record, String session) throws Exception {
    // Asks for the download over wifi so `awaitReady` can wait for the resources.
    String preparation = ok(host.request("replayPrepare", new JSONObject().put("accountId", account)
        .put("recordId", record).put("download", "wifi").toString())).getString("preparationId");
    awaitReady();
    // The ids are stored only after the resources are ready, so a timed-out prepare leaves the
    // previous ids in place.
    this.preparation = preparation;
    this.session = session;
  }

  /**
   * Null until `prepare` runs; `play`, `export` and the failure tests send both with every start.
   */
  private String preparation, session;

  /**
   * Sends the JSON body with the bearer token to the local cloud server and returns the response
   * text; `getInputStream` throws on an HTTP error status, so a refused call fails the test.
   */
  private static String cloud(String token, String method, String path, String body) throws Exception {
    javax.net.ssl.HttpsURLConnection https = (javax.net.ssl.HttpsURLConnection)
        new java.net.URL("https://localhost:8443" + path).openConnection();
    https.setRequestMethod(method);
    https.setRequestProperty("Authorization", "Bearer " + token);
    https.setRequestProperty("Content-Type", "application/json");
    https.setDoOutput(true);
    try (java.io.OutputStream out = https.getOutputStream()) {
      out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    try (java.io.InputStream in = https.getInputStream()) {
      return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  @Test
  public void cloudReplayIsPreparedStartedAndPlayed() throws Exception {
    cloudReplay();
    play(ACCOUNT, RECORD);
  }

  /** A battle synced from the game: its replay, uploaded to the cloud, is played. */
  @Test
  public void syncedBattleReplayIsPlayed() throws Exception {
    SignedIn signed = new SignedIn(true);
    host = signed.host;
    // Binds a new game account and reads the ids used by the sync commands.
    String account = SyncTest.bind(signed, SyncTest.uin());
    JSONObject ids = SyncTest.ids(signed, account);
    assertEquals("同步已完成。", signed.call("sync", ids).getString("message"));
    // Runs the pending upload job (id 7816), then waits until no uploads remain; -1 stands for a
    // missing count and keeps the wait going.
    signed.runJob(7816);
    host.await(() -> SyncTest.status(signed, ids).optInt("pendingUploads", -1) == 0, 20_000);
    // The first history item is the battle whose replay is expected to be available.
    JSONObject battle = signed.call("history", new JSONObject().put("accountId", account))
        .getJSONArray("items").getJSONObject(0);
    assertTrue(battle.getBoolean("replay_available"));
    prepare(account, battle.getString("record_id"), ids.getString("sessionId"));
    play(account, battle.getString("record_id"));
  }

  /** Starts the prepared replay, plays it to its end in the engine and taps the result away. */
  private void play(String account, String record) throws Exception {
    String request = ok(host.request("replayStart", new JSONObject().put("accountId", account).put("recordId", record)
        .put("preparationId", preparation).put("sessionId", session).toString())).getString("playbackRequestId");
    JSONObject status = played(request);
    // The run must be neither still pending nor failed once it has been played and dismissed.
    assertFalse(status.toString(), status.getBoolean("playbackPending") || status.has("playbackFailure"));
  }

  @Test
  public void replayWithoutRulesEndsOnTheFailurePage() throws Exception {
    cloudReplay(3);
    // Content version 3 is uploaded here, so the start does not reach the engine.
    String request = ok(host.request("replayStart", new JSONObject().put("accountId", ACCOUNT).put("recordId", RECORD)
        .put("preparationId", preparation).put("sessionId", session).toString())).getString("playbackRequestId");
    host.await(() -> host.texts().contains("这份回放的规则版本尚未支持，请更新回放组件"), 30_000);
    assertTrue(host.top() instanceof ReplayPrepareActivity);
    // The run stays pending while the failure page is shown; only tapping back ends it with the
    // "not started" failure message.
    assertTrue(status(request).getBoolean("playbackPending"));
    assertTrue(host.tap("返回"));
    assertEquals("回放未开始", status(request).getJSONObject("playbackFailure").getString("message"));
  }

  private JSONObject video(String command, JSONObject body) throws Exception {
    return ok(host.request(command, body.toString()));
  }

  /** Starts a 720p export of the prepared replay and waits until it runs; returns its id row. */
  private JSONObject export() throws Exception {
    // Passing a video quality and title turns the start into an export, whose answer carries a
    // video id instead of a playback request id.
    String id = video("replayStart", new JSONObject().put("accountId", ACCOUNT).put("recordId", RECORD)
        .put("preparationId", preparation).put("sessionId", session).put("videoQuality", 720)
        .put("videoTitle", "一场对局")).getString("videoId");
    // This one-field row is the request body for the status, share and seen commands.
    JSONObject row = new JSONObject().put("id", id);
    awaitVideo(row, "running", 30_000);
    return row;
  }

  /**
   * Polls the video's state until it equals the given one, failing the test after the timeout.
   */
  private void awaitVideo(JSONObject row, String state, long timeoutMs) {
    host.await(() -> {
      try {
        return state.equals(video("replayVideoStatus", row).getString("state"));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, timeoutMs);
  }

  @Test
  public void videoExportIsCancelledMidwayAndThenSaved() throws Exception {
    cloudReplay();
    // 720 must be among the offered qualities before an export at that quality is started.
    assertTrue(video("replayVideoOptions", new JSONObject()).getJSONArray("qualities").toString().contains("720"));
    List<Activity> games = new ArrayList<>();
    // Records every engine activity created, since during an export the host stays in front and
    // the engine activity cannot be reached through `host.top()`.
    host.app().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, android.os.Bundle state) {
        if (activity instanceof com.sellerex.clashroyale.GameApp) games.add(activity);
      }
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {}
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
      @Override public void onActivityDestroyed(Activity activity) {}
    });
    JSONObject row = export();
    assertTrue(host.top() instanceof CampHostActivity);
    // Exactly one engine activity must have been created for the export.
    assertEquals(1, games.size());
    // Pressing back in the engine activity cancels the export midway.
    games.get(0).onBackPressed();
    host.await(() -> games.get(0).isDestroyed(), 10_000);
    JSONObject latest = video("replayVideoLatest", new JSONObject().put("accountId", ACCOUNT).put("recordId", RECORD));
    assertEquals(row.getString("id"), latest.getString("id"));
    assertEquals("cancelled", latest.getString("state"));
    // Sharing a cancelled export is refused with STALE.
    assertEquals("STALE", new JSONObject(host.request("replayVideoShare", row.toString())).getString("code"));
    // Waits for playback to end before a fresh preparation, because the saved export below needs
    // new ids.
    host.await(() -> {
      try {
        return !ok(host.request("replayStatus", "{}")).getBoolean("playing");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 10_000);
    prepare(ACCOUNT, RECORD, session);
    JSONObject saved = export();
    awaitVideo(saved, "saved", 60_000);
    latest = video("replayVideoLatest", new JSONObject().put("accountId", ACCOUNT).put("recordId", RECORD));
    assertEquals(saved.getString("id"), latest.getString("id"));
    assertEquals("saved", latest.getString("state"));
    // A newly saved video is unseen until `replayVideoSeen` is sent for it.
    assertFalse(latest.getBoolean("seen"));
    video("replayVideoShare", saved);
    assertTrue(host.external().toString().contains("android.intent.action.CHOOSER"));
    video("replayVideoSeen", saved);
    assertTrue(video("replayVideoStatus", saved).getBoolean("seen"));
  }
}
