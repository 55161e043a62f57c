/*
 * Keeps cooldown timers per endpoint, user and name in private shared preferences, each saved as a
 * duration plus the wall clock, monotonic clock and boot count at the time it was set. remember
 * and beginRound write these values, and remaining reads them back; delay and roundDelay combine
 * several timers by taking the longest wait.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;

final class TelemetryCooldown {
    /**
     * Newlines separate the parts so that all of a session's timers share the prefix that erase
     * matches.
     */
    private static String key(ProductSession session, String name) {
        return session.endpoint + "\n" + session.user + "\n" + name;
    }
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("telemetry-cooldown", Context.MODE_PRIVATE);
    }
    static synchronized long remaining(Context context, ProductSession session, String name) {
        String base = key(session, name);
        SharedPreferences prefs = prefs(context);
        long duration = prefs.getLong(base + ":duration", 0), wall = prefs.getLong(base + ":wall", 0);
        long elapsed = prefs.getLong(base + ":elapsed", 0), now = System.currentTimeMillis();
        if (duration <= 0) return 0;
        // Within the same boot, the monotonic clock decides: for example, 60000 set at elapsed
        // 1000 and read at 31000 leaves 30000.
        if (SystemClock.elapsedRealtime() >= elapsed && prefs.getInt(base + ":boot", -2) == boot(context))
            return Math.max(0, duration - (SystemClock.elapsedRealtime() - elapsed));
        // The wall clock now reads earlier than when the timer was set, so wall time is unusable:
        // round timers restart at full length and other timers are dropped.
        if (now < wall) {
            if (name.endsWith(":round")) {
                remember(context, session, name, duration);
                return duration;
            }
            prefs.edit().remove(base + ":duration").apply();
            return 0;
        }
        // After a reboot, wall time decides, and the 60-second tolerance on the clock offset
        // allows small drift.
        long delay = Math.max(0, duration - (now - wall));
        long currentElapsed = SystemClock.elapsedRealtime();
        // Also apply the monotonic clock when it still agrees with the wall clock.
        if (Math.abs((now - currentElapsed) - (wall - elapsed)) < 60000 && currentElapsed >= elapsed)
            delay = Math.min(delay, Math.max(0, duration - (currentElapsed - elapsed)));
        return delay;
    }
    private static int boot(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
    }
    static synchronized void remember(Context context, ProductSession session, String name, long duration) {
        if (duration <= 0) return;
        // Durations are capped at one day, and a failed commit is reported instead of thrown.
        String base = key(session, name); duration = Math.min(duration, 86400000L);
        if (!prefs(context).edit().putInt(base + ":boot", boot(context)).putLong(base + ":duration", duration)
            .putLong(base + ":wall", System.currentTimeMillis()).putLong(base + ":elapsed", SystemClock.elapsedRealtime()).commit())
            Diagnostics.uploadState("cooldown", "storage_failed");
    }
    static long roundDelay(Context context, ProductSession session, String name) {
        if (session == null) return 0;
        return Math.max(delay(context, session, name), remaining(context, session, name + ":round"));
    }
    static synchronized boolean beginRound(Context context, ProductSession session, String name) throws IOException {
        // The class lock is reentrant, so the check and the write happen without another round
        // starting in between. A new round blocks the next one for 60 seconds.
        if (roundDelay(context, session, name) > 0) return false;
        String round = key(session, name + ":round");
        if (!prefs(context).edit().putInt(round + ":boot", boot(context)).putLong(round + ":duration", 60000)
            .putLong(round + ":wall", System.currentTimeMillis()).putLong(round + ":elapsed", SystemClock.elapsedRealtime()).commit())
            throw new IOException("上报轮次时间未保存");
        return true;
    }
    static long delay(Context context, ProductSession session, String action) {
        // Diagnostic actions use the diagnostic_ consent timers, and all others use the plain
        // ones.
        String scope = action.startsWith("diagnostic") ? "diagnostic_" : "";
        if (session == null) return 0;
        long endpoint = remaining(context, session, action);
        long consent = remaining(context, session, scope + "consent_get");
        long commit = remaining(context, session, scope + "consent_post");
        return Math.max(endpoint, Math.max(consent, commit));
    }
    static void erase(Context context, ProductSession session) throws IOException {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        String prefix = session.endpoint + "\n" + session.user + "\n";
        for (String key : prefs.getAll().keySet()) if (key.startsWith(prefix)) edit.remove(key);
        // All of the session's timer fields are removed in one commit, which throws if it fails.
        if (!edit.commit()) throw new IOException("本机上报冷却记录未清理");
    }
    static final class Waiting extends IOException {}
}
