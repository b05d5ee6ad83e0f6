/*
 * Drives an external OpenVPN app through its bound AIDL service. withService runs a command at
 * once if the binder is live. Otherwise it stores the command in pending and binds, and
 * onServiceConnected runs it after registering the status callback. Status updates land in state
 * and detail and are forwarded to onState. Only one pending action is held, so a second command
 * issued before the bind completes replaces the first. release drops the callback and unbinds, and
 * the next command binds again.
 */
package net.evtenia.vpn.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback

class OpenVpnBridge(private val ctx: Context) {

    companion object {
        const val PKG = "de.blinkt.openvpn"
        private const val ACTION = "de.blinkt.openvpn.api.IOpenVPNAPIService"
        const val INSTALL_URI =
            "https://play.google.com/store/apps/details?id=$PKG"
    }

    private var svc: IOpenVPNAPIService? = null
    /**
     * Records whether bindService reported success, so release only unbinds a connection that was
     * actually requested.
     */
    private var bound = false

    // Action to run once the service connection comes up
    private var pending: (() -> Unit)? = null

    /**
     * Written by the status callback on a binder thread and read from other threads, hence
     * volatile.
     */
    @Volatile
    var state: String = ""; private set

    @Volatile
    var detail: String = ""; private set

    /**
     * Called on the thread that delivers the status, which need not be the main thread.
     */
    var onState: ((String, String) -> Unit)? = null

    fun isUsable(): Boolean = isInstalled()

    fun isInstalled(): Boolean = try {
        // getPackageInfo throws when the package is absent, and the catch turns that into false.
        ctx.packageManager.getPackageInfo(PKG, 0) != null
    } catch (_: Throwable) {
        false
    }

    fun installIntent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(INSTALL_URI)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private val statusCb = object : IOpenVPNStatusCallback.Stub() {
        override fun newStatus(uuid: String?, s: String?, message: String?, level: String?) {
            state = s ?: ""
            detail = message ?: ""
            onState?.invoke(state, detail)
        }
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            svc = IOpenVPNAPIService.Stub.asInterface(binder)
            // A failed registration is swallowed, so commands still work but state and detail stop
            // updating.
            runCatching { svc?.registerStatusCallback(statusCb) }
            // pending is cleared before the action runs, so a later reconnect cannot run it a
            // second time.
            pending?.let { pending = null; runCatching { it() } }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            svc = null
        }
    }

    private fun withService(block: () -> Unit): Boolean {
        if (svc != null) {
            block()
            return true
        }
        // The result is whether binding was requested, not whether block ran; a missing app gives
        // false without binding.
        if (!isInstalled()) return false
        pending = block
        val i = Intent(ACTION).apply { setPackage(PKG) }
        bound = runCatching { ctx.bindService(i, conn, Context.BIND_AUTO_CREATE) }
            .getOrDefault(false)
        return bound
    }

    /**
     * Null when not yet bound or when no consent is needed; prepareVPNService is tried only if
     * prepare returns null or throws.
     */
    fun consentIntent(): Intent? = svc?.let { s ->
        runCatching { s.prepare(ctx.packageName) }.getOrNull()
            ?: runCatching { s.prepareVPNService() }.getOrNull()
    }

    fun start(inlineConfig: String, needsConsent: (Intent) -> Unit): Boolean = withService {
        // If the service dropped before the deferred block runs, the start is silently skipped.
        val s = svc ?: return@withService
        // A non-null intent means the user must grant consent first; the VPN is then not started.
        // A start that fails is reported as NOPROCESS, as the status callback would.
        val c = runCatching { s.prepare(ctx.packageName) }.getOrNull()
            ?: runCatching { s.prepareVPNService() }.getOrNull()
        if (c != null) needsConsent(c)
        else runCatching { s.startVPN(inlineConfig) }.onFailure { statusCb.newStatus(null, "NOPROCESS", it.message, null) }
    }

    /**
     * When not connected, this binds the service just to send the disconnect.
     */
    fun stop(): Boolean = withService { runCatching { svc?.disconnect() } }

    fun release() {
        runCatching { svc?.unregisterStatusCallback(statusCb) }
        if (bound) runCatching { ctx.unbindService(conn) }
        bound = false; svc = null
    }
}
