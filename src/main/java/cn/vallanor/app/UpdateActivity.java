/*
 * Shows the app's own update state and lets the user check, download, install or cancel. render
 * rebuilds the whole screen from the updater's stored state plus message, messageError and
 * checking, and every action and callback ends by setting these and calling render. While the
 * activity is resumed, a once-a-second refresh recovers the updater, continues a pending install,
 * and re-renders only when the state signature changes.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public final class UpdateActivity extends Activity {
    private UpdateUi ui;
    private AppUpdater updater;
    private String message = "";
    private boolean messageError, checking;
    private String signature = "";
    /**
     * Drives the refresh loop on the main thread. onPause removes the loop, and onDestroy clears
     * every pending callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        public void run() {
            updater.recover();
            UpdateUi.continueInstall(UpdateActivity.this, updater, hasWindowFocus(), text -> {
                message = text;
                messageError = !updater.state.getString("task_error", "").isEmpty();
            });
            // The signature joins all stored state, the installed version code, the message and
            // the checking flag, so a tick with nothing new skips render.
            String next = updater.state.getAll().toString() + AppUpdater.version(UpdateActivity.this,
                "cn.vallanor.app") + message + checking;
            if (!next.equals(signature)) {
                signature = next; render();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle); updater = new AppUpdater(this);
        render();
        // A forced check or a request for a required feature counts as manual.
        check(getIntent().getBooleanExtra("force_check", false)
            || getIntent().hasExtra("required_feature"));
    }

    @Override protected void onResume() {
        super.onResume(); handler.removeCallbacks(refresh); handler.post(refresh);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(refresh); super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null); super.onDestroy();
    }

    private void check(boolean manual) {
        // Only one check runs at a time, and the flag also disables the recheck and download
        // buttons until the callback arrives.
        if (checking) return;
        checking = true; messageError = false; message = "正在检查更新…"; render();
        // Callbacks after the activity is finishing or destroyed are ignored. On success, an
        // automatic check clears the message and a manual one reports whether the answer was
        // latest. On failure, the updater's text is shown as an error.
        updater.check(manual, text -> {
            if (isFinishing() || isDestroyed()) return;
            checking = false;
            messageError = !updater.configured() || !updater.state.getBoolean("last_check_ok", false);
            if (!messageError) {
                if (!manual) message = "";
                else message = "已是最新".equals(text) ? "检查完成，当前已是最新版本。" : "检查完成，发现新版本。";
            } else {
                message = text;
            }
            render();
        });
    }

    private void render() {
        // The scroll offset is saved before the view is replaced and restored by a post after the
        // new layout exists.
        int scroll = ui == null ? 0 : ui.scroll.getScrollY();
        ui = new UpdateUi(this, "检查更新");
        ui.brand("当前版本 " + AppUpdater.versionName(this, "cn.vallanor.app"));
        UpdateManifest.Artifact artifact = updater.artifact("cn.vallanor.app");
        String phase = updater.state.getString("phase", "");
        boolean sameTask = "cn.vallanor.app".equals(updater.state.getString("task_pkg", ""));
        UpdateManifest.Artifact task = sameTask ? updater.taskArtifact() : null;
        // A task counts only for this package and an in-progress phase. changed means its artifact
        // no longer matches the manifest entry, and shown prefers the task's artifact.
        boolean active = sameTask && Arrays.asList("waiting", "downloading", "verifying",
            "ready", "permission", "installing").contains(phase);
        boolean changed = active && task != null && artifact != null && !artifact.same(task);
        UpdateManifest.Artifact shown = active && task != null ? task : artifact;
        // latest also needs a configured, fresh, successful check with none running.
        boolean offeredNewer = artifact != null && artifact.code > AppUpdater.version(this, "cn.vallanor.app");
        boolean latest = !checking && updater.configured() && updater.fresh()
            && updater.state.getBoolean("last_check_ok", false);
        if (shown != null) {
            UpdateUi.lineHeight(ui.text(active ? "本次更新" : offeredNewer ? "发现新版本"
                : checking ? "正在检查新版本" : latest ? "已是最新版本" : "暂时无法确认新版本", 16, 400, AppStyle.MUTED, 0), 1.55f);
            TextView version = ui.text(active || offeredNewer ? shown.version
                : AppUpdater.versionName(this, "cn.vallanor.app"), 52, 650, AppStyle.ACCENT, 6);
            UpdateUi.lineHeight(version, 1.25f);
            if (!active && !offeredNewer && latest) {
                ui.body.removeView(version);
                LinearLayout line = new LinearLayout(this);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.addView(version, new LinearLayout.LayoutParams(-2, -2));
                TextView check = UpdateUi.label(this, "✓", 18, 500, AppStyle.INK);
                LinearLayout.LayoutParams mark = new LinearLayout.LayoutParams(-2, -2);
                mark.leftMargin = ui.dp(12); line.addView(check, mark);
                LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
                row.topMargin = ui.dp(6); ui.body.addView(line, row);
            }
            if (active || offeredNewer) {
                ui.text("约 " + UpdateUi.size(shown.bytes), 15, 400, AppStyle.MUTED, 10);
                ui.text("更新内容", 17, 600, AppStyle.INK, 24);
                ui.text(shown.notes, 15, 400, AppStyle.INK, 8);
            }
        } else ui.text(checking ? "正在检查新版本" : "暂时无法确认新版本", 23, 650, AppStyle.INK, 0);
        if (active) {
            // Download progress is received bytes as a percentage of the task size, capped at 100;
            // for example, 5,000,000 of 20,000,000 bytes shows 25%.
            String action = "waiting".equals(phase) ? updater.waitingMessage() : "downloading".equals(phase)
                ? "正在下载 · " + (task == null ? 0 : Math.min(100,
                updater.state.getLong("received", 0) * 100 / task.bytes)) + "%"
                : "verifying".equals(phase) ? "正在校验安装包…" : "ready".equals(phase) ? "安装包已就绪"
                : "permission".equals(phase) ? "允许安装后继续"
                : "正在安装…";
            ui.progress(action, updater.state.getLong("received", 0), Arrays.asList("waiting", "downloading").contains(phase)
                && task != null ? task.bytes : 0,
                Arrays.asList("verifying", "installing").contains(phase));
        }
        String error = sameTask ? updater.state.getString("task_error", "") : "";
        // The status shows, in order of priority: a task that left the manifest, the task's error,
        // the install message once an attempt exists, then the activity's own message.
        ui.status(changed ? "本次任务已不在发布清单，请取消后下载当前版本。"
            : !error.isEmpty() ? error : active && updater.state.contains("install_attempt")
            ? updater.installMessage() : message, changed || !error.isEmpty() || messageError);
        if (active) {
            boolean download = Arrays.asList("waiting", "downloading").contains(phase);
            // Install is offered only for the ready or permission phase of an unchanged task.
            // Otherwise, the button just closes the screen and is disabled while installing.
            if (!changed && Arrays.asList("ready", "permission").contains(phase))
                ui.button("安装更新", true, false, this::install);
            else ui.button("installing".equals(phase) ? "等待系统安装完成" : "verifying".equals(phase) ? "后台准备，继续使用" : "后台下载，继续使用",
                true, false, this::finish).setEnabled(!"installing".equals(phase));
            // Cancel asks for confirmation because the package is deleted, and a failed cancel
            // shows the exception's message.
            if (!"installing".equals(phase))
                ui.button(download ? "取消下载" : "取消本次更新", false, true, () ->
                    new AlertDialog.Builder(this).setTitle("取消本次更新？")
                        .setMessage("已下载的安装包将删除，再次更新需要重新下载。")
                        .setNegativeButton("继续更新", null)
                        .setPositiveButton("取消更新", (dialog, which) -> {
                            try {
                                updater.cancel(); messageError = false;
                                message = "本次更新已取消";
                            } catch (Exception e) {
                                messageError = true;
                                message = e.getMessage() == null ? "取消未能完成，请重试" : e.getMessage();
                            }
                            render();
                        }).show());
        } else {
            if (offeredNewer) {
                // The button reads retry after this package's task failed. It is enabled only when
                // no check runs and the artifact supports this SDK level and ABIs.
                ui.button(sameTask && "failed".equals(phase) ? "重新下载" : "下载更新", true, false, () ->
                    UpdateUi.download(this, artifact.bytes, resume -> download(artifact, resume),
                        text -> { messageError = true; message = text; render(); }
                    )).setEnabled(!checking && artifact.deviceCompatible(Build.VERSION.SDK_INT,
                        Build.SUPPORTED_ABIS));
                if (!artifact.deviceCompatible(Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS))
                    ui.status("当前系统或设备架构不支持此版本", true);
            }
            ui.button(checking ? "正在检查…" : "重新检查", !offeredNewer, offeredNewer,
                () -> check(true)).setEnabled(!checking);
        }
        ui.scroll.post(() -> ui.scroll.scrollTo(0, scroll));
    }

    private void install() {
        message = ""; messageError = false;
        UpdateUi.install(this, updater, text -> { if (!isDestroyed()) render(); });
    }

    private void download(UpdateManifest.Artifact artifact, boolean resume) {
        try {
            updater.start(artifact, resume);
            // The flag is committed synchronously only after start succeeds. A start exception
            // without a message gets a default text.
            updater.state.edit().putBoolean("continue_install", true).commit();
            messageError = false; message = "";
        } catch (Exception e) {
            messageError = true;
            message = e.getMessage() == null ? "下载未能开始，请重试" : e.getMessage();
        }
        render();
    }
}
