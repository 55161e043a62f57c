package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game connection of a bound account: replays, a resource update, and the failures it meets. */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {
  @Test
  public void replaysResourceUpdateAndConnectionFailures() throws Exception {
    SignedIn s = new SignedIn(true);
    String account = SyncTest.bind(s, SyncTest.uin());
    AuthVault vault = new AuthVault(s.host.app(), CloudSync.session(s.host.app()));
    GameAuth auth = vault.loadForRequest(account);
    List<BattleRecord> page = GameClient.query(auth, null);
    byte[] replay = GameClient.queryReplay(auth, null, page.get(0), () -> true, ignored -> {});
    assertEquals(account, new JSONObject(new String(replay, StandardCharsets.UTF_8)).getString("_viewerAccount"));
    try {
      GameClient.queryReplay(auth, null, page.get(2).id, () -> true, ignored -> {});
      fail("an expired replay was served");
    } catch (ReplayProtocol.Unavailable expected) {
    }

    // The game publishes new resources: the next sync is asked to update and retries once.
    String fingerprint = (String) SyncTest.game("updateResources");
    assertEquals("同步已完成。", s.call("sync", SyncTest.ids(s, account)).getString("message"));
    assertEquals(fingerprint, s.host.app().getSharedPreferences("connection-config", 0).getString("fingerprint", ""));

    // A credential of an older protocol version: the server closes the connection.
    auth = vault.loadForRequest(account);
    byte[] hello = ByteBuffer.wrap(auth.hello.clone()).putInt(12, 5).putInt(16, 2).array();
    try {
      GameClient.query(new GameAuth(new JSONObject(auth.json.toString())
          .put("hello", Base64.getEncoder().encodeToString(hello))), null);
      fail("the server served an older protocol");
    } catch (EOFException expected) {
    }

    // The server stops answering once the replay is asked for: the replay's deadline passes.
    try {
      GameClient.queryAndBackup(auth, null, () -> true, ignored -> {}, records -> {
        try {
          SyncTest.game("hold", true);
        } catch (Exception failure) {
          throw new AssertionError(failure);
        }
        return records.subList(0, 1);
      }, (record, body) -> fail("a held server answered"), (record, failure) -> {});
      fail("the deadline did not pass");
    } catch (SocketTimeoutException expected) {
    } finally {
      SyncTest.game("hold", false);
    }
  }
}
