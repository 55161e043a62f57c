/*
 * Stand-in for Expo's Module and its definition DSL (Expo is not served here): Name, Events,
 * OnStartObserving, OnStopObserving, OnDestroy, View with Prop, and AsyncFunction.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
  private var context: AppContext? = null

  val appContext: AppContext
    get() = requireNotNull(context) { "module not attached" }

  internal fun attach(appContext: AppContext) {
    context = appContext
  }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) {
    appContext.emit(this, name, body)
  }
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).also(block).build()

class ModuleDefinitionData(
  val module: Module,
  val name: String,
  val events: Set<String>,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  private val startObserving: Map<String, () -> Unit>,
  private val stopObserving: Map<String, () -> Unit>,
  private val destroy: List<() -> Unit>,
  val views: List<ViewDefinition<*>>,
) {
  /** Calls an async function as JavaScript would: on the modules queue, settling the promise. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val body = functions[function] ?: throw IllegalArgumentException("no function $function")
    module.appContext.modulesQueue.execute {
      try {
        body(args, promise)
      } catch (failure: Throwable) {
        promise.reject("ERR_FUNCTION", failure.message, failure)
      }
    }
  }

  fun startObserving(event: String) {
    startObserving[event]?.invoke()
  }

  fun stopObserving(event: String) {
    stopObserving[event]?.invoke()
  }

  fun destroy() {
    destroy.forEach { it() }
  }
}

class ViewDefinition<T : android.view.View>(
  val type: Class<T>,
  private val props: Map<String, (T, Any?) -> Unit>,
) {
  fun create(context: Context, appContext: AppContext): T =
    type.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  @Suppress("UNCHECKED_CAST")
  fun setProp(view: android.view.View, name: String, value: Any?) {
    val setter = props[name] ?: throw IllegalArgumentException("no prop $name")
    setter(view as T, value)
  }
}

class ViewDefinitionBuilder<T : android.view.View>(private val type: Class<T>) {
  private val props = LinkedHashMap<String, (T, Any?) -> Unit>()

  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun build() = ViewDefinition(type, props)
}

class ModuleDefinitionBuilder(private val module: Module) {
  private var name = module.javaClass.simpleName
  private val events = LinkedHashSet<String>()
  private val functions = LinkedHashMap<String, (List<Any?>, Promise) -> Unit>()
  private val startObserving = LinkedHashMap<String, () -> Unit>()
  private val stopObserving = LinkedHashMap<String, () -> Unit>()
  private val destroy = ArrayList<() -> Unit>()
  private val views = ArrayList<ViewDefinition<*>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnStartObserving(eventName: String, body: () -> Unit) {
    startObserving[eventName] = body
  }

  fun OnStopObserving(eventName: String, body: () -> Unit) {
    stopObserving[eventName] = body
  }

  fun OnDestroy(body: () -> Unit) {
    destroy.add(body)
  }

  fun <T : android.view.View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views.add(ViewDefinitionBuilder(viewClass.java).also(body).build())
  }

  /**
   * The stub declares only functions that take two String arguments and a promise. Its lambda
   * casts the first two arguments, so a call with fewer arguments or with non-String ones throws
   * inside the queued task, and call turns that into an ERR_FUNCTION rejection. Expo's
   * AsyncFunction takes other arities and converts arguments to the declared types.
   */
  fun AsyncFunction(name: String, body: (String, String, Promise) -> Any?) {
    functions[name] = { args, promise -> body(args[0] as String, args[1] as String, promise) }
  }

  fun build() = ModuleDefinitionData(module, name, events, functions, startObserving, stopObserving, destroy, views)
}
