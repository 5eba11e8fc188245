// Stand-in for Expo's module API (expo-modules-core, published only as source that needs Gradle,
// the NDK and React Native): a module, its definition DSL, and what that builds for the host.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Given by the host before it calls the module. */
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)

  abstract fun definition(): ModuleDefinitionData
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

/**
 * What the host reaches: the module's name, its functions by name, its activity-result and destroy
 * listeners.
 */
class ModuleDefinitionData(
  val name: String,
  val asyncFunctions: Map<String, (args: List<Any?>, promise: Promise) -> Unit>,
  val activityResultListeners: List<(Activity, OnActivityResultPayload) -> Unit>,
  val destroyListeners: List<() -> Unit>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private val destroyListeners = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the events the module sends; each reaches the host through its AppContext. */
  fun Events(vararg names: String) = Unit

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  /**
   * Arguments are cast straight to String here, so a missing or non-string one throws to the
   * caller, whereas Expo converts arguments and rejects the promise; the body also runs on the
   * calling thread rather than on Expo's module queue.
   */
  fun AsyncFunction(name: String, body: (String, String, String, String, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise ->
      body(args[0] as String, args[1] as String, args[2] as String, args[3] as String, promise)
    }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultListeners += body
  }

  fun OnDestroy(body: () -> Unit) {
    destroyListeners += body
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions, activityResultListeners, destroyListeners)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
