/*
 * Receives vallanor battle-share and account links, passes the intent to
 * CampHostLifecycle.acceptIntent to be queued, then brings the app's launcher task to the front or
 * starts it. It always finishes itself with no transition. When the activity is recreated (state
 * is not null), it skips this work so the same link is not forwarded twice.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public final class CampCoreShareLinkActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    Uri link = getIntent() == null ? null : getIntent().getData();
    if (state == null && link != null && "vallanor".equals(link.getScheme())
        && ("battle-share".equals(link.getHost()) || "account".equals(link.getHost()))) {
      DiagnosticLog.configure(new File(getFilesDir(), "diagnostics"));
      try (DiagnosticLog.Trace trace = DiagnosticLog.start("share_link_forward")) {
        try {
          CampHostLifecycle.acceptIntent(getIntent());
          Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
          if (launch != null) {
            boolean active = false;
            for (ActivityManager.AppTask task : ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .getAppTasks()) {
              ActivityManager.RecentTaskInfo info = task.getTaskInfo();
              // A task counts as the app's own when its base activity is the launcher component.
              // The first match is moved to the front instead of starting a second copy.
              if (launch.getComponent().equals(info.baseActivity)) {
                task.moveToFront();
                active = true;
                break;
              }
            }
            if (!active) startActivity(launch);
          }
          trace.success();
        } catch (RuntimeException e) {
          trace.failure(e, false);
        }
      }
    }
    finish();
    overridePendingTransition(0, 0);
  }
}
