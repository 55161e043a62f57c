/*
 * Checks that an uncaught crash is written to a local event log and queued for upload only while
 * diagnostics consent is on. Each test sets consent through the telemetryConsent call, kills a
 * background thread with an uncaught exception, then reads diagnostics/events.jsonl and asks
 * Diagnostics.pending whether an upload waits. The first test runs job 7836 and waits for the
 * queue to drain. The second withdraws consent and checks that the queue empties while new crashes
 * still reach the log.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics: traces and a crash are kept locally, queued under consent and uploaded by DiagnosticsJob. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  /**
   * Set at the start of each test; the helpers below read it.
   */
  private SignedIn app;

  @Test
  public void crashIsCapturedAndUploadedWithConsent() throws Exception {
    app = new SignedIn(true);
    assertTrue(consent(true).getBoolean("diagnostics"));
    crash("first");
    assertTrue(log().contains("java_crash"));
    assertTrue(pending());
    app.runJob(7836);
    app.host.await(() -> !pending(), 20_000);
  }

  @Test
  public void withdrawnConsentKeepsTracesLocalOnly() throws Exception {
    app = new SignedIn(true);
    consent(true);
    crash("queued");
    assertTrue(pending());
    assertFalse(consent(false).getBoolean("diagnostics"));
    assertFalse(pending());
    // Splitting with limit -1 keeps trailing empty pieces, so the length is occurrences plus one;
    // two crashes give three pieces.
    int crashes = log().split("java_crash", -1).length;
    crash("local");
    assertTrue(log().split("java_crash", -1).length > crashes);
    assertFalse(pending());
  }

  private JSONObject consent(boolean diagnostics) throws Exception {
    // Analytics is always sent as false here, so only the diagnostics flag changes between calls.
    return app.call("telemetryConsent", new JSONObject().put("action", "set").put("analytics", false).put("diagnostics", diagnostics));
  }

  /** A thread of the app dies of an exception no one catches. */
  private static void crash(String message) throws Exception {
    Thread thread = new Thread(() -> {
      throw new IllegalStateException(message);
    }, "crashing");
    // join returns only after the thread has died, and the uncaught-exception handler runs on that
    // thread before it ends, so the crash is handled before the log is read.
    thread.start();
    thread.join();
  }

  private String log() throws Exception {
    File file = new File(app.host.app().getFilesDir(), "diagnostics/events.jsonl");
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private boolean pending() {
    try {
      return Diagnostics.pending(app.host.app());
    } catch (Exception failure) {
      // Checked failures become an AssertionError so pending() can sit in await conditions and
      // plain asserts.
      throw new AssertionError(failure);
    }
  }
}
