/*
 * Tracks replay attempts in memory, one per account and game pair, each tying an analytics flow to
 * a preparation id and the session generation it was opened in. open replaces any existing entry
 * and finishes the replaced flow as cancelled. find forgets entries from an older generation and
 * can demand a matching preparation id. failed and drop remove an entry only if it is still the
 * same instance. Every map access holds the ENTRIES lock.
 */
package cn.vallanor.app;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

final class CampCoreReplayFlows {
  private static final int MAX = 8;
  /**
   * The map keeps insertion order (access order is false), and removeEldestEntry evicts the oldest
   * inserted entry as soon as a ninth is added.
   */
  private static final Map<String, Replay> ENTRIES =
      new LinkedHashMap<String, Replay>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Replay> eldest) {
          return size() > MAX;
        }
      };

  private CampCoreReplayFlows() {
  }

  /**
   * The lock is held only while the map changes, so the Analytics calls run outside it.
   */
  static Replay open(Context context, String accountId, String gameId) {
    Replay old;
    synchronized (ENTRIES) {
      old = ENTRIES.remove(key(accountId, gameId));
    }
    // Only a replaced flow from the current generation is reported as cancelled.
    if (old != null && old.flow != null && current(old)) {
      Analytics.finish(old.flow, "cancelled", "user_action", "replaced");
    }
    Analytics.Flow flow = Analytics.begin(context, "replay", accountId);
    // When Analytics.begin returns null, a fresh DiagnosticLog id stands in as the preparation id,
    // so every Replay has one.
    Replay created = new Replay(
        flow,
        flow == null ? DiagnosticLog.newId() : flow.id,
        ProductSession.generation());
    synchronized (ENTRIES) {
      ENTRIES.put(key(accountId, gameId), created);
      return created;
    }
  }

  static Replay resume(Context context, String accountId, String gameId) {
    // A null expectedPreparation accepts any current entry; if there is none, a new replay is
    // opened.
    Replay current = find(accountId, gameId, null);
    return current == null ? open(context, accountId, gameId) : current;
  }

  static Replay find(String accountId, String gameId, String expectedPreparation) {
    synchronized (ENTRIES) {
      Replay current = ENTRIES.get(key(accountId, gameId));
      if (current == null) return null;
      if (!current(current)) {
        ENTRIES.remove(key(accountId, gameId));
        return null;
      }
      // A preparation mismatch returns null but keeps the entry, unlike a stale generation, which
      // removes it.
      if (expectedPreparation != null
          && !expectedPreparation.equals(current.preparationId)) {
        return null;
      }
      return current;
    }
  }

  static void failed(
      String accountId, String gameId, Replay replay, String category) {
    if (replay == null) return;
    drop(accountId, gameId, replay);
    if (replay.flow != null) {
      Analytics.result(replay.flow, "failed", category);
    }
  }

  static void failed(
      String accountId, String gameId, Replay replay, Throwable error) {
    failed(accountId, gameId, replay, DiagnosticLog.productError(error));
  }

  static void drop(String accountId, String gameId, Replay replay) {
    if (replay == null) return;
    synchronized (ENTRIES) {
      // Uses an identity check, so an older Replay object cannot remove a newer entry stored under
      // the same key.
      if (ENTRIES.get(key(accountId, gameId)) == replay) {
        ENTRIES.remove(key(accountId, gameId));
      }
    }
  }

  // A replay belongs to the session generation it was opened in.
  private static boolean current(Replay replay) {
    return replay.generation.equals(ProductSession.generation());
  }

  private static String key(String accountId, String gameId) {
    // For example, account "a" and game "g" give the key "a\ng".
    return accountId + "\n" + gameId;
  }

  /**
   * Clears the map without finishing any of the flows it held.
   */
  static void resetForTest() {
    synchronized (ENTRIES) {
      ENTRIES.clear();
    }
  }

  static final class Replay {
    final Analytics.Flow flow;
    final String preparationId;
    final String generation;

    Replay(Analytics.Flow flow, String preparationId, String generation) {
      this.flow = flow;
      this.preparationId = preparationId;
      this.generation = generation;
    }
  }
}
