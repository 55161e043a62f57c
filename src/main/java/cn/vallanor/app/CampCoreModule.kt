/*
 * Exposes a "CampCore" Expo module that gives JavaScript three things: a host-intent event, a
 * native card text view, and an async request call. The event relies on shared state in
 * CampHostLifecycle, which holds a listener only while JavaScript observes the event. Requests go
 * to CampCoreService, whose callback settles the promise.
 */
package cn.vallanor.app

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val HOST_INTENT_EVENT = "campHostIntent"

class CampCoreModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CampCore")

    Events(HOST_INTENT_EVENT)
    OnStartObserving(HOST_INTENT_EVENT) {
      // The Runnable sends an event with no payload, so JavaScript must fetch any intent details
      // itself.
      CampHostLifecycle.setIntentListener(Runnable { sendEvent(HOST_INTENT_EVENT) })
    }
    OnStopObserving(HOST_INTENT_EVENT) {
      CampHostLifecycle.setIntentListener(null)
    }
    OnDestroy {
      CampHostLifecycle.setIntentListener(null)
    }

    View(CampCardTextView::class) {
      Prop("items") { view: CampCardTextView, value: String ->
        view.setItems(value)
      }
      Prop("canvasWidth") { view: CampCardTextView, value: Float ->
        view.setCanvasWidth(value)
      }
    }

    // Without a React context the call rejects with E_CAMP_CORE. Otherwise the promise settles
    // only through the service callback, which always resolves it.
    AsyncFunction("request") { id: String, params: String, promise: Promise ->
      val context = appContext.reactContext
        ?: return@AsyncFunction promise.reject(
          "E_CAMP_CORE",
          "操作未完成，请稍后重试。",
          null
        )
      CampCoreService.request(
        context,
        appContext.currentActivity,
        id,
        params,
        CampCoreService.Callback { result -> promise.resolve(result) }
      )
    }
  }
}
