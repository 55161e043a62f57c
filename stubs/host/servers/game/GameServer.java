/*
 * Stand-in for the game's server (not the real one): TCP 127.0.0.1:9339, speaking the protocol as
 * the app's GameClient and ProtocolCrypto implement it (frames, X25519 handshake, sealed frames,
 * nonce steps), with the server key pair made for this stand-in; the public half is in the asset
 * protocol-template.json. It answers a login (QQ or WeChat sign-in, or a stored credential), the
 * battle-log request (18590 -> 21467) and replay requests (13257 -> 27500, or 25307 when the
 * replay is gone) from a small data set it makes for each account on its first sign-in: three
 * battles, the last one older than the replay retention. A replay holds its battle's two players,
 * their decks and card plays, in the form the app's replay player checks (rules 38.4.8, content
 * version 8, as the battle log names them). Rules it keeps: a sign-in needs a token
 * that the sign-in stand-in issued to that openid, else it is refused (reason 17); a sign-in
 * issues a new pass and so retires earlier credentials (reason 17); a login with other resources
 * than the server's gets reason 7 naming the server's fingerprint; a hello of a protocol version
 * it does not serve is answered by closing the connection. Tests may call updateResources() (the
 * game publishes new resources) and hold(true) (the server stops answering).
 */
package servers.game;

import cn.vallanor.app.ProtocolCrypto;
import cn.vallanor.app.ProtocolReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.json.JSONArray;
import org.json.JSONObject;
import servers.signin.SignInServer;

public final class GameServer {
  private static final String SHAPE = "LSVVVSSSSSSSBSSSISBBSVSSSSVVSVSSSSSSSSSBSSSSSSBV";
  private static final byte[] SECRET = Base64.getDecoder().decode("GMWL8w/lj1z5r8eglACdCDi5sawqFNFqx6CsI3zUemE=");
  private static final byte[] PUBLIC = new byte[32];
  private static final long REPLAY_RETENTION_MS = 12 * 3600_000L;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, Account> BY_SIGN_IN = new HashMap<>(), BY_ID = new HashMap<>();
  private static int resources = 1;
  private static volatile boolean held;
  private static ServerSocket listening;

  private GameServer() {}

