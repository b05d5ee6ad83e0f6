/*
 * Stand-in for the WireGuard device: a Robolectric shadow of GoBackend, whose native library
 * (wg-go) the JVM cannot load. It keeps each tunnel's state and config, calls
 * Tunnel.onStateChange, and reports rx/tx counters that a run advances with [advance]. The state
 * is the device's, so it is shared by every GoBackend instance of the process.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {

    class Device(var state: Tunnel.State = Tunnel.State.DOWN, var config: Config? = null, var rx: Long = 0, var tx: Long = 0)

    companion object {
        /** Tunnels by name. */
        val tunnels = mutableMapOf<String, Device>()

        /** Counts traffic on every tunnel that is up, as packets through the device would. */
        @JvmStatic fun advance(rx: Long, tx: Long) = synchronized(tunnels) {
            tunnels.values.filter { it.state == Tunnel.State.UP }.forEach { it.rx += rx; it.tx += tx }
        }

        @JvmStatic fun reset() = synchronized(tunnels) { tunnels.clear() }
    }

    private var context: Context? = null

    @Implementation
    fun __constructor__(context: Context) {
        // The real constructor loads the native library; the device only keeps the context.
        this.context = context
    }

    @Implementation
    fun getRunningTunnelNames(): Set<String> = synchronized(tunnels) {
        tunnels.filterValues { it.state == Tunnel.State.UP }.keys.toSet()
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = synchronized(tunnels) { tunnels[tunnel.name]?.state ?: Tunnel.State.DOWN }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics = synchronized(tunnels) {
        val stats = Statistics()
        val d = tunnels[tunnel.name] ?: return stats
        d.config?.peers?.firstOrNull()?.let { stats.add(it.publicKey, d.rx, d.tx, System.currentTimeMillis()) }
        stats
    }

    @Implementation
    fun getVersion(): String = "stand-in"

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val d = synchronized(tunnels) { tunnels.getOrPut(tunnel.name) { Device() } }
        val want = if (state == Tunnel.State.TOGGLE) {
            if (d.state == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (want == Tunnel.State.UP) {
            if (android.net.VpnService.prepare(context) != null)
                throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            // Like the real backend: no config, no tunnel; a new config starts fresh counters.
            val c = config ?: d.config ?: throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (c != d.config) { d.rx = 0; d.tx = 0 }
            d.config = c
        } else {
            d.rx = 0; d.tx = 0
        }
        if (d.state != want) { d.state = want; tunnel.onStateChange(want) }
        return want
    }
}
