/* Stand-in for React Native's defaults package (React Native is not served here). */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic val fabricEnabled: Boolean
    get() = releaseLevel == ReleaseLevel.STABLE || releaseLevel == ReleaseLevel.CANARY
}

/**
 * Here fabricEnabled is only stored, whereas React Native renders with it.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
