/*
 * Update work while the app is in the background. schedule keeps one persisted periodic job that
 * checks for updates every six hours; each run, and each time the app leaves the foreground
 * (backgrounded), drops a ready automatic task the manifest no longer offers, starts an automatic
 * download when the user enabled auto_download, tries a silent install of a ready automatic task,
 * and posts the notice of a newer version. Tapping the notice opens CampHostActivity with
 * EXTRA_OPEN_UPDATE, which queues an update intent for the page. clear removes the notice.
 */
package cn.vallanor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public final class UpdateNoticeJob extends JobService {
    static final int ID = 7417;
    private static final int NOTICE = 7417;
    private static final String CHANNEL = "app-update";

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || scheduler.getPendingJob(ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(ID,
                new ComponentName(context, UpdateNoticeJob.class))
                .setPeriodic(AppUpdater.PROMPT_INTERVAL_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());
    }

    static void clear(Context context) {
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        if (notices != null) notices.cancel(NOTICE);
    }

    /** Runs on the main thread when the last activity stops, and after each background check. */
    static void backgrounded(AppUpdater updater) {
        UpdateManifest manifest = updater.cached();
        if (ForegroundUpdates.foreground() || manifest == null || !updater.fresh()) return;
        Context context = updater.context;
        boolean newer = manifest.app.code > AppUpdater.version(context, "cn.vallanor.app");
        String phase = updater.state.getString("phase", "");
        String decision = "none";
        try {
            if (updater.discardStaleAutoTask(manifest.app)) phase = "cancelled";
            if (newer && updater.state.getBoolean("auto_download", false)
                    && Arrays.asList("", "cancelled", "installed").contains(phase)) {
                updater.start(manifest.app, false, AppUpdater.AUTO_TRIGGER);
                decision = "download";
            }
        } catch (Exception refused) {
            decision = "refused";
        }
        if (updater.installSilently(message -> {})) decision = "install";
        updater.decisionLog("update_background", manifest.app.code + ":" + decision,
                decision.equals("refused") ? "skipped" : "success", decision, manifest.app.code,
                -1L, UpdateUi.network(context) == 2 ? 1 : 0);
        if (newer) notice(context, manifest.app);
    }

    private static void notice(Context context, UpdateManifest.Artifact artifact) {
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        if (notices == null) return;
        notices.createNotificationChannel(new NotificationChannel(CHANNEL, "应用更新",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, CampHostActivity.class)
                .putExtra(CampHostLifecycle.EXTRA_OPEN_UPDATE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notices.notify(NOTICE, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("发现新版本 " + artifact.version)
                .setContentText("约 " + AppUpdater.size(artifact.bytes) + "，点按查看更新内容")
                .setContentIntent(PendingIntent.getActivity(context, NOTICE, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        AppUpdater updater = new AppUpdater(this);
        updater.check(false, AppUpdater.AUTO_TRIGGER, message -> {
            backgrounded(updater);
            jobFinished(params, false);
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
