/*
 * Runs ReplayResources recovery right away, then keeps the broadcast alive with goAsync while a
 * background thread hands the install-result action to AppUpdater.onInstallResult and runs
 * AppUpdater.recover for any other action.
 */
package cn.vallanor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    new ReplayResources(context).recover(null);
    PendingResult result = goAsync();
    new Thread(() -> {
      try {
        AppUpdater updater = new AppUpdater(context);
        String action = intent.getAction();
        if ("cn.vallanor.app.UPDATE_INSTALL_RESULT".equals(action)) updater.onInstallResult(intent);
        else updater.recover();
      } finally {
        // Finishing in finally releases the pending broadcast even when the updater throws.
        result.finish();
      }
    }, "update-result").start();
  }
}
