package cn.vallanor.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import start.AndroidKeyStoreStandIn;
import start.Host;

/** The app booted and signed in to a new cloud account whose mail was confirmed, for the telemetry tests. */
final class SignedIn {
  final Host host;

  SignedIn(boolean signIn) throws Exception {
    AndroidKeyStoreStandIn.install();
    freshProcess(RuntimeEnvironment.getApplication());
    host = Host.boot();
    Settings.Global.putInt(host.app().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    if (!signIn) return;
    String email = "telemetry-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    post("https://localhost:8443/v1/auth/register", new JSONObject().put("email", email).put("password", "camp-secret-1"));
    String mail = new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.mail.dir", "target/cloud-mail"),
        email + ".txt")), StandardCharsets.UTF_8);
    Matcher link = Pattern.compile("https://\\S+").matcher(mail);
    assertTrue(mail, link.find());
    post(link.group(), null);
    JSONObject signedIn = call("accountSignIn", new JSONObject().put("email", email)
        .put("password", "camp-secret-1").put("agreed", true));
    assertTrue(signedIn.toString(), signedIn.getBoolean("ok"));
  }

  /**
   * Robolectric makes a new application for each test but keeps the classes' statics, while
   * Diagnostics installs once per process: install it for this test's application, as a new process would.
   */
  private static void freshProcess(Application app) throws Exception {
    Field installed = Diagnostics.class.getDeclaredField("context");
    installed.setAccessible(true);
    if (installed.get(null) == app) return;
    installed.set(null, null);
    Thread.setDefaultUncaughtExceptionHandler(null);
    Diagnostics.install(app);
  }

  JSONObject call(String command, JSONObject payload) throws Exception {
    return new JSONObject(host.request(command, payload.toString()));
  }

  /** A call that must succeed. */
  JSONObject ok(String command, JSONObject payload) throws Exception {
    JSONObject answer = call(command, payload);
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    return answer;
  }

  /** Runs the pending job with this id, as the system would once its network is there. */
  void runJob(int id) {
    host.await(() -> host.app().getSystemService(android.app.job.JobScheduler.class).getPendingJob(id) != null, 20_000);
    host.runJob(id);
  }

  static void post(String url, JSONObject json) throws Exception {
    HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
    if (json != null) {
      https.setDoOutput(true);
      https.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = https.getOutputStream()) {
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = https.getInputStream()) {
      in.readAllBytes();
    }
  }
}
