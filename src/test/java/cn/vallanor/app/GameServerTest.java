package cn.vallanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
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

  /** Frames are sealed with the standard cipher that the game's server speaks: XSalsa20. */
  @Test
  public void framesAreSealedWithTheStandardCipher() {
    byte[] key = new byte[32], nonce = new byte[24], stream = new byte[96];
    for (int i = 0; i < key.length; i++) key[i] = (byte) i;
    for (int i = 0; i < nonce.length; i++) nonce[i] = (byte) (100 + i);
    XSalsa20Engine cipher = new XSalsa20Engine();
    cipher.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
    cipher.processBytes(new byte[96], 0, 96, stream, 0);
    // Sealing zeros leaves the tag and then the keystream past its first 32 bytes.
    assertArrayEquals(Arrays.copyOfRange(stream, 32, 96),
        Arrays.copyOfRange(ProtocolCrypto.encrypt(new byte[64], nonce, key), 16, 80));
  }

  /** A history entry of type 10 with four archive profiles is read whole. */
  @Test
  public void historyEntryWithFourArchiveProfilesIsReadWhole() throws Exception {
    // One entry: count 1, type 10 and id 0:1, then zeros for the rest of its header, its own
    // fields and its profile (55 bytes), the archive count 4, and four zero profiles of 26 bytes.
    ByteBuffer log = ByteBuffer.allocate(10 + 55 + 4 + 4 * 26);
    log.put(new byte[] {1, 10, 0, 0, 0, 0, 0, 0, 0, 1}).position(10 + 55);
    log.putInt(4);
    assertTrue(BattleRecord.decode(log.array(), "1:1").isEmpty());
  }
}
