/*
 * Stand-in for the parts of React Native that MainApplication and CampHostActivity use (React
 * Native is not served here). The host keeps its packages and knows the activity in front; the
 * JavaScript side is played by the start (stubs/host).
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.shell.MainPackageConfig

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost?
    get() = null
}

/** The React host: its packages and the activity that is resumed. */
open class ReactHost(val context: Context, val packages: List<ReactPackage>) {
  @Volatile var currentActivity: Activity? = null
    private set

  open fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  /** As in React Native, the paused activity stays current until another resumes or it is destroyed. */
  open fun onHostPause(activity: Activity) {}

  open fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }
}

object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

/** The core package that autolinking puts first. */
class MainReactPackage(val config: MainPackageConfig) : ReactPackage
