/*
 * Static checks for incoming data: size-limited JSON parsing, key whitelisting, checks on id
 * formats, SHA-256 hex hashing, history filter matching and replay validation. Failures are raised
 * as the checked InvalidPayload or as DiagnosticLog.ReplayFailure, so callers can reject input
 * without catching generic errors. Flight is a small guard that lets only one caller in at a time.
 */
package cn.vallanor.app;

import cn.vallanor.player.ReplayBootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class CampCoreValidation {
  static final int MAX_INPUT = 8192;

  private CampCoreValidation() {}

  /**
   * Null input, or text longer than MAX_INPUT characters, is rejected before parsing. Any JSON
   * syntax error becomes InvalidPayload, so callers deal with only one failure type.
   */
  static JSONObject parsePayload(String payload) throws InvalidPayload {
      if (payload == null || payload.length() > MAX_INPUT)
          throw new InvalidPayload();
      try {
          return new JSONObject(payload);
      } catch (JSONException failure) {
          throw new InvalidPayload();
      }
  }

  /**
   * Rejects any key that is not listed in names. Listed keys are not required, so an empty object
   * passes.
   */
  static void exact(JSONObject value, String... names) throws InvalidPayload {
      Set<String> allowed = new HashSet<>();
      for (String name : names)
          allowed.add(name);
      Iterator<String> keys = value.keys();
      while (keys.hasNext())
          if (!allowed.contains(keys.next()))
              throw new InvalidPayload();
  }

  static boolean validGameId(String value) {
      return validIdPair(value, false);
  }

  static boolean validRecordId(String value) {
      return validIdPair(value, true);
  }

  /**
   * Accepts two decimal numbers of 1 to 10 digits joined by a colon. Converting back with
   * Long.toString rejects leading zeros, so "01:2" fails. Each half must fit in 32 unsigned bits,
   * so "4294967296:1" fails. When allowZero is false, only "0:0" is excluded; "0:5" still passes.
   */
  private static boolean validIdPair(String value, boolean allowZero) {
      if (value == null
              || !value.matches("[0-9]{1,10}:[0-9]{1,10}")) {
          return false;
      }
      int marker = value.indexOf(':');
      try {
          String id1Text = value.substring(0, marker);
          String id2Text = value.substring(marker + 1);
          long id1 = Long.parseLong(id1Text);
          long id2 = Long.parseLong(id2Text);
          return Long.toString(id1).equals(id1Text)
                  && Long.toString(id2).equals(id2Text)
                  && id1 <= 4_294_967_295L
                  && id2 <= 4_294_967_295L
                  && (allowZero || id1 != 0 || id2 != 0);
      } catch (NumberFormatException invalid) {
          return false;
      }
  }

  static boolean validArchiveId(String value) {
      return value != null
              && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
              + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
  }

  static boolean validSessionId(String value) {
      return validArchiveId(value);
  }

  /**
   * The newline separator keeps pairs apart: user "1" with game "23" hashes "1\n23", which differs
   * from "12\n3".
   */
  static String publicScopeId(String userId, String gameId)
          throws Exception {
      return hash(userId + "\n" + gameId);
  }

  /**
   * Each digest byte is masked to 0-255 and written as two lowercase hex digits, giving a
   * 64-character string.
   */
  static String hash(String value) throws Exception {
      MessageDigest digest =
              MessageDigest.getInstance("SHA-256");
      byte[] bytes =
              digest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder();
      for (byte item : bytes) {
          output.append(String.format(Locale.ROOT, "%02x", item & 255));
      }
      return output.toString();
  }

  /**
   * An empty mode or deck filter matches every battle. The deck key comes from a BattleRecord
   * built with the fixed id "0:0", so only index and battle affect it.
   */
  static boolean matches(JSONObject battle, int index, JSONObject filter) {
      return BattleModes.matchesHistory(battle, filter.optString("category"))
              && (filter.optString("mode").isEmpty()
              || filter.optString("mode")
              .equals(BattleStatistics.modeKey(battle)))
              && (filter.optString("deck").isEmpty()
              || filter.optString("deck").equals(BattleStatistics.deckKey(
              new BattleRecord("0:0", 0, index, battle))));
  }

  static final class InvalidPayload extends Exception {}

  /**
   * The viewer account must be a valid game id, and it is added to the payload as _viewerAccount
   * before ReplayBootstrap validates it. An error whose message is one of the three identity
   * messages maps to account_changed. Any other IOException keeps its own message, and every other
   * error gets the generic unsupported message.
   */
  static void validateReplay(byte[] bytes, String viewerAccount)
          throws DiagnosticLog.ReplayFailure {
      try {
          if (!CampCoreValidation.validGameId(viewerAccount)) {
              throw new IOException("观看账号与回放身份不符");
          }
          JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
          payload.put("_viewerAccount", viewerAccount);
          ReplayBootstrap.validatePayload(payload);
      } catch (Exception error) {
          boolean identity = Arrays.asList(
              "观看账号与回放身份不符", "回放玩家身份无效", "回放指令的玩家身份不符")
              .contains(error.getMessage());
          String reason = identity ? "account_changed" : "content_unsupported";
          String message = identity ? "观看账号与回放身份不符"
              : error instanceof IOException ? error.getMessage() : "回放内容暂不支持";
          throw new DiagnosticLog.ReplayFailure(reason, message, error);
      }
  }

  /**
   * start returns true for only one caller until finish is called; compareAndSet makes this hold
   * across threads.
   */
  static final class Flight {
      private final AtomicBoolean active = new AtomicBoolean();
      boolean start() { return active.compareAndSet(false, true); }
      void finish() { active.set(false); }
      boolean active() { return active.get(); }
  }
}
