/*
 * Checks connect, consent, disconnect and the error paths through Host, asserting both the text
 * each promise settles with and the order of status events. JUnit builds a new instance per test,
 * so each test starts with its own activity and Host, and example.conf is read from the working
 * directory.
 */
package expo.modules.wireguard

import android.app.Activity
import java.io.File
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ExpoWireguardModuleTest {
  private val config = File("example.conf").readText()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host(activity, app)

  private fun Host.connect(text: String = config) = call("connect", text, "test", "", "")

  /**
   * Requires exactly connecting then error, so the host must be fresh and must emit nothing else.
   */
  private fun assertRejectedWithError(code: String, host: Host, result: CompletableFuture<String>) {
    val answer = result.await()
    assertTrue(answer, answer.startsWith("rejected $code:"))
    assertEquals(listOf("connecting", "error"), host.statuses)
  }

  @Test
  fun connectWithConsentGivenBringsTheTunnelUp() {
    // A null prepare result means consent is already held, so connect needs no request.
    ShadowVpnService.setPrepareResult(null)
    assertEquals("resolved null", host.connect().await())
    assertEquals(listOf("connecting", "connected", "connected"), host.statuses)
    assertEquals("resolved connected", host.call("getStatus").await())
  }

  @Test
  fun consentAnswerRejectsOrResumesTheWaitingConnect() {
    val denied = host.connect()
    assertTrue(host.consentRequested())
    // A request code other than 30520 is ignored, so connect stays pending and no status follows.
    host.activityResult(30521, Activity.RESULT_CANCELED)
    assertFalse(denied.isDone)
    assertEquals(listOf("connecting"), host.statuses)
    host.activityResult(30520, Activity.RESULT_CANCELED)
    assertTrue(denied.await().startsWith("rejected ERR_WG_PERMISSION_DENIED:"))
    // statuses also hold the earlier connecting, so only the last entry is checked.
    assertEquals("error", host.statuses.last())

    val granted = host.connect()
    assertTrue(host.consentRequested())
    // Set before answering, because the shadow backend calls VpnService.prepare when the resumed
    // connect brings the tunnel up.
    ShadowVpnService.setPrepareResult(null)
    host.activityResult(30520, Activity.RESULT_OK)
    assertEquals("resolved null", granted.await())
    assertEquals("resolved connected", host.call("getStatus").await())
  }

  @Test
  fun disconnectTakesTheTunnelDown() {
    ShadowVpnService.setPrepareResult(null)
    host.connect().await()
    assertEquals("resolved null", host.call("disconnect").await())
    // Two connected from connect, then two disconnected from disconnect, in that order.
    assertEquals(listOf("connecting", "connected", "connected", "disconnected", "disconnected"), host.statuses)
    assertEquals("resolved disconnected", host.call("getStatus").await())
  }

  @Test
  fun errorPathsRejectWithTheirCodeAndEmitError() {
    val badConfig = Host(activity, app)
    assertRejectedWithError("ERR_WG_BAD_CONFIG", badConfig, badConfig.connect("not a config"))

    val noContext = Host(activity, null)
    assertRejectedWithError("ERR_WG_NO_CONTEXT", noContext, noContext.connect())
    // Without a context, getStatus and disconnect still resolve, and disconnect still emits
    // disconnected.
    assertEquals("resolved disconnected", noContext.call("getStatus").await())
    assertEquals("resolved null", noContext.call("disconnect").await())
    assertEquals("disconnected", noContext.statuses.last())

    val noActivity = Host(null, app)
    assertRejectedWithError("ERR_WG_NO_ACTIVITY", noActivity, noActivity.connect())

    // Consent answered granted while the system still refuses it.
    val refused = host.connect()
    // prepare still returns a request, so bringing the tunnel up fails after the granted answer;
    // host has no earlier calls in this test, which leaves only this connect's events in its list.
    host.activityResult(30520, Activity.RESULT_OK)
    assertRejectedWithError("ERR_WG_START_FAILED", host, refused)
  }
}
