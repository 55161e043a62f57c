/*
 * Handles the update actions of the page and the diagnostics export. updateDownload starts the
 * download of the offered app package the way the update screen does, asking for mobile data
 * consent on a metered network, and may store the auto-download choice. updateCancel cancels the
 * task, or with later only withdraws the pending install. updateInstall starts the install on the
 * UI thread with the current activity, may store the auto-install choice, and records when the
 * install permission page was opened. Progress is read through updateStatus. diagExport stages
 * the local diagnostic log, lets CampCoreExportActivity save it where the user picks, and waits up
 * to five minutes for the outcome.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class CampCoreS1UpdateExtra {
    private static final long UI_TIMEOUT_MS = 3_000L;
    private static final long EXPORT_TIMEOUT_MS = 5L * 60 * 1000;
    private static final String STALE = "页面已变化，请返回后重试。";

    private CampCoreS1UpdateExtra() {
    }

    static String run(Context context, Activity activity, String name, JSONObject payload)
            throws Exception {
        switch (name) {
            case "updateDownload":
                return updateDownload(context, payload);
            case "updateCancel":
                return updateCancel(context, payload);
            case "updateInstall":
                return updateInstall(context, activity, payload);
            case "diagExport":
                return diagExport(context, activity, payload);
            default:
                return null;
        }
    }

    /**
     * {mobile?, autoDownload?}. On a metered network the download starts only with mobile true;
     * otherwise the reply is rejected "metered" with the size, so the page can ask first.
     */
    private static String updateDownload(Context context, JSONObject payload) throws Exception {
        exact(payload, "mobile", "autoDownload");
        boolean mobile = flag(payload, "mobile");
        AppUpdater updater = new AppUpdater(context);
        if (!updater.configured()) {
            return CampCoreEnvelope.fail("UNSUPPORTED", updater.configurationError);
        }
        if (payload.has("autoDownload") && !updater.state.edit()
                .putBoolean("auto_download", flag(payload, "autoDownload")).commit()) {
            return CampCoreEnvelope.fail("UNCONFIRMED", "设置未保存，请重试");
        }
        UpdateManifest.Artifact artifact = updater.artifact("cn.vallanor.app");
        if (artifact == null) return CampCoreEnvelope.fail("NETWORK", "暂无可用的更新信息");
        int network = UpdateUi.network(context);
        if (network == 0) {
            return CampCoreEnvelope.rejected("offline", "当前没有网络连接，请连接后重试");
        }
        if (network == 2 && !mobile) {
            return CampCoreEnvelope.rejected("metered",
                    "本次下载约 " + UpdateUi.size(artifact.bytes) + "，可能产生流量费用。");
        }
        try {
            updater.start(artifact, network == 2);
        } catch (IOException refused) {
            return CampCoreEnvelope.rejected(CampCoreEnvelope.REASON_BLOCKED,
                    UpdateUi.error(refused.getMessage()));
        }
        updater.state.edit().putBoolean("continue_install", true).commit();
        return CampCoreEnvelope.accepted("");
    }

    /** {later?}: later keeps the package and only withdraws the pending install. */
    private static String updateCancel(Context context, JSONObject payload) throws Exception {
        exact(payload, "later");
        AppUpdater updater = new AppUpdater(context);
        if (flag(payload, "later")) {
            updater.deferInstall();
            return CampCoreEnvelope.accepted("");
        }
        try {
            updater.cancel();
        } catch (IOException refused) {
            return CampCoreEnvelope.rejected(CampCoreEnvelope.REASON_NOT_CANCELLABLE,
                    refused.getMessage());
        }
        return CampCoreEnvelope.accepted("本次更新已取消");
    }

    /** {autoInstall?}: the install itself needs the resumed activity and a verified package. */
    private static String updateInstall(Context context, Activity activity, JSONObject payload)
            throws Exception {
        exact(payload, "autoInstall");
        AppUpdater updater = new AppUpdater(context);
        if (payload.has("autoInstall") && !updater.state.edit()
                .putBoolean("auto_install", flag(payload, "autoInstall")).commit()) {
            return CampCoreEnvelope.fail("UNCONFIRMED", "设置未保存，请重试");
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return CampCoreEnvelope.fail("STALE", STALE);
        }
        updater.recover();
        if (!Arrays.asList("ready", "permission").contains(updater.state.getString("phase", ""))) {
            return CampCoreEnvelope.rejected(CampCoreEnvelope.REASON_NONE, "安装包尚未校验完成");
        }
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try {
                UpdateUi.install(activity, updater, message -> {});
            } finally {
                done.countDown();
            }
        });
        if (!done.await(UI_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            return CampCoreEnvelope.fail("STALE", STALE);
        }
        if ("permission".equals(updater.state.getString("phase", ""))) {
            updater.state.edit().putBoolean("permission_prompted", true).commit();
        }
        return CampCoreEnvelope.accepted(updater.installMessage());
    }

    /** {name?}: the document title offered in the save page. */
    private static String diagExport(Context context, Activity activity, JSONObject payload)
            throws Exception {
        exact(payload, "name");
        Object name = payload.opt("name");
        if (name != null && !(name instanceof String)) throw new CampCoreService.BadRequest();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return CampCoreEnvelope.fail("STALE", STALE);
        }
        DiagnosticLog.configure(new File(context.getFilesDir(), "diagnostics"));
        File staged = new File(context.getCacheDir(), "diagnostics-export.jsonl");
        SharedPreferences outcome = context.getSharedPreferences(
                CampCoreExportActivity.PREFS, Context.MODE_PRIVATE);
        try {
            Files.write(staged.toPath(), DiagnosticLog.snapshot());
            outcome.edit().clear().commit();
            Intent export = new Intent(activity, CampCoreExportActivity.class)
                    .putExtra(CampCoreExportActivity.EXTRA_PATH, staged.getPath())
                    .putExtra(CampCoreExportActivity.EXTRA_NAME, (String) name);
            activity.runOnUiThread(() -> activity.startActivity(export));
            long deadline = SystemClock.uptimeMillis() + EXPORT_TIMEOUT_MS;
            String state;
            while ((state = outcome.getString("state", "")).isEmpty()) {
                if (SystemClock.uptimeMillis() >= deadline) {
                    return CampCoreEnvelope.fail("INTERNAL", "诊断日志导出未完成，请重试");
                }
                Thread.sleep(200L);
            }
            if ("done".equals(state)) {
                return CampCoreEnvelope.ok(new JSONObject()
                        .put("state", state).put("bytes", outcome.getLong("bytes", 0L)));
            }
            if ("cancelled".equals(state)) {
                return CampCoreEnvelope.rejected(CampCoreEnvelope.REASON_CANCELLED, "");
            }
            return CampCoreEnvelope.fail("INTERNAL", outcome.getString("message",
                    "诊断日志导出未完成，请重试"));
        } finally {
            staged.delete();
        }
    }

    private static boolean flag(JSONObject payload, String name)
            throws CampCoreService.BadRequest {
        if (!payload.has(name) || payload.isNull(name)) return false;
        Object value = payload.opt(name);
        if (!(value instanceof Boolean)) throw new CampCoreService.BadRequest();
        return (Boolean) value;
    }

    private static void exact(JSONObject payload, String... names)
            throws CampCoreService.BadRequest {
        try {
            CampCoreValidation.exact(payload, names);
        } catch (CampCoreValidation.InvalidPayload invalid) {
            throw new CampCoreService.BadRequest();
        }
    }
}
