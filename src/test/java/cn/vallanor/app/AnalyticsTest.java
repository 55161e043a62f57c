/*
 * Exercises analytics consent and the stats, share and plaza flow commands on a SignedIn fixture,
 * then runs the upload job until Analytics reports nothing pending. Each test builds its own
 * SignedIn and sets consent through telemetryConsent. It then begins flows to get flow ids and
 * reports stages against them, using the "recorded" flag to see which stages count. In these tests
 * a flow begin returns an empty flow id before consent, after consent is withdrawn and without a
 * signed-in account. The helpers assert the reply's ok flag before returning a field, so a failing
 * command fails at its own call.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics consent, the page's stats, share and plaza flows, and their upload by AnalyticsJob. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  private SignedIn app;

  @Test
  public void consentedFlowsAreRecordedOnceAndUploaded() throws Exception {
    // true gives a signed-in account; consentNeedsASignedInAccount passes false and gets
    // AUTH_REQUIRED.
    app = new SignedIn(true);
    JSONObject read = app.call("telemetryConsent", new JSONObject().put("action", "read"));
    assertTrue(read.toString(), read.getBoolean("ok"));
    // Consent starts off, so the begin on the next line still answers ok but with an empty flow
    // id.
    assertFalse(read.getBoolean("analytics"));
    assertEquals("", begin("statsFlowBegin", "stats_home"));
    JSONObject set = consent(true);
    assertTrue(set.toString(), set.getBoolean("analytics"));
    // Nothing has been recorded yet, so turning analytics on leaves pending false.
    assertFalse(set.getBoolean("pending"));

    String stats = begin("statsFlowBegin", "stats_home");
    assertTrue(result("statsFlowResult", stats, "stats_loaded", ""));
    // A stage is recorded only once per flow, so repeating stats_loaded returns recorded false.
    assertFalse(result("statsFlowResult", stats, "stats_loaded", ""));
    String share = begin("shareFlowBegin", "shared");
    // Here link_ready and opened come back unrecorded, while loaded and failed (with an error) are
    // recorded.
    assertFalse(result("shareFlowResult", share, "link_ready", ""));
    assertTrue(result("shareFlowResult", share, "loaded", ""));
    String plaza = begin("plazaFlowBegin", "plaza_hot");
    assertFalse(result("plazaFlowResult", plaza, "opened", ""));
    assertTrue(result("plazaFlowResult", plaza, "failed", "network"));

    // Recorded events stay queued until the job runs; the test then waits up to 20 s for the queue
    // to drain.
    assertTrue(Analytics.pending(app.host.app()));
    app.runJob(7826);
    app.host.await(() -> !pending(), 20_000);
  }

  @Test
  public void syncedCollectionIsVisibleOnceAndItsFlowUploaded() throws Exception {
    app = new SignedIn(true);
    consent(true);
    // Binding a game account through qq_password first gives the account something to sync.
    JSONObject start = app.call("bindStart", new JSONObject().put("mode", "qq_password"));
    // attemptId and generation together address the attempt in every later bind command.
    JSONObject ids = new JSONObject().put("attemptId", start.getString("attemptId")).put("generation", start.getLong("generation"));
    app.host.await(() -> app.host.texts().contains("QQ 号码"), 10_000);
    app.host.type("QQ 号码", "30417");
    app.host.type("密码", "secret-pass");
    app.host.tap("登录");
    // bindConfirm is sent only after the status reaches confirm, and the test then waits for
    // saved.
    bindState(ids, "confirm");
    app.call("bindConfirm", ids);
    bindState(ids, "saved");
    JSONObject snapshot = app.call("snapshot", new JSONObject());
    JSONObject both = new JSONObject().put("accountId", snapshot.getString("selectedAccountId"))
        .put("sessionId", snapshot.getString("sessionId"));
    assertTrue(app.call("sync", both).getBoolean("accepted"));
    // The receipt's batch id is read only after uploaded reports the batch in the cloud.
    app.host.await(() -> uploaded(both), 20_000);
    String batch = app.call("syncStatus", both).getJSONObject("receipt").getString("batchId");
    // The object is copied through toString, so the put calls here and below leave both unchanged.
    JSONObject visible = new JSONObject(both.toString()).put("receiptBatch", batch);

    // Any other sessionId makes collectionVisible answer STALE instead of recording.
    assertEquals("STALE", app.call("collectionVisible", new JSONObject(visible.toString()).put("sessionId", "old")).getString("code"));
    assertTrue(app.call("collectionVisible", visible).getBoolean("recorded"));
    // Like flow stages, a visible collection for one batch is recorded only once.
    assertFalse(app.call("collectionVisible", visible).getBoolean("recorded"));
    app.runJob(7826);
    app.host.await(() -> !pending(), 20_000);
  }

  @Test
  public void withdrawnConsentDropsQueuedEventsAndStopsFlows() throws Exception {
    app = new SignedIn(true);
    consent(true);
    String stats = begin("statsFlowBegin", "stats_detail");
    assertTrue(result("statsFlowResult", stats, "empty", ""));
    assertTrue(pending());
    // Withdrawing consent clears the queue at once: pending turns false without running the job.
    assertFalse(consent(false).getBoolean("analytics"));
    assertFalse(pending());
    assertEquals("", begin("plazaFlowBegin", "plaza_latest"));
    // An empty flowId is rejected as BAD_REQUEST rather than answered with recorded false.
    JSONObject malformed = app.call("statsFlowResult", new JSONObject().put("flowId", "").put("stage", "empty").put("error", ""));
    assertEquals("BAD_REQUEST", malformed.getString("code"));
    // A flow begun before the withdrawal can no longer record stages.
    assertFalse(result("statsFlowResult", stats, "failed", "unavailable"));
  }

  @Test
  public void consentNeedsASignedInAccount() throws Exception {
    app = new SignedIn(false);
    assertEquals("AUTH_REQUIRED", app.call("telemetryConsent", new JSONObject().put("action", "read")).getString("code"));
    // analytics must be a boolean; the string "yes" is refused.
    assertEquals("BAD_REQUEST", app.call("telemetryConsent", new JSONObject().put("action", "set")
        .put("analytics", "yes").put("diagnostics", false)).getString("code"));
    assertEquals("", begin("shareFlowBegin", "share"));
  }

  /** The sync's batch reached the cloud: its receipt is there and nothing waits for upload. */
  private boolean uploaded(JSONObject both) {
    try {
      JSONObject status = app.call("syncStatus", both);
      return status.getInt("pendingUploads") == 0 && !status.getJSONObject("receipt").getString("batchId").isEmpty();
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  private void bindState(JSONObject ids, String state) {
    app.host.await(() -> {
      try {
        // waitForMs 0 makes each status call answer at once; the 30 s bound comes from host.await.
        return state.equals(app.call("bindStatus", new JSONObject(ids.toString()).put("waitForMs", 0)).optString("state"));
      } catch (Exception failure) {
        throw new AssertionError(failure);
      }
    }, 30_000);
  }

  private JSONObject consent(boolean analytics) throws Exception {
    // diagnostics is always sent as false; only the analytics choice varies.
    return app.call("telemetryConsent", new JSONObject().put("action", "set").put("analytics", analytics).put("diagnostics", false));
  }

  private String begin(String command, String action) throws Exception {
    JSONObject begun = app.call(command, new JSONObject().put("action", action));
    // ok is true even when consent is off, so an empty flowId is a normal answer, not an error.
    assertTrue(begun.toString(), begun.getBoolean("ok"));
    return begun.getString("flowId");
  }

  private boolean result(String command, String flow, String stage, String error) throws Exception {
    JSONObject answer = app.call(command, new JSONObject().put("flowId", flow).put("stage", stage).put("error", error));
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    return answer.getBoolean("recorded");
  }

  private boolean pending() {
    try {
      return Analytics.pending(app.host.app());
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }
}
