/*
 * Runs the WireGuard Expo module under Robolectric without a React Native host. Host builds the
 * module, records each event's status and turns named async calls into futures that hold how their
 * promise settled. It also forwards activity results and destruction to the module's listeners,
 * and Example.run drives connect, consent, status, disconnect and destroy in the order an app
 * would.
 */
package expo.modules.wireguard

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Expo's host part: creates the module with its contexts, calls its functions by their registered
 * names, forwards activity results to its listeners and destroys it.
 */
class Host(private val activity: Activity?, reactContext: Context?, onStatus: (String) -> Unit = {}) {
  // Events may append from another thread while the test reads, hence a copy-on-write list.
  val statuses = CopyOnWriteArrayList<String>()

  private val definition = ExpoWireguardModule().run {
    // Set before definition() because sendEvent reads it; event names are ignored, and a body
    // without a String status fails the cast.
    appContext = AppContext(reactContext, activity) { _, body ->
      val status = body?.get("status") as String
      statuses += status
      onStatus(status)
    }
    definition()
  }

  /** Its result reads "resolved VALUE" or "rejected CODE: MESSAGE". */
  fun call(name: String, vararg args: Any?): CompletableFuture<String> {
    val result = CompletableFuture<String>()
    // getValue throws on a name the module never registered; a rejection still completes the
    // future normally, so await yields text instead of throwing.
    definition.asyncFunctions.getValue(name)(args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        result.complete("resolved $value")
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.complete("rejected $code: $message")
      }
    })
    return result
  }

  // Robolectric removes the queued start it returns, so a second call without a new consent
  // request gives false.
  fun consentRequested() = shadowOf(activity).nextStartedActivityForResult?.requestCode == 30520

  fun activityResult(requestCode: Int, resultCode: Int) =
    definition.activityResultListeners.forEach { it(activity!!, OnActivityResultPayload(requestCode, resultCode)) }

  fun destroy() = definition.destroyListeners.forEach { it() }
}

/**
 * Waits at most ten seconds, then throws TimeoutException.
 */
fun CompletableFuture<String>.await(): String = get(10, TimeUnit.SECONDS)

/**
 * The start: `mvn -q test -Dtest=Example -Dconfig=FILE [-Dconsent=deny]` connects with FILE as the
 * app would, answers the consent request as the user would, then reads the status, disconnects and
 * destroys the module.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = Host(activity, RuntimeEnvironment.getApplication()) { println("onStatusChange: $it") }
    val connect = host.call("connect", File(System.getProperty("config")).readText(), "example", "", "")
    if (host.consentRequested()) {
      val granted = System.getProperty("consent") != "deny"
      println("VPN consent request answered: ${if (granted) "granted" else "denied"}")
      // Makes VpnService.prepare report consent as held, which the backend checks when the resumed
      // connect brings the tunnel up.
      if (granted) ShadowVpnService.setPrepareResult(null)
      host.activityResult(30520, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    }
    println("connect: ${connect.await()}")
    for (name in listOf("getStatus", "disconnect", "getStatus")) println("$name: ${host.call(name).await()}")
    host.destroy()
  }
}
