/*
 * Shows a modal update prompt for this app's own package. It is built from the updater's remote
 * artifact or, while this package's task is in a running phase, from the task's artifact. The
 * constructor renders once, and onStart sizes the window and starts a one-second poll. Each tick
 * recovers updater state, lets UpdateUi continue a pending install, and re-renders only when the
 * stored preferences plus the local error text change. Button actions start, install, defer or
 * leave the update and force a re-render by clearing the signature. onStop removes all callbacks
 * so polling ends with the dialog.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

final class UpdateDialog extends Dialog {

	private final Activity activity;
	private final AppUpdater updater;
	private final Runnable details;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Snapshot of the updater state and error last rendered; a change triggers a re-render.
	private String signature = "";

	/**
	 * Last failure reported by a download or install callback. It is appended to the signature so
	 * a change alone triggers a re-render, and it is shown when the task's own task_error is
	 * empty.
	 */
	private String error = "";

	UpdateDialog(Activity activity, Runnable details) {
		super(activity);
		this.activity = activity;
		updater = new AppUpdater(activity);
		this.details = details;
		AppStyle.configure(activity);
		render();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// The transparent background lets the rounded surface from render show through. The width
		// is the screen width minus 40dp, capped at 420dp; for example, a 360dp-wide screen gets
		// 320dp. Posting refresh starts polling.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params = getWindow().getAttributes(); params.dimAmount = 0.38f; getWindow().setAttributes(params); getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - AppStyle.dp(activity, 40), AppStyle.dp(activity, 420)), WindowManager.LayoutParams.WRAP_CONTENT); handler.post(refresh);
	}

	@Override
	protected void onStop() {
		// Removing every callback cancels the pending refresh, so polling stays stopped until the
		// next onStart posts it again.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	// Polls the updater once a second while the dialog is visible.
	private final Runnable refresh = new Runnable() {

		@Override
		public void run() {
			// Stops polling and closes when the host activity is going away, so no render runs
			// against a finishing window.
			if (!isShowing() || activity.isFinishing() || activity.isDestroyed()) {
				dismiss();
				return;
			}
			updater.recover();
			// The failure callback ignores the message it receives and copies the persisted
			// task_error instead.
			UpdateUi.continueInstall(activity, updater, getWindow().getDecorView().hasWindowFocus(), message -> error = updater.state.getString("task_error", ""));
			// The signature is the string form of every stored preference plus error, so any state
			// write, including progress bytes, causes a re-render on the next tick.
			String next = updater.state.getAll().toString() + error;
			if (!next.equals(signature)) {
				signature = next;
				render();
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Rebuilds the whole content view on each call. When neither a running task nor a remote
	 * artifact exists, it returns early and keeps the previous content.
	 */
	private void render() {
		UpdateManifest.Artifact remote = updater.artifact("cn.vallanor.app");
		UpdateManifest.Artifact task = updater.taskArtifact();
		String phase = updater.state.getString("phase", "");
		// Only a task for this app's own package counts; a task for another package leaves the
		// dialog showing the remote release.
		boolean own = task != null
				&& "cn.vallanor.app".equals(task.pkg);
		boolean running = own
				&& Arrays.asList("waiting", "downloading", "verifying", "ready", "permission", "installing").contains(phase);
		// While a task is running, its artifact is shown so the version and size match what is
		// being fetched.
		UpdateManifest.Artifact artifact = running ? task : remote;
		if (artifact == null)
			return;
		LinearLayout root = UpdateUi.column(activity);
		int pad = AppStyle.dp(activity, 16);
		root.setPadding(pad, pad, pad, pad); root.setBackground(AppStyle.surface(activity, AppStyle.PAPER, 20));
		LinearLayout header = new LinearLayout(activity);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(UpdateUi.icon(activity, 48));
		LinearLayout titles = UpdateUi.column(activity);
		titles.addView(UpdateUi.label(activity, "发现新版本", 22, 650, AppStyle.INK));
		titles.addView(UpdateUi.label(activity, "皇室营地 " + artifact.version, 15, 400, AppStyle.MUTED));
		LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(0, -2, 1);
		title.leftMargin = AppStyle.dp(activity, 14);
		header.addView(titles, title);
		root.addView(header);
		LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(-1, -2);
		size.topMargin = AppStyle.dp(activity, 12);
		size.bottomMargin = AppStyle.dp(activity, 12);
		root.addView(UpdateUi.label(activity, "下载大小约 " + UpdateUi.size(artifact.bytes), 14, 400, AppStyle.MUTED), size);
		TextView notes = UpdateUi.label(activity, artifact.notes, 14, 400, AppStyle.INK);
		notes.setMaxLines(3);
		notes.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams notesLp = new LinearLayout.LayoutParams(-1, -2);
		notesLp.bottomMargin = AppStyle.dp(activity, 16);
		root.addView(notes, notesLp);
		// Prefers the persisted task_error for this package's task, and otherwise uses the local
		// error.
		String taskError = own && !updater.state.getString("task_error", "").isEmpty() ? updater.state.getString("task_error", "") : error;
		// The running download no longer matches the published release.
		boolean stale = running && remote != null && !task.same(remote);
		if (stale)
			taskError = "发布版本已变化，请查看更新详情";
		boolean staging = Arrays.asList("waiting", "downloading").contains(phase);
		boolean verifying = "verifying".equals(phase);
		boolean ready = Arrays.asList("ready", "permission").contains(phase);
		boolean installing = "installing".equals(phase);
		long received = updater.state.getLong("received", 0);
		if (running || !taskError.isEmpty()) {
			// Download percentage is 100*received/bytes capped at 100. For example, 3,000,000 of
			// 12,000,000 bytes gives 25.
			String message = !taskError.isEmpty() ? "更新未完成" : staging ? "waiting".equals(phase) ? updater.waitingMessage() :
					"正在下载 · " + Math.min(100, 100 * received / artifact.bytes) + "%" : verifying ? "正在校验安装包…" : ready ? "安装包已就绪" : "正在安装…";
			LinearLayout.LayoutParams transferLp = new LinearLayout.LayoutParams(-1, -2);
			transferLp.bottomMargin = AppStyle.dp(activity, 12);
			// The artifact size is passed only while waiting or downloading, and 0 otherwise; the
			// busy flag covers verifying and installing.
			root.addView(UpdateUi.transfer(activity, message, received, staging ? artifact.bytes : 0, verifying || installing, taskError, true), transferLp);
		}
		// Precedence is a stale release, then the running sub-phase, then a failed own task
		// (offered again), and finally the plain update label.
		String primaryText = stale ? "查看更新详情" : running ? ready ? "安装更新" : installing ? "正在安装…" : verifying ? "正在校验…" : "后台下载，继续使用" : own
				&& "failed".equals(phase) ? "重新下载" : "更新";
		UpdateManifest.Artifact target = artifact;
		Button primary = UpdateUi.action(activity, primaryText, true, false, () -> {
			if (stale) {
				dismiss();
				details.run();
			} else if (running && ready) {
				error = "";
				// The install callback re-renders only if the dialog is still shown. Clearing the
				// signature forces the next poll to render even when the snapshot is unchanged.
				UpdateUi.install(activity, updater, message -> {
					if (isShowing()) {
						error = updater.state.getString("task_error", "");
						signature = "";
						render();
					}
				});
			} else if (running) {
				// While waiting or downloading, the primary button only closes the dialog and does
				// nothing to the task.
				dismiss();
			} else {
				// The proceed callback starts the task and stores continue_install with commit, so
				// the flag is written before render reads state; the second callback records a
				// refusal message.
				UpdateUi.download(activity, target.bytes, proceed -> {
					try {
						updater.start(target, proceed);
						updater.state.edit().putBoolean("continue_install", true).commit();
						error = "";
					} catch (Exception exception) {
						error = exception.getMessage() == null ? "下载未能开始，请重试" : exception.getMessage();
					}
					signature = "";
					render();
				}, message -> {
					error = message;
					signature = "";
					render();
				});
			}
		});
		primary.setMinHeight(AppStyle.dp(activity, 48));
		// Disabled while verifying or installing, and when the target artifact does not fit this
		// device's SDK level or supported ABIs.
		primary.setEnabled(!installing && !verifying && target.deviceCompatible(Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS));
		root.addView(primary, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout choices = new LinearLayout(activity);
		LinearLayout.LayoutParams choicesLp = new LinearLayout.LayoutParams(-1, -2);
		choicesLp.topMargin = AppStyle.dp(activity, 8);
		root.addView(choices, choicesLp);
		// When a package is ready, deferInstall is recorded before the dialog closes.
		Button[] options = {UpdateUi.action(activity, running ? ready ? "稍后安装" : "收起，继续使用" : "稍后", false, true, () -> { if (running && ready) updater.deferInstall(); dismiss();}),
				UpdateUi.action(activity, "查看更新详情", false, true, () -> {dismiss(); details.run(); })};
		for (Button option : options) { AppStyle.typography(option, 15, 500); option.setPadding(AppStyle.dp(activity, 4), AppStyle.dp(activity, 8),
				AppStyle.dp(activity, 4), AppStyle.dp(activity, 8)); option.setMinHeight(AppStyle.dp(activity, 48)); choices.addView(option, new LinearLayout.LayoutParams(0, -2, 1)); }
		setContentView(root);
	}
}
