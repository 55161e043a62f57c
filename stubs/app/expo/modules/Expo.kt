/*
 * Stand-in for the Expo host classes that MainApplication and CampHostActivity use (Expo is not
 * served here). The React host it builds creates the Expo modules that the package list names
 * and gives them one AppContext; the JavaScript side is played by the start (stubs/host).
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

/** The package that autolinking makes from the modules listed in expo-module.config.json. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

/** A React host that also runs the Expo modules of its packages. */
class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost(context, packages) {
  val appContext = AppContext(this, packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules })
}

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsMainModulePath: String = ".expo/.virtual-metro-entry",
  ): ReactHost = ExpoReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}
