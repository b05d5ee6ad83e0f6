/*
 * Brings one fixed WireGuard tunnel up or down through the userspace GoBackend. up converts the
 * app's own tunnel record into a WireGuard Config and applies it on the IO dispatcher. The Config
 * holds an interface with the client key, address, DNS and MTU, plus one peer with the server key,
 * endpoint, allowed IPs and keepalive. State queries and traffic counters read the backend and
 * fall back to DOWN or zero on any exception. lastState mirrors the backend's change callbacks.
 */
package net.evtenia.vpn.vpn

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.Tunnel.State
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TunnelManager(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Lazy, so the backend is only created on the first tunnel operation.
     */
    private val backend: Backend by lazy { GoBackend(appContext) }

    @Volatile
    var lastState: State = State.DOWN; private set

    /**
     * This same object goes to every backend call, so they all address one tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "AlphaVPN"
        override fun onStateChange(newState: State) {
            lastState = newState
        }
    }

    fun newKeyPair(): Pair<String, String> {
        val kp = KeyPair()
        // Returns the private key first and the public key second, both base64.
        return kp.privateKey.toBase64() to kp.publicKey.toBase64()
    }

    @Throws(KeyFormatException::class)
    fun publicKeyOf(privateKeyBase64: String): String {
        return KeyPair(Key.fromBase64(privateKeyBase64)).publicKey.toBase64()
    }

    fun getState(): State = runCatching { backend.getState(tunnel) }.getOrDefault(State.DOWN)

    fun isUp(): Boolean = getState() == State.UP

    fun transfer(): Pair<Long, Long> = runCatching {
        val s = backend.getStatistics(tunnel)
        // The pair holds total received then transmitted bytes, or (0, 0) if the backend throws.
        s.totalRx() to s.totalTx()
    }.getOrDefault(0L to 0L)

    /**
     * Malformed keys, addresses or endpoints throw out of this call; mtu or keepalive of zero or
     * less leaves the library default.
     */
    suspend fun up(api: net.evtenia.vpn.data.Tunnel, privateKey: String): State = withContext(Dispatchers.IO) {
        val iface = Interface.Builder()
            .setKeyPair(KeyPair(Key.fromBase64(privateKey)))
            .addAddress(InetNetwork.parse(api.address))
            .apply { api.dns.forEach { addDnsServer(InetAddress.getByName(it)) } }
            .apply { if (api.mtu > 0) setMtu(api.mtu) }
            .build()
        val peer = Peer.Builder()
            .setPublicKey(Key.fromBase64(api.serverKey))
            .setEndpoint(InetEndpoint.parse(api.endpoint))
            .apply { api.allowedIps.forEach { addAllowedIp(InetNetwork.parse(it)) } }
            .apply { if (api.keepalive > 0) setPersistentKeepalive(api.keepalive) }
            .build()
        val config = Config.Builder().setInterface(iface).addPeer(peer).build()
        // The result is the state the backend reports after applying the config.
        backend.setState(tunnel, State.UP, config)
    }

    suspend fun down() {
        withContext(Dispatchers.IO) {
            // Errors while stopping are ignored, so down never throws.
            runCatching { backend.setState(tunnel, State.DOWN, null) }
        }
    }
}