  public static synchronized void start() throws IOException {
    if (listening != null) return;
    X25519.generatePublicKey(SECRET, 0, PUBLIC, 0);
    listening = new ServerSocket(9339, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket socket;
        try {
          socket = listening.accept();
        } catch (IOException closed) {
          return;
        }
        daemon(() -> {
          try (Socket open = socket) {
            new Session(open).run();
          } catch (Exception dropped) {
            // The client went away or sent something the server does not accept.
          }
        });
      }
    });
  }

  /** The game publishes new resources: logins with the older fingerprint are asked to update. */
  public static synchronized String updateResources() {
    resources++;
    return fingerprint();
  }

  /** While held, the server accepts connections and reads, but its answers wait until released. */
  public static void hold(boolean on) {
    held = on;
  }

  private static synchronized String fingerprint() {
    return hex(sha("SHA-1", ("resources-" + resources).getBytes(StandardCharsets.US_ASCII)));
  }

  private static void daemon(Runnable task) {
    Thread thread = new Thread(task, "stub-game");
    thread.setDaemon(true);
    thread.start();
  }

  private static final class Account {
    final long hi, lo;
    final String name;
    String pass;
    final List<JSONObject> battles = new ArrayList<>();

    Account(long hi, long lo, String name) {
      this.hi = hi;
      this.lo = lo;
      this.name = name;
    }

    String id() {
      return hi + ":" + lo;
    }
  }

  /** A new account with three battles played 10 minutes, 1 hour and 1 day before its sign-in. */
  private static Account create(int kind, String openId) throws Exception {
    long lo = Long.parseLong(hex(sha("SHA-256", openId.getBytes(StandardCharsets.UTF_8))).substring(0, 7), 16) + 1;
    Account account = new Account(kind, lo, "玩家" + lo % 10000);
    long now = System.currentTimeMillis();
    long[] ages = {600_000L, 3600_000L, 86_400_000L};
    for (int index = 0; index < ages.length; index++) {
      JSONObject own = player(account.hi, account.lo, account.name, index == 1 ? 1 : 3, index);
      JSONObject rival = player(9, lo + index + 1, "对手" + (index + 1), index == 1 ? 2 : 1, index + 3);
      account.battles.add(new JSONObject()
          .put("id", lo + ":" + (index + 1)).put("replay", (lo + 1000) + ":" + (index + 1)).put("code", index + 1)
          .put("played", now - ages[index])
          .put("raw", new JSONObject()
              .put("game_config", new JSONObject().put("gamemode", index == 0 ? 72000006 : 72000327))
              .put("player0", own).put("player1", rival)));
    }
    return account;
  }

  private static JSONObject player(long hi, long lo, String name, int stars, int deck) throws Exception {
    JSONArray cards = new JSONArray();
    for (int card = 0; card < 8; card++)
      cards.put(new JSONObject().put("d", String.valueOf(26000000 + (card + deck) % 9)).put("el", 0).put("l", 11));
    return new JSONObject().put("acc_hi", hi).put("acc_lo", lo).put("name", name).put("stars", stars)
        .put("score", 5000 + 30 * deck).put("score_p", 5000).put("spells", new JSONObject().put("sp", cards));
  }

  /** One connection: hello, challenge, login, then requests until the client closes. */
  private static final class Session {
    final DataInputStream in;
    final DataOutputStream out;
    byte[] key, tx, rx;

    Session(Socket socket) throws IOException {
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
    }

    void run() throws Exception {
      byte[] hello = expect(10100);
      ByteBuffer header = ByteBuffer.wrap(hello);
      for (int constant : new int[] {2, 7, 38, 6, 3, 40})
        if (hello.length != 80 || header.getInt() != constant) return; // a version it does not serve
      byte[] serverNonce = new byte[24];
      RANDOM.nextBytes(serverNonce);
      send(20100, ByteBuffer.allocate(28).putInt(24).put(serverNonce).array());
      byte[] body = expect(10101);
      byte[] clientKey = Arrays.copyOf(body, 32), shared = new byte[32];
      if (!X25519.calculateAgreement(SECRET, 0, clientKey, 0, shared, 0)) return;
      byte[] boxKey = ProtocolCrypto.core(shared, new byte[16], true);
      byte[] plain = ProtocolCrypto.decrypt(Arrays.copyOfRange(body, 32, body.length),
          ProtocolCrypto.digest24(clientKey, PUBLIC), boxKey);
      if (!Arrays.equals(Arrays.copyOf(plain, 24), serverNonce)) return;
      byte[] clientNonce = Arrays.copyOfRange(plain, 24, 48);
      byte[] replyNonce = ProtocolCrypto.digest24(clientNonce, clientKey, PUBLIC);
      Object outcome = login(new ProtocolReader(Arrays.copyOfRange(plain, 48, plain.length)),
          new String(hello, 24, 40, StandardCharsets.US_ASCII));
      if (!(outcome instanceof Account)) {
        Writer reason = new Writer().raw(new byte[56]).vint((Integer) outcome);
        if ((Integer) outcome == 7) reason.string(new JSONObject().put("sha", fingerprint()).toString());
        send(20103, ProtocolCrypto.encrypt(reason.bytes(), replyNonce, boxKey));
        return;
      }
      Account account = (Account) outcome;
      rx = new byte[24];
      key = new byte[32];
      RANDOM.nextBytes(rx);
      RANDOM.nextBytes(key);
      tx = clientNonce;
      String pass;
      synchronized (GameServer.class) {
        pass = account.pass;
      }
      Writer accepted = new Writer().raw(rx).raw(key).id(account.hi, account.lo).id(0, 0).string(pass);
      send(24742, ProtocolCrypto.encrypt(accepted.bytes(), replyNonce, boxKey));
      sealed(25727, new byte[0]);
      while (true) {
        Frame frame = new Frame(in);
        tx = ProtocolCrypto.nextNonce(tx);
        byte[] request = ProtocolCrypto.decrypt(frame.body, tx, key);
        if (frame.id == 18590) sealed(21467, battleLog(account));
        if (frame.id == 13257) replay(account, new ProtocolReader(request));
      }
    }

    /** Returns the account, or the rejection reason: 7 for other resources, 17 for a refused login. */
    private Object login(ProtocolReader login, String helloFingerprint) throws Exception {
      String account = "", pass = null, fingerprint = null, openId = null, token = null;
      int kind = -1;
      for (int index = 0; index < SHAPE.length(); index++) {
        char field = SHAPE.charAt(index);
        if (field == 'L') account = login.id();
        else if (field == 'B') login.bool();
        else if (field == 'I') login.integer();
        else if (field == 'V' && index == 26) kind = login.vint();
        else if (field == 'V') login.vint();
        else {
          String text = login.string();
          if (index == 1) pass = text;
          if (index == 5) fingerprint = text;
          if (index == 24) openId = text;
          if (index == 25) token = text;
        }
      }
      synchronized (GameServer.class) {
        if (!fingerprint().equals(fingerprint) || !fingerprint().equals(helloFingerprint)) return 7;
        if (kind == 1 || kind == 2) {
          if (!SignInServer.valid(openId, token)) return 17;
          Account known = BY_SIGN_IN.get(kind + "/" + openId);
          if (known == null) BY_SIGN_IN.put(kind + "/" + openId, known = create(kind, openId));
          BY_ID.put(known.id(), known);
          known.pass = hex(sha("SHA-1", (openId + RANDOM.nextLong()).getBytes(StandardCharsets.UTF_8)));
          return known;
        }
        Account known = BY_ID.get(account);
        return kind == 0 && known != null && known.pass.equals(pass) ? known : 17;
      }
    }

    private byte[] battleLog(Account account) throws Exception {
      Writer log = new Writer().vint(account.battles.size());
      long now = System.currentTimeMillis();
      for (JSONObject battle : account.battles) {
        String[] id = battle.getString("id").split(":"), replay = battle.getString("replay").split(":");
        log.vint(1).id(Long.parseLong(id[0]), Long.parseLong(id[1])).bool(false).string("")
            .vint((int) ((now - battle.getLong("played")) / 1000)).bool(false).bool(false)
            .string(battle.getJSONObject("raw").toString()).bool(false).vint(38).vint(4).vint(8)
            .bool(true).vint(battle.getInt("code")).id(Long.parseLong(replay[0]), Long.parseLong(replay[1]))
            .integer(0).vint(0);
      }
      return log.bytes();
    }

    private void replay(Account account, ProtocolReader request) throws Exception {
      request.take(3);
      int code = request.vint();
      request.take(1);
      String id = request.unsigned() + ":" + request.unsigned();
      for (JSONObject battle : account.battles) {
        if (!battle.getString("replay").equals(id) || battle.getInt("code") != code) continue;
        if (System.currentTimeMillis() - battle.getLong("played") > REPLAY_RETENTION_MS) break;
        JSONObject raw = battle.getJSONObject("raw");
        JSONObject arena = new JSONObject().put("location", 15000000).put("arena", 54000000);
        for (int slot = 0; slot < 2; slot++) {
          JSONObject player = raw.getJSONObject("player" + slot);
          arena.put("avatar" + slot, new JSONObject().put("accountID.hi", player.getLong("acc_hi"))
              .put("accountID.lo", player.getLong("acc_lo")).put("name", player.getString("name")));
          JSONArray cards = player.getJSONObject("spells").getJSONArray("sp"), deck = new JSONArray();
          for (int card = 0; card < cards.length(); card++)
            deck.put(new JSONObject().put("d", cards.getJSONObject(card).getInt("d"))
                .put("l", cards.getJSONObject(card).getInt("l")));
          arena.put("deck" + slot, new JSONObject().put("sp", deck)
              .put("sc", new JSONArray().put(new JSONObject().put("d", 159000000))));
        }
        // Four card plays a side, in time order; pd packs the card's deck slot and level.
        JSONArray commands = new JSONArray();
        int tick = 0;
        for (int turn = 0; turn < 4; turn++) {
          for (int slot = 0; slot < 2; slot++) {
            JSONObject avatar = arena.getJSONObject("avatar" + slot);
            JSONObject card = arena.getJSONObject("deck" + slot).getJSONArray("sp").getJSONObject(turn);
            tick = 40 + 90 * turn + slot * 45;
            commands.put(new JSONObject().put("ct", 153).put("c", new JSONObject().put("t", tick)
                .put("t2", tick + 20).put("idHi", avatar.getLong("accountID.hi"))
                .put("idLo", avatar.getLong("accountID.lo")).put("px", 4500 + 1000 * turn)
                .put("py", slot == 0 ? 8000 : 24000).put("sid", -1).put("sel", new JSONObject()
                    .put("os", card.getInt("d")).put("pd", (turn + 1) << 22 | card.getInt("l") << 10))));
          }
        }
        byte[] json = new JSONObject().put("endTick", tick + 400).put("rndSeed", id.hashCode())
            .put("contentVersion", 8).put("battle", arena).put("cmd", commands).toString()
            .getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(json);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        packed.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(json.length).array());
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) packed.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        sealed(27500, new Writer().vint(0).integer(packed.size()).raw(packed.toByteArray()).bytes());
        return;
      }
      sealed(25307, new Writer().vint(code).bytes());
    }

    private byte[] expect(int id) throws IOException {
      Frame frame = new Frame(in);
      if (frame.id != id) throw new IOException("unexpected message " + frame.id);
      return frame.body;
    }

    private void sealed(int id, byte[] plain) throws Exception {
      rx = ProtocolCrypto.nextNonce(rx);
      send(id, ProtocolCrypto.encrypt(plain, rx, key));
    }

    private void send(int id, byte[] body) throws IOException, InterruptedException {
      while (held) Thread.sleep(20);
      out.writeShort(id);
      out.writeByte(body.length >>> 16);
      out.writeByte(body.length >>> 8);
      out.writeByte(body.length);
      out.writeShort(0);
      out.write(body);
      out.flush();
    }
  }

  private static final class Frame {
    final int id;
    final byte[] body;

    Frame(DataInputStream in) throws IOException {
      id = in.readUnsignedShort();
      int length = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
      in.readUnsignedShort();
      if (length > 2_000_000) throw new IOException("frame too large");
      body = new byte[length];
      in.readFully(body);
    }
  }

  /** Writes fields as ProtocolReader reads them: consecutive bools share one byte. */
  private static final class Writer {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] packed;
    private int bit;

    Writer raw(byte[] value) {
      flush();
      out.writeBytes(value);
      return this;
    }

    Writer integer(int value) {
      return raw(ByteBuffer.allocate(4).putInt(value).array());
    }

    Writer id(long hi, long lo) {
      return integer((int) hi).integer((int) lo);
    }

    Writer string(String value) {
      byte[] text = value.getBytes(StandardCharsets.UTF_8);
      return integer(text.length).raw(text);
    }

    /** Non-negative values: six bits in the first byte, then groups of seven. */
    Writer vint(int value) {
      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      int next = value >>> 6;
      encoded.write(value & 0x3f | (next != 0 ? 0x80 : 0));
      while (next != 0) {
        int group = next & 0x7f;
        next >>>= 7;
        encoded.write(group | (next != 0 ? 0x80 : 0));
      }
      return raw(encoded.toByteArray());
    }

    Writer bool(boolean value) {
      if (bit == 0) packed = new byte[1];
      if (value) packed[0] |= (byte) (1 << bit);
      bit = (bit + 1) % 8;
      if (bit == 0) flush();
      return this;
    }

    private void flush() {
      if (packed != null) out.writeBytes(packed);
      packed = null;
      bit = 0;
    }

    byte[] bytes() {
      flush();
      return out.toByteArray();
    }
  }

  private static byte[] sha(String algorithm, byte[] value) {
    try {
      return MessageDigest.getInstance(algorithm).digest(value);
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static String hex(byte[] value) {
    StringBuilder text = new StringBuilder();
    for (byte b : value) text.append(String.format("%02x", b & 0xff));
    return text.toString();
  }
}
