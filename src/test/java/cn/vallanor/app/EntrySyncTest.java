package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync when the app comes back to the front; the plan pauses when the game refuses the credential. */
@RunWith(RobolectricTestRunner.class)
public class EntrySyncTest {
  @Test
  public void entrySyncRunsOnReturnAndARetiredCredentialPausesThePlan() throws Exception {
    SignedIn s = new SignedIn(true);
    String uin = SyncTest.uin();
    String account = SyncTest.bind(s, uin);
    JSONObject ids = SyncTest.ids(s, account);
    s.call("syncPlanWrite", new JSONObject().put("accountId", account).put("revision", 0).put("enabled", true)
        .put("daily", false).put("minutes", 30));
    long before = SyncTest.status(s, ids).getLong("resultAt");
    s.host.back();
    s.host.startActivity("cn.vallanor.app.CampHostActivity");
    s.host.await(() -> SyncTest.status(s, ids).optLong("resultAt") > before
        && !SyncTest.status(s, ids).optBoolean("running"), 30_000);
    assertEquals("pending", SyncTest.status(s, ids).getString("statusKind"));

    // The same QQ user signs the game in on another device, which retires the stored credential.
    JSONObject qq = SyncTest.qqLogin(uin);
    GameClient.bootstrap(ConnectionConfig.load(s.host.app()), qq.getString("openid"), qq.getString("access_token"),
        () -> true);
    s.runJob(7846);
    s.host.await(() -> "auth".equals(SyncTest.status(s, ids).optString("statusKind")), 30_000);
    assertEquals("游戏账号验证未通过，请重新连接账号；定时计划已暂停",
        SyncTest.status(s, ids).getString("status"));
    assertFalse(ArchiveJob.current(s.host.app(), 1));
    assertNull(SyncTest.scheduled(s));
  }
}
