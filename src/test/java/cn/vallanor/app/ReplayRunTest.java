package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import start.Host;
import start.InstalledGameStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReplayRunTest {
  private static final String SOURCE = "{\"ok\":true,\"tag\":\"#T1\",\"type\":\"ladder\",\"duration\":0,"
      + "\"decks\":{\"blue\":[\"swordsman\",\"archers\",\"golem\",\"rifleman\",\"bats\",\"axemaiden\",\"firebolt\",\"spark\"],"
      + "\"red\":[\"boarrider\",\"sorcerer\",\"drakeling\",\"lancer\",\"bones\",\"bomber\",\"volley\",\"missile\"]},"
      + "\"events\":[{\"t\":10,\"s\":\"blue\",\"c\":\"swordsman\",\"x\":9000,\"y\":5000},"
      + "{\"t\":20,\"s\":\"red\",\"c\":\"boarrider\",\"x\":9000,\"y\":27000},"
      + "{\"t\":40,\"s\":\"blue\",\"c\":\"archers\",\"x\":8000,\"y\":6000}],\"players\":[{\"name\":\"甲\"},{\"name\":\"乙\"}]}";
  private Host host;

  @Before
  public void device() {
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    host = Host.boot();
    InstalledGameStandIn.install(host.app());
  }

  private static JSONObject ok(String answer) throws Exception {
    JSONObject json = new JSONObject(answer);
    assertTrue(answer, json.getBoolean("ok"));
    return json;
  }

  /** Imports an international replay through the browser page and readies the resources. */
  private String importView() throws Exception {
    ok(host.request("intlBrowserOpen", "{}"));
    assertTrue(host.top() instanceof CampCoreIntlBrowserActivity);
    WebView page = null;
    List<android.view.View> views = new ArrayList<>();
    views.add(host.top().getWindow().getDecorView());
    while (page == null) {
      android.view.View view = views.remove(0);
      if (view instanceof WebView) page = (WebView) view;
      else if (view instanceof android.view.ViewGroup) {
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
      }
    }
    ((CampCoreIntlBrowserActivity) Shadows.shadowOf(page).getJavascriptInterface("CampIntl")).submit(SOURCE);
    host.await(() -> host.top() instanceof CampHostActivity, 30_000);
    JSONObject view = ok(host.request("intlBrowserTake", "{}"));
    assertTrue(view.getBoolean("ready"));
    String viewId = view.getString("viewId");
    ok(host.request("sharedReplayPrepare", new JSONObject().put("viewId", viewId).put("download", "wifi").toString()));
    host.await(() -> {
      try {
        return "ready".equals(ok(host.request("replayStatus", "{}")).getString("phase"));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 60_000);
    return viewId;
  }

  private static void tap(Activity activity) {
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
  }

  /** Starts the imported view; returns the playback request id. */
  private String start(String viewId) throws Exception {
    String preparation = ok(host.request("sharedReplayPrepare", new JSONObject().put("viewId", viewId).toString()))
        .getString("preparationId");
    return ok(host.request("sharedReplayStart",
        new JSONObject().put("viewId", viewId).put("preparationId", preparation).toString())).getString("playbackRequestId");
  }

  private JSONObject status(String request) throws Exception {
    return ok(host.request("replayStatus", new JSONObject().put("playbackRequestId", request).toString()));
  }

  @Test
  public void sharedReplayPlaysInTheEngineAndIsReclaimed() throws Exception {
    String request = start(importView());
    host.await(() -> host.top() instanceof com.sellerex.clashroyale.GameApp, 30_000);
    Activity game = host.top();
    host.await(() -> { tap(game); return game.isFinishing(); }, 30_000);
    host.await(() -> host.top() instanceof CampHostActivity, 30_000);
    host.pass(500);
    JSONObject status = status(request);
    assertFalse(status.toString(), status.getBoolean("playing"));
    assertFalse(status.getBoolean("playbackPending"));
    assertFalse(status.toString(), status.has("playbackFailure"));
  }

  @Test
  public void replayWhoseHashChangedIsRefusedBeforeTheRun() throws Exception {
    String viewId = importView();
    String preparation = ok(host.request("sharedReplayPrepare", new JSONObject().put("viewId", viewId).toString()))
        .getString("preparationId");
    java.io.File replay = SharedBattleView.file(host.app(), viewId);
    byte[] raw = java.nio.file.Files.readAllBytes(replay.toPath());
    raw[raw.length - 2] = ' ';
    java.nio.file.Files.write(replay.toPath(), raw);
    JSONObject answer = new JSONObject(host.request("sharedReplayStart",
        new JSONObject().put("viewId", viewId).put("preparationId", preparation).toString()));
    assertFalse(answer.toString(), answer.getBoolean("ok"));
    assertTrue(host.top() instanceof CampHostActivity);
    assertFalse(ok(host.request("replayStatus", "{}")).getBoolean("playing"));
  }

  @Test
  public void engineFailureEndsTheRunAndIsReported() throws Exception {
    String viewId = importView();
    engine.ReplayNatives.Bootstrap.crash = "engine stopped";
    try {
      String request = start(viewId);
      host.await(() -> host.top() instanceof CampHostActivity, 30_000);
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
  }
}
