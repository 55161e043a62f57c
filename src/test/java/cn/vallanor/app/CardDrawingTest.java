/*
 * Mounts the card text view through the host with JSON props and inspects Robolectric's legacy
 * canvas record of what it drew. It then opens the environment screen and checks how its card
 * tiles draw. The tile test points CloudSync at localhost:9, and the @After hook resets that
 * endpoint.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;
import start.Host;

/** The card text view that the JavaScript mounts, and the card tiles of the environment screen. */
@RunWith(RobolectricTestRunner.class)
public class CardDrawingTest {
  @After
  public void cloudBack() {
    // null restores the default endpoint for later tests in the same JVM.
    CloudSync.testEndpoint(null);
  }

  private static JSONObject item(String text, int y, String color) throws Exception {
    // Every item has x 10, size 20 and max 200; callers vary text, y and color and add flags.
    return new JSONObject().put("text", text).put("x", 10).put("y", y).put("size", 20).put("color", color).put("max", 200);
  }

  @Test
  public void cardTextViewDrawsItsItemsWithTrophyAndLevelGradient() throws Exception {
    Host host = Host.boot();
    // Two items give three text draws: the first, with outline and trophy set, is drawn twice, and
    // the gradient item once.
    JSONArray items = new JSONArray().put(item("国王塔", 30, "#FF0000").put("outline", true).put("trophy", true))
        .put(item("部落", 60, "#00FF00").put("gradient", true));
    View view = host.mount("CampCardTextView", new JSONObject().put("items", items.toString()).put("canvasWidth", 266.5));
    ShadowLegacyCanvas canvas = Host.draw(view);
    assertEquals(3, canvas.getTextHistoryCount());
    assertEquals("国王塔", canvas.getDrawnTextEvent(0).text);
    assertEquals("国王塔", canvas.getDrawnTextEvent(1).text);
    assertEquals("部落", canvas.getDrawnTextEvent(2).text);
    // The gradient item's paint takes the current color of the shared LevelGradientClock.
    assertEquals(LevelGradientClock.Companion.getShared().color(), canvas.getDrawnTextEvent(2).paint.getColor());
    // Besides text, the canvas records a drawing 25 high and 24 wide.
    assertTrue(canvas.getDescription(), canvas.getDescription().contains("with height=25.0 and width=24.0"));

    // put with null removes max, and mounting without it throws.
    JSONArray missing = new JSONArray().put(item("国王塔", 30, "#FF0000").put("max", null));
    assertThrows(Exception.class, () -> host.mount("CampCardTextView", new JSONObject().put("items", missing.toString())));
  }

  /**
   * Collects every BattleCardView in the view tree depth first.
   */
  private static void tiles(View view, List<BattleCardView> out) {
    if (view instanceof BattleCardView) out.add((BattleCardView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tiles(((ViewGroup) view).getChildAt(i), out);
    }
  }

  @Test
  public void environmentCardTilesDrawTheirArtAndFrame() {
    Host host = Host.boot();
    CloudSync.testEndpoint("https://localhost:9");
    host.startActivity("cn.vallanor.app.EnvironmentActivity");
    List<BattleCardView> cards = new ArrayList<>();
    host.await(() -> {
      cards.clear();
      tiles(host.top().getWindow().getDecorView(), cards);
      // The tiles are searched again on each poll until the first one has been laid out.
      return !cards.isEmpty() && cards.get(0).getWidth() > 0;
    }, 20_000);
    BattleCardView card = cards.get(0);
    assertEquals("蓝卡", card.getContentDescription());
    // Draws are repeated until one records no rect paint calls; a fresh draw is then checked for
    // no text and for the two heights.
    host.await(() -> Host.draw(card).getRectPaintHistoryCount() == 0, 20_000);
    ShadowLegacyCanvas canvas = Host.draw(card);
    assertEquals(0, canvas.getTextHistoryCount());
    assertTrue(canvas.getDescription(), canvas.getDescription().contains("with height=131.2"));
    assertTrue(canvas.getDescription(), canvas.getDescription().contains("with height=134.4"));
  }
}
