/*
 * Stand-in for Expo's AppContext, Promise and module registry (Expo is not served here). It
 * creates each listed module, runs async functions on one background queue as Expo does, and
 * hands module events to whoever plays the JavaScript side.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(private val host: ReactHost, moduleClasses: List<Class<out Module>>) {
  val reactContext: Context?
    get() = host.context.applicationContext

  val currentActivity: Activity?
    get() = host.currentActivity

  /** The queue that async functions run on. */
  val modulesQueue: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "expo-modules") }

  /** Receives every event a module sends: module name, event name, body. */
  @Volatile var eventListener: ((String, String, Bundle?) -> Unit)? = null

  private val modules: Map<String, ModuleDefinitionData> = moduleClasses.associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    module.attach(this)
    val definition = module.definition()
    definition.name to definition
  }

  fun module(name: String): ModuleDefinitionData? = modules[name]

  internal fun emit(module: Module, name: String, body: Bundle?) {
    val owner = modules.entries.firstOrNull { it.value.module === module }?.key ?: return
    eventListener?.invoke(owner, name, body)
  }
}
