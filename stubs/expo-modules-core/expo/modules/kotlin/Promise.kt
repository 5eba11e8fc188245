// Stand-in for Expo's module API (expo-modules-core, published only as source that needs Gradle,
// the NDK and React Native): the promise and app context that the host hands the module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** Implemented by the host; the module settles it once. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** What the host gives the module: its contexts, and where sent events go. */
class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit
)
