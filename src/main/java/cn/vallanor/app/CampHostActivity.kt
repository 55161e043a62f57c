/*
 * Runs the React Native host activity, wrapped by Expo's delegate wrapper. Lifecycle calls and
 * update-check results are forwarded to a per-activity CampHostLifecycle. Launch and new intents
 * go to its static intent handling. The activity also changes back-button behaviour so that the
 * task is often moved to the background instead of being finished.
 */
package cn.vallanor.app

import android.content.Intent
import android.os.Build
import android.os.Bundle

import cn.vallanor.player.ReplayVideo

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class CampHostActivity : ReactActivity(), CampApplication.UpdateListener {
  private val campHostLifecycle = CampHostLifecycle()

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.CampAppTheme)
    CampHostLifecycle.prepareUiState(this, savedInstanceState != null)
    // Passing null means the base activity restores no saved state. The line above has already
    // told prepareUiState whether saved state existed.
    super.onCreate(null)
    campHostLifecycle.onCreate(this)
    // Only a fresh launch submits the launch intent, so a recreated activity does not handle the
    // same intent twice.
    if (savedInstanceState == null) CampHostLifecycle.acceptIntent(intent)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      ) {}
    )

  override fun invokeDefaultOnBackPressed() {
    // A non-root task is sent to the background while replay video is busy.
    if (!isTaskRoot && ReplayVideo.busy(this) && moveTaskToBack(true)) return
    // On API 31 and above, the default back handling is used unchanged.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      super.invokeDefaultOnBackPressed()
      return
    }
    // Up to API 30, move the root task to the background instead of finishing it.
    if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls return this newest intent rather
    // than the launch one.
    setIntent(intent)
    CampHostLifecycle.acceptIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    campHostLifecycle.onResume()
  }

  override fun onPause() {
    campHostLifecycle.onPause()
    super.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    campHostLifecycle.onDestroy()
  }

  /**
   * Called through CampApplication.UpdateListener once an update check completes.
   */
  override fun onUpdateChecked() {
    campHostLifecycle.updatesChecked()
  }

}
