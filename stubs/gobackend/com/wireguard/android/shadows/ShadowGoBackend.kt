// Stand-in for wireguard-android's GoBackend under Robolectric (tests and the example only). The
// real backend loads its Go engine, built only for Android's ABIs, and drives the system VPN; this
// shadow loads nothing and keeps the tunnel's state, asking VpnService.prepare for consent.
package com.wireguard.android.shadows

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
  private lateinit var context: Context
  private var currentTunnel: Tunnel? = null

  @Implementation
  fun __constructor__(context: Context) {
    this.context = context
  }

  @Implementation
  fun getState(tunnel: Tunnel): Tunnel.State =
    if (tunnel == currentTunnel) Tunnel.State.UP else Tunnel.State.DOWN

  @Implementation
  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    val newState = when (state) {
      Tunnel.State.TOGGLE -> if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
      else -> state
    }
    if (newState == Tunnel.State.UP) {
      if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
      if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
      // A different tunnel that is already up is replaced without being told it went down, unlike
      // GoBackend, which takes it down and notifies it first.
      currentTunnel = tunnel
    } else if (tunnel == currentTunnel) {
      currentTunnel = null
    }
    tunnel.onStateChange(newState)
    return newState
  }
}
