/*
 * Runs a one-off background sync when the app comes to the foreground with CampHostActivity as its
 * first started activity, provided the user has turned entry sync on for the current account and
 * cloud scope. Lifecycle callbacks count started activities and arm a pending flag on the first
 * start, and the first resume of that activity calls startWithoutHome. The settings are stored in
 * the "state" preferences, and tryBegin records each attempt there so that attempts stay at least
 * COOLDOWN apart even across reboots.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class EntrySync implements Application.ActivityLifecycleCallbacks {
    /**
     * Minimum gap in milliseconds between recorded attempts, so one minute.
     */
    static final long COOLDOWN = 60_000L;
    /**
     * Set while a worker thread runs, so two quick foreground entries never start overlapping
     * syncs.
     */
    private static final AtomicBoolean entryRunning = new AtomicBoolean();
    private static EntrySync instance;
    private boolean foreground;
    private boolean pending;
    private int started;
    static void install(Application application) {
        // The static instance keeps the callbacks from being registered a second time.
        if (instance == null) application.registerActivityLifecycleCallbacks(instance = new EntrySync());
    }
    /**
     * Names the sync destination: "local" when cloud sync is off, otherwise a 64-character
     * lowercase hex SHA-256 of endpoint, user and token, so changing any of them changes the
     * scope.
     */
    static String scope(Context context) {
        if (!CloudSync.enabled(context)) return "local";
        try {
            ProductSession session = CloudSync.session(context);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((session.endpoint + ":" + session.user + ":" + session.token).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return builder.toString();
        } catch (Exception exception) {
            // An empty scope makes enabled return false and makes save refuse to turn sync on.
            return "";
        }
    }
    static boolean enabled(Context context, String account) {
        android.content.SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        String requested = scope(context);
        // Sync counts as on only if the user confirmed a choice, chose on, and that choice was
        // saved for this same account and the scope that applies now.
        return !account.isEmpty() && !requested.isEmpty()
                && state.getBoolean("entry_sync_confirmed", false)
                && state.getBoolean("entry_sync", false)
                && account.equals(state.getString("entry_sync_account", ""))
                && requested.equals(state.getString("entry_sync_scope", ""));
    }
    static void save(Context context, String account, boolean requested) {
        String currentScope = scope(context);
        // Turning sync off is allowed without an account or scope, and it records the empty
        // values.
        if (requested && (account.isEmpty() || currentScope.isEmpty())) {
            throw new IllegalStateException("请先连接当前游戏账号");
        }
        if (!context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                .putBoolean("entry_sync_confirmed", true)
                .putBoolean("entry_sync", requested)
                .putString("entry_sync_account", account)
                .putString("entry_sync_scope", currentScope)
                .commit()) throw new IllegalStateException("同步计划未保存，请重试");
    }
    static void pause(Context context) {
        if (!context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                .putBoolean("entry_sync", false).commit()) throw new IllegalStateException("进入同步关闭未保存，请重试");
    }
    /**
     * Synchronized so that two callers cannot both read an old attempt time and both pass the
     * cooldown.
     */
    static synchronized boolean tryBegin(Context context, String account) {
        if (!enabled(context, account) || !account.equals(context.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getString("viewed_account", "")) || SyncEngine.running()
                || GameClient.busy() || AccountBindingTask.blocksUpdate()) return false;
        android.content.SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        // Within the same boot the monotonic clock is used; a wall clock set back only records the attempt.
        boolean sameBoot = boot >= 0 && boot == state.getInt("entry_attempt_boot", -2)
                && elapsed >= state.getLong("entry_attempt_elapsed", 0);
        boolean rewound = state.contains("entry_attempt_wall") && !sameBoot
                && wall < state.getLong("entry_attempt_wall", 0);
        // Example: last attempt at elapsed 100000 and now 130000 in the same boot gives a delta of
        // 30000, which is below COOLDOWN, so the call is refused.
        long delta = sameBoot
                ? elapsed - state.getLong("entry_attempt_elapsed", 0)
                : wall - state.getLong("entry_attempt_wall", 0);
        // With no recorded attempt the first call always goes on to record one.
        if (state.contains("entry_attempt_wall") && delta < COOLDOWN && !rewound) return false;
        // A rewound clock still stores the new times and returns false, so the next attempt is
        // measured from this one and not from a future time.
        return state.edit().putLong("entry_attempt_wall", wall)
                .putLong("entry_attempt_elapsed", elapsed)
                .putInt("entry_attempt_boot", boot).commit() && !rewound;
    }
    private static void startWithoutHome(Context context) {
        Context app = context.getApplicationContext();
        String account = app.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getString("viewed_account", "");
        if (!enabled(app, account) || SyncEngine.running()
                || AccountBindingTask.blocksUpdate()
                || !new AppUpdater(app).featureRequirement("sync").isEmpty()) return;
        ProductSession session;
        try {
            AuthVault vault = new AuthVault(app);
            if (vault.load(account) == null || vault.rejected(account)) return;
            session = CloudSync.enabled(app) ? CloudSync.session(app) : null;
        } catch (Exception exception) { return; }
        ProductSession finalSession = session;
        // The flag is claimed before tryBegin and released if tryBegin refuses, so a refused call
        // neither records nor blocks later entries.
        if (!entryRunning.compareAndSet(false, true)) return;
        if (!tryBegin(app, account)) { entryRunning.set(false); return; }
        // The epoch is read on the calling thread before the worker starts and passed to
        // syncRequested.
        long cancellationEpoch = SyncEngine.cancellationEpoch();
        new Thread(() -> {
            try (DiagnosticLog.Trace trace = DiagnosticLog.start("entry_sync")) {
                trace.detail("trigger", "entry_other");
                // Settings and the viewed account are checked again on the worker because they may
                // change between scheduling and running.
                if (!enabled(app, account) || !account.equals(app.getSharedPreferences("state", Context.MODE_PRIVATE)
                        .getString("viewed_account", ""))) return;
                Analytics.Flow analytics = CollectionAnalytics.begin(app, account);
                try {
                    SyncEngine.syncRequested(app, cancellationEpoch, account, finalSession,
                            visible -> CollectionAnalytics.batch(analytics, visible), analytics);
                } finally {
                    CollectionAnalytics.finished(analytics);
                }
            } finally {
                // Released in all cases, even on an early return or an exception, so later entries
                // can run.
                entryRunning.set(false);
            }
        }, "entry-sync").start();
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
    @Override public void onActivityStarted(Activity activity) {
        // Only the first start after a full stop counts as entering the app, and only then does
        // the first started activity decide whether a sync is pending.
        if (started++ == 0 && !foreground) {
            foreground = true;
            pending = activity.getClass().getName().equals("cn.vallanor.app.CampHostActivity");
            Analytics.foreground(activity);
        }
    }
    @Override public void onActivityResumed(Activity activity) {
        // The pending flag is cleared on the first resume, so a later resume does not start a
        // second sync.
        if (pending) {
            pending = false;
            if (activity.getClass().getName().equals("cn.vallanor.app.CampHostActivity")) startWithoutHome(activity);
        }
    }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) {
        // The count never goes below zero, and a stop during a configuration change keeps the app
        // marked as in the foreground, so re-creating the activity does not count as a new entry.
        if ((started = Math.max(0, started - 1)) == 0 && !activity.isChangingConfigurations()) {
            foreground = false;
            pending = false;
        }
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
