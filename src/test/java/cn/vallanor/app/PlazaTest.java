/*
 * Tests the battle plaza calls on an app that ShareTest.archived prepares with the given battle
 * records archived. publish() shares one record and returns its plaza code, which the list, item,
 * mark and unpublish calls then use. app.ok is used where success is expected and app.call where
 * an error code is read. The tests cover listing until unpublish, like and favorite counts, cursor
 * paging of twenty items a page, and refusals for bad arguments or a signed-out user.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plaza: publishing an archived battle, listing, marking and unpublishing it. */
@RunWith(RobolectricTestRunner.class)
public class PlazaTest {
  private SignedIn app;

  private String publish(String record) throws Exception {
    // The request body comes from ShareTest.battle for the record, with published set to true.
    JSONObject state = app.ok("plazaBattlePublish", ShareTest.battle(record).put("published", true));
    assertTrue(state.getBoolean("published"));
    return state.getString("code");
  }

  private static JSONObject first(JSONObject page) throws Exception {
    return page.getJSONArray("items").getJSONObject(0);
  }

  @Test
  public void publishedBattleIsListedUntilUnpublished() throws Exception {
    // Only record 1:10 is archived, so publishing 1:11 at the end answers NOT_FOUND.
    app = ShareTest.archived("1:10");
    assertFalse(app.ok("plazaBattleState", ShareTest.battle("1:10")).getBoolean("published"));
    String code = publish("1:10");
    JSONObject state = app.ok("plazaBattleState", ShareTest.battle("1:10"));
    assertTrue(state.getBoolean("published"));
    assertEquals(code, state.getString("code"));

    JSONObject latest = first(app.ok("plazaList", new JSONObject().put("sort", "latest")));
    assertEquals(code, latest.getString("code"));
    assertTrue(latest.getBoolean("mine"));
    // The listed item's raw data names its first player as the local user.
    assertEquals("我", latest.getJSONObject("raw").getJSONObject("player0").getString("name"));
    assertEquals(code, app.ok("plazaItem", new JSONObject().put("code", code)).getString("code"));

    assertFalse(app.ok("plazaUnpublish", new JSONObject().put("code", code)).getBoolean("published"));
    assertFalse(app.ok("plazaBattleState", ShareTest.battle("1:10")).getBoolean("published"));
    // Once unpublished, the code no longer resolves to an item.
    assertEquals("NOT_FOUND", app.call("plazaItem", new JSONObject().put("code", code)).getString("code"));
    assertEquals("NOT_FOUND", app.call("plazaBattlePublish", ShareTest.battle("1:11").put("published", true)).getString("code"));
  }

  @Test
  public void likesAndFavoritesAreMarkedAndListed() throws Exception {
    app = ShareTest.archived("1:10");
    String code = publish("1:10");
    JSONObject liked = app.ok("plazaMark", new JSONObject().put("code", code).put("kind", "like").put("on", true));
    assertTrue(liked.getBoolean("liked"));
    assertEquals(1, liked.getInt("like_count"));
    assertEquals(1, app.ok("plazaMark", new JSONObject().put("code", code).put("kind", "favorite").put("on", true))
        .getInt("favorite_count"));
    // The one published battle is the first item under hot sort, and it carries both marks set
    // above.
    JSONObject hot = first(app.ok("plazaList", new JSONObject().put("sort", "hot")));
    assertEquals(code, hot.getString("code"));
    assertTrue(hot.getBoolean("liked") && hot.getBoolean("favorited"));
    JSONObject favorites = app.ok("plazaFavorites", new JSONObject());
    assertEquals(1, favorites.getJSONArray("items").length());
    // One favorite fits on a single page, so no next_cursor is returned.
    assertFalse(favorites.has("next_cursor"));

    assertEquals(0, app.ok("plazaMark", new JSONObject().put("code", code).put("kind", "favorite").put("on", false))
        .getInt("favorite_count"));
    assertEquals(0, app.ok("plazaFavorites", new JSONObject()).getJSONArray("items").length());
    // on must be a JSON boolean; the string "true" is refused.
    assertEquals("BAD_REQUEST", app.call("plazaMark", new JSONObject().put("code", code).put("kind", "like").put("on", "true"))
        .getString("code"));
    // A kind other than like or favorite is refused.
    assertEquals("BAD_REQUEST", app.call("plazaMark", new JSONObject().put("code", code).put("kind", "share").put("on", true))
        .getString("code"));
  }

  @Test
  public void cursorPagesThroughThePlaza() throws Exception {
    // Twenty-one records give one full page of twenty and at least one item on the next page.
    String[] records = new String[21];
    for (int i = 0; i < records.length; i++) records[i] = "2:" + i;
    app = ShareTest.archived(records);
    for (String record : records) publish(record);
    JSONObject page = app.ok("plazaList", new JSONObject().put("sort", "latest"));
    assertEquals(20, page.getJSONArray("items").length());
    String cursor = page.getString("next_cursor");
    JSONArray next = app.ok("plazaList", new JSONObject().put("sort", "latest").put("cursor", cursor)).getJSONArray("items");
    assertTrue(next.length() >= 1);
    // The second page must not start with the last item of the first page.
    assertFalse(next.getJSONObject(0).getString("code").equals(page.getJSONArray("items").getJSONObject(19).getString("code")));

    // A cursor carrying extra query text and a non-numeric cursor are both refused, as is an
    // unknown sort name.
    assertEquals("BAD_REQUEST", app.call("plazaList", new JSONObject().put("sort", "latest").put("cursor", "20&limit=50")).getString("code"));
    assertEquals("BAD_REQUEST", app.call("plazaList", new JSONObject().put("sort", "latest").put("cursor", "abc")).getString("code"));
    assertEquals("BAD_REQUEST", app.call("plazaList", new JSONObject().put("sort", "new")).getString("code"));
  }

  @Test
  public void plazaNeedsSignInAndAValidCode() throws Exception {
    app = new SignedIn(false);
    // Listing and favorites need a signed-in user.
    assertEquals("AUTH_REQUIRED", app.call("plazaList", new JSONObject().put("sort", "hot")).getString("code"));
    assertEquals("AUTH_REQUIRED", app.call("plazaFavorites", new JSONObject()).getString("code"));
    // These codes are refused by their format even when signed out: a 22-character code and a
    // path-like one both answer BAD_REQUEST.
    assertEquals("BAD_REQUEST", app.call("plazaItem", new JSONObject().put("code", "AAAAAAAAAAAAAAAAAAAAAB")).getString("code"));
    assertEquals("BAD_REQUEST", app.call("plazaUnpublish", new JSONObject().put("code", "../plaza")).getString("code"));
  }
}
