/*
 * Checks that an account deep link opened on a booted host raises the host event and appears
 * exactly once in the host intent queue as an "account" intent with its mode.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void accountLinkReachesTheJavaScriptThroughTheHostIntentQueue() throws Exception {
    Host host = Host.boot();
    assertTrue(host.top() instanceof CampHostActivity);
    // Reads the events first, so the check after the open reflects only that open.
    host.events();

    host.open("vallanor://account?mode=register");

    assertTrue(host.events().contains(Host.EVENT));
    JSONArray intents = new JSONObject(host.request("hostIntents", "{}")).getJSONArray("intents");
    assertEquals(1, intents.length());
    assertEquals("account", intents.getJSONObject(0).getString("kind"));
    assertEquals("register", intents.getJSONObject(0).getString("mode"));
    // Reading the queue empties it, so a second read returns no intents.
    assertEquals(0, new JSONObject(host.request("hostIntents", "{}")).getJSONArray("intents").length());
  }
}
