/*
 * Drives the environment statistics screen through Host, tapping views by content description and
 * reading the visible texts. Most tests go through open(), which points cloud sync at an
 * unreachable endpoint so that the bundled snapshot stays on screen. The @After hook resets that
 * static endpoint, so a later test reaches the cloud again. One test leaves the endpoint alone and
 * waits for a downloaded snapshot to replace the bundled one. Helpers collect deck panels and
 * search popup windows recursively.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentScreenTest {
  @After
  public void cloudBack() {
    // The endpoint is static state shared across tests; without this reset, the cloud test could
    // keep the unreachable address.
    CloudSync.testEndpoint(null);
  }

  /** Opens the screen on the bundled snapshot: the cloud is out of reach, so it stays. */
  private static Host open() {
    Host host = Host.boot();
    CloudSync.testEndpoint("https://localhost:9");
    host.startActivity("cn.vallanor.app.EnvironmentActivity");
    // Waits for the bundled summary line, so callers start from a loaded list.
    host.await(() -> host.texts().contains("1,200场对局 · 800位玩家"), 20_000);
    return host;
  }

  /** Content descriptions of the deck panels, in screen order. */
  private static List<String> decks(Host host) {
    List<String> decks = new ArrayList<>();
    // A deck panel is recognised by its prefix and its deck marker; other texts are skipped.
    for (String text : host.texts()) if (text.startsWith("查看") && text.contains("卡组，")) decks.add(text);
    return decks;
  }

  private static void tapInPopup(String description) {
    // Takes the popup most recently shown in the application; the assertion fails if the sort menu
    // never opened.
    PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    View option = find(popup.getContentView(), description);
    option.performClick();
  }

  private static View find(View view, String description) {
    // Matches by prefix, so a description with trailing state text still matches; the search is
    // depth-first and returns the first hit in child order.
    if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(description)) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), description);
        if (found != null) return found;
      }
    }
    // Null when no view in this subtree matches.
    return null;
  }

  @Test
  public void newerCloudSnapshotReplacesTheBundledOne() {
    Host host = Host.boot();
    host.startActivity("cn.vallanor.app.EnvironmentActivity");
    File current = new File(host.app().getFilesDir(), "environment-snapshots/current.json");
    // Three conditions must hold together: the snapshot file exists, some player-count line is
    // shown, and the bundled summary line has gone.
    host.await(() -> current.exists() && host.texts().stream().anyMatch(text -> text.endsWith("位玩家"))
        && !host.texts().contains("1,200场对局 · 800位玩家"), 20_000);
    // With the cloud snapshot, this mode shows data instead of the no-data notice that the bundled
    // snapshot gives.
    assertTrue(host.tap("20胜挑战，新模式，切换模式"));
    assertFalse(host.texts().contains("当前快照尚未提供20胜挑战数据"));
  }

  @Test
  public void bundledSnapshotListsDecksAndOpensADetailThatSurvivesRecreation() {
    Host host = open();
    assertEquals(3, decks(host).size());
    assertTrue(decks(host).get(0).startsWith("查看蓝卡 · 红卡（3.5费）卡组，300次出场"));
    // Finds the first view whose description starts with the card name; its first child must carry
    // exactly that name.
    View art = find(host.top().getWindow().getDecorView(), "红卡");
    assertEquals("红卡", ((ViewGroup) art).getChildAt(0).getContentDescription());

    assertTrue(host.tap("查看红卡 · 蓝卡（3.8费）卡组"));
    assertTrue(host.texts().contains("卡组详情"));
    assertTrue(host.texts().contains("120胜 · 76负 · 4平 · 90位有效胜负玩家 · 最大单人有效胜负占比 10.0%"));

    // Recreation rebuilds the activity, so the detail page and its figures must be restored rather
    // than lost.
    host.top().recreate();
    host.await(() -> host.texts().contains("卡组详情"), 20_000);
    assertTrue(host.texts().contains("120胜 · 76负 · 4平 · 90位有效胜负玩家 · 最大单人有效胜负占比 10.0%"));

    host.back();
    assertTrue(host.texts().contains("1,200场对局 · 800位玩家"));
    assertTrue(host.top() instanceof EnvironmentActivity);
  }

  @Test
  public void tabsModesSourceSheetAndPersonalTab() {
    Host host = open();
    assertTrue(host.tap("单卡环境"));
    assertTrue(host.texts().contains("卡牌与形态"));
    assertTrue(host.tap("查看橙卡单卡环境"));
    assertTrue(host.texts().contains("非镜像胜率"));
    assertTrue(host.texts().contains("包含这张卡的热门卡组"));
    host.back();

    assertTrue(host.tap("天梯"));
    assertTrue(host.texts().contains("450场对局 · 300位玩家"));
    assertTrue(host.tap("皇室征程"));
    assertTrue(host.texts().contains("这个模式暂无对局"));
    assertTrue(host.tap("20胜挑战，新模式，切换模式"));
    assertTrue(host.texts().contains("当前快照尚未提供20胜挑战数据"));
    assertTrue(host.tap("查看全部模式"));
    assertTrue(host.texts().contains("1,200场对局 · 800位玩家"));

    assertTrue(host.tap("数据来源与统计说明"));
    assertTrue(host.texts().contains("排序与样本门槛"));
    host.back();

    assertTrue(host.tap("我的统计"));
    assertTrue(host.top() instanceof CampHostActivity);
  }

  @Test
  public void rateSortKeepsEligibleDecksAndTappingItAgainFlipsThem() {
    Host host = open();
    // Switching to win-rate sort drops the deck that misses the thresholds in the notice below, so
    // three decks become two.
    assertTrue(host.tap("排序，当前使用率，从高到低"));
    tapInPopup("胜率，切换排序");
    host.idle();
    List<String> decks = decks(host);
    assertEquals(2, decks.size());
    assertTrue(decks.get(0).startsWith("查看红卡 · 蓝卡"));
    assertTrue(host.texts().contains("胜率榜：至少100次有效胜负出场、5位有效胜负玩家，单人有效胜负占比≤40%。"));

    assertTrue(host.tap("排序，当前胜率，从高到低"));
    // Choosing the active option again reverses the order, so the deck that was first moves away
    // from the top.
    tapInPopup("胜率，从高到低，再点一次倒序");
    host.idle();
    decks = decks(host);
    assertTrue(decks.get(0).startsWith("查看蓝卡 · 红卡"));
    assertFalse(decks.get(1).startsWith("查看蓝卡 · 红卡"));
  }
}
