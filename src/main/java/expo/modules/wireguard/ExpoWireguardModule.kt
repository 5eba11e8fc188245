package expo.modules.wireguard

import android.app.Activity
import android.net.VpnService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors

/**
 * Expo module that drives the WireGuard tunnel via wireguard-android's GoBackend.
 */
class ExpoWireguardModule : Module() {

  private var backend: Backend? = null

  // The parsed config awaiting VPN-permission consent, and the promise from the
  // connect() call that triggered it. Cleared once the activity result arrives.
  @Volatile private var pendingConfig: Config? = null
  @Volatile private var pendingPromise: Promise? = null

  // Serializes tunnel state changes off the module's caller threads.
  private val ioExecutor = Executors.newSingleThreadExecutor()

  private val tunnel = WireguardTunnel(this)

  /**
   * Created on first use and cached. This throws when there is no React context.
   */
  @Synchronized
  private fun getBackend(): Backend {
    backend?.let { return it }
    val context = appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("Android application context unavailable")
    return GoBackend(context).also { backend = it }
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoWireguard")

    Events("onStatusChange")

    // The third and fourth arguments are accepted but ignored.
    AsyncFunction("connect") { configText: String, serverName: String, _: String, _: String, promise: Promise ->
      handleConnect(configText, serverName, promise)
    }

    AsyncFunction("disconnect") { promise: Promise ->
      ioExecutor.execute {
        try {
          getBackend().setState(tunnel, Tunnel.State.DOWN, null)
        } catch (_: Throwable) {
          // Best-effort teardown; still report disconnected.
        }
        // Disconnected is always reported, even if teardown threw.
        emitStatus("disconnected")
        promise.resolve(null)
      }
    }

    AsyncFunction("getStatus") { promise: Promise ->
      ioExecutor.execute {
        // Any failure to read the state is reported as disconnected.
        val status = try {
          mapState(getBackend().getState(tunnel))
        } catch (_: Throwable) {
          "disconnected"
        }
        promise.resolve(status)
      }
    }

    // Resume after the user responds to the system VPN-permission dialog.
    OnActivityResult { _, result ->
      if (result.requestCode != VPN_PREPARE_REQUEST_CODE) return@OnActivityResult
      // Take and clear both slots before acting, so a repeated or late result cannot start the
      // same config twice. The promise may be null when no connect is waiting.
      val promise = pendingPromise
      val queuedConfig = pendingConfig
      pendingPromise = null
      pendingConfig = null

      // A granted result with no queued config is reported as a denial.
      if (result.resultCode == Activity.RESULT_OK && queuedConfig != null) {
        bringUp(queuedConfig, promise)
      } else {
        emitStatus("error")
        promise?.reject(
          "ERR_WG_PERMISSION_DENIED",
          "VPN permission was not granted. Allow the connection request to use CyvenixVPN.",
          null
        )
      }
    }

    // Release the worker thread when the module is destroyed, as on an app reload.
    OnDestroy {
      ioExecutor.shutdown()
    }
  }

  private fun handleConnect(configText: String, serverName: String, promise: Promise) {
    emitStatus("connecting")

    val config = try {
      Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
    } catch (e: Throwable) {
      emitStatus("error")
      promise.reject("ERR_WG_BAD_CONFIG", "Invalid WireGuard config: ${e.message}", e)
      return
    }

    // The backend is created here so a missing context fails before any permission dialog is
    // shown.
    try {
      getBackend()
    } catch (e: Throwable) {
      emitStatus("error")
      promise.reject("ERR_WG_NO_CONTEXT", e.message ?: "WireGuard backend unavailable", e)
      return
    }

    // VpnService.prepare returns a consent intent when permission is still needed,
    // or null when the app is already authorized.
    val activity = appContext.currentActivity
    val prepareIntent = try {
      // If prepare throws, this is treated as already authorized and the tunnel is brought up
      // directly. Without an activity, the React context is used to check consent.
      VpnService.prepare(activity ?: appContext.reactContext)
    } catch (_: Throwable) {
      null
    }

    if (prepareIntent != null) {
      // The consent dialog can only be launched from an activity.
      if (activity == null) {
        emitStatus("error")
        promise.reject(
          "ERR_WG_NO_ACTIVITY",
          "Cannot request VPN permission: no foreground activity.",
          null
        )
        return
      }
      // Set these before the dialog opens so the result callback can find them. There is one slot,
      // so a second connect before the result replaces the first, whose call is rejected.
      pendingConfig = config
      pendingPromise?.reject("ERR_WG_PERMISSION_REQUEST_FAILED", "Replaced by a newer connect request.", null)
      pendingPromise = promise
      activity.runOnUiThread {
        try {
          activity.startActivityForResult(prepareIntent, VPN_PREPARE_REQUEST_CODE)
        } catch (e: Throwable) {
          pendingConfig = null
          pendingPromise = null
          emitStatus("error")
          promise.reject(
            "ERR_WG_PERMISSION_REQUEST_FAILED",
            e.message ?: "Failed to request VPN permission",
            e
          )
        }
      }
      return
    }

    bringUp(config, promise)
  }

  /**
   * The promise is null when a permission result arrives with no waiting connect call.
   */
  private fun bringUp(config: Config, promise: Promise?) {
    ioExecutor.execute {
      try {
        getBackend().setState(tunnel, Tunnel.State.UP, config)
        emitStatus("connected")
        promise?.resolve(null)
      } catch (e: Throwable) {
        emitStatus("error")
        promise?.reject(
          "ERR_WG_START_FAILED",
          e.message ?: "Failed to start the VPN tunnel.",
          e
        )
      }
    }
  }

  private fun emitStatus(status: String) {
    try {
      sendEvent("onStatusChange", mapOf("status" to status))
    } catch (_: Throwable) {
      // Event emitters are best-effort.
    }
  }

  private fun mapState(state: Tunnel.State): String =
    when (state) {
      Tunnel.State.UP -> "connected"
      Tunnel.State.DOWN -> "disconnected"
      Tunnel.State.TOGGLE -> "connecting"
    }

  /** Receives tunnel state transitions from the backend. */
  private class WireguardTunnel(private val module: ExpoWireguardModule) : Tunnel {
    override fun getName(): String = "cyvenix"

    /**
     * Backend transitions are forwarded too, so listeners may see the same status from here and
     * from bringUp or disconnect.
     */
    override fun onStateChange(newState: Tunnel.State) {
      module.emitStatus(module.mapState(newState))
    }
  }

  private companion object {
    /**
     * This must match the check in OnActivityResult.
     */
    const val VPN_PREPARE_REQUEST_CODE = 30520
  }
}
