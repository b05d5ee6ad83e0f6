package net.evtenia.vpn

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.evtenia.vpn.data.Api
import net.evtenia.vpn.data.FeedApi
import net.evtenia.vpn.data.Pak
import net.evtenia.vpn.data.Store
import net.evtenia.vpn.vpn.OpenVpnBridge
import net.evtenia.vpn.vpn.TunnelManager

class VpnViewModel(app: Application) : AndroidViewModel(app) {

    internal val api     = Api()
    internal val store   = Store(app)
    internal val tunnels = TunnelManager(app)
    /**
     * The state callback maps OpenVPN states ignoring case: "CONNECTED" means ON, "NOPROCESS"
     * means OFF, and every other state counts as CONNECTING. It reads _ui only when a state
     * arrives, not while this property is built.
     */
    private val ovpn    = OpenVpnBridge(app).apply {
        onState = { s, _ ->
            _ui.update { it.copy(conn = if (s.equals("CONNECTED", true)) Conn.ON
                                        else if (s.equals("NOPROCESS", true)) Conn.OFF else Conn.CONNECTING) }
        }
    }

    internal val _ui = MutableStateFlow(UiState())
    val ui = _ui.asStateFlow()

    /** Consent intent from OpenVPN for Android, waiting for the UI to launch it. */
    var pendingConsent: Intent? = null
        private set

    private var poller: Job? = null

    init {
        _ui.update { it.copy(
            conn = if (tunnels.isUp()) Conn.ON else Conn.OFF,
            signedIn = store.isSignedIn,
            email = store.accountEmail,
            serverId = store.serverId,
            pak = Pak.version,
            proto = store.proto,
            onboarded = store.onboarded,
            autoConnect = store.autoConnect,
        ) }
        refreshServers()
        refreshFeed()
        if (store.isSignedIn) refreshAccount()
        // A tunnel already up when the model is created resumes traffic polling.
        if (tunnels.isUp()) startPolling()
        syncPak()
    }

    fun syncPak() = viewModelScope.launch {
        val r = Pak.sync(getApplication())
        if (r.updated) _ui.update { it.copy(pak = r.version, notice = "Resources updated to v${r.version}") }
    }

    fun finishOnboarding() {
        store.onboarded = true
        _ui.update { it.copy(onboarded = true) }
    }

    fun setAutoConnect(on: Boolean) {
        store.autoConnect = on
        _ui.update { it.copy(autoConnect = on) }
    }

    /**
     * Brings the tunnel up if the user opted in to auto-connect, VPN consent is already granted
     * and nothing is connected yet.
     */
    fun autoConnectIfWanted(prepared: Boolean) {
        // A connect is skipped while the UI shows CONNECTING, so auto-connect never starts a
        // second attempt.
        if (!store.autoConnect || !prepared || tunnels.isUp() || ui.value.conn != Conn.OFF) return
        connect()
    }

    fun refreshFeed() = viewModelScope.launch {
        runCatching { FeedApi.load() }
            .onSuccess { f -> _ui.update { it.copy(feed = f, feedFailed = false) } }
            // Keep the last good payload on failure — never wipe what's on screen.
            .onFailure { e -> _ui.update { it.copy(feedFailed = it.feed == null) } }
    }

    /** Subscribes [email] to the feed's newsletter; the outcome lands in the UI state. */
    fun subscribeNewsletter(email: String) = viewModelScope.launch {
        // Without a loaded feed there is no endpoint to post to, so nothing happens.
        val f = ui.value.feed ?: return@launch
        // The old message is cleared first so a repeated result still shows as new.
        _ui.update { it.copy(newsletterMsg = null) }
        runCatching { FeedApi.subscribe(f.newsletterEndpoint, email.trim()) }
            .onSuccess { (ok, msg) -> _ui.update { it.copy(newsletterMsg = msg, newsletterOk = ok) } }
            .onFailure { _ui.update { it.copy(newsletterMsg = "Could not reach the newsletter — check your connection.",
                newsletterOk = false) } }
    }

    /** Clears the message the snackbar showed: the error if one is set, else the notice. */
    fun dismissError() = _ui.update { if (it.error != null) it.copy(error = null) else it.copy(notice = null) }
    /** Clears the VPN-consent request once the launcher has handled it. */
    fun consentHandled() = _ui.update { it.copy(needsVpnConsent = false) }

    /** Shows [t] as the screen error and settles the connection state. */
    private fun fail(t: Throwable) {
        // The fallback order is the API's message, then the throwable's message, then a generic
        // text.
        val msg = t.message ?: "Something went wrong"
        _ui.update { it.copy(error = msg, busy = false,
            conn = if (tunnels.isUp()) Conn.ON else Conn.OFF) }
    }

    // ---------- Portal-link sign-in ----------

    /** In-flight portal sign-in, so backing out of the sign-in screen can stop the background poll. */
    private var linkJob: Job? = null

    /**
     * Start a portal sign-in: get a one-time link, hand it to [open], then poll
     * until the portal mints a session.
     */
    fun portalAuth(signup: Boolean, open: (String) -> Unit) {
        // Only one sign-in poll runs at a time; starting again cancels the previous one.
        linkJob?.cancel()
        linkJob = viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            val link = runCatching { api.linkStart(Build.MODEL?.take(32) ?: "Android") }
                .getOrElse { fail(it); return@launch }
            open(if (signup) link.signupUrl else link.signinUrl)
            // Show a "waiting for your browser" hint while polling.
            _ui.update { it.copy(busy = false, waitingPortal = true) }
            // The link is polled every 3 s for 590 000 ms (9 min 50 s), which is about 196 polls
            // at most.
            val deadline = System.currentTimeMillis() + 590_000
            while (System.currentTimeMillis() < deadline) {
                delay(3000)
                try {
                    val r = api.linkPoll(link.id, link.secret)
                    if (r.ready) {
                        // The token is stored before refreshAccount(), because that call reads it
                        // back from the store.
                        store.accountToken = r.token
                        store.accountEmail = r.email
                        _ui.update { it.copy(signedIn = true, email = r.email, waitingPortal = false) }
                        refreshAccount()
                        return@launch
                    }
                } catch (e: Api.ApiException) {
                    // 403, 404 and 410 are final answers, so polling stops and the message is
                    // shown. Any other failure is retried until the deadline.
                    if (e.code == 403 || e.code == 404 || e.code == 410) { // final answers: stop polling
                        _ui.update { it.copy(waitingPortal = false, error = e.message) }
                        return@launch
                    }
                    // any other transient error: keep polling
                } catch (_: Exception) { /* network hiccup: keep polling */ }
            }
            _ui.update { it.copy(waitingPortal = false, notice = "That sign-in expired — try again.") }
        }
    }

    /** Back out of a sign-in: cancel the poll and clear the loading state. The account is untouched. */
    fun cancelPortalAuth() {
        linkJob?.cancel()
        linkJob = null
        _ui.update { it.copy(busy = false, waitingPortal = false) }
    }

    fun logOut() = viewModelScope.launch {
        // The server logout needs the token, so it runs before the local account is cleared.
        store.accountToken?.let { api.logOut(it) }
        store.clearAccount()
        _ui.update { it.copy(signedIn = false, email = null, account = null) }
    }

    fun refreshAccount() = viewModelScope.launch {
        val token = store.accountToken ?: return@launch
        runCatching { api.account(token) }
            .onSuccess { a -> _ui.update { it.copy(account = a) } }
            .onFailure { t ->
                // Only a definitive "signed out" answer (401/403) clears the session;
                // other failures keep the current screen.
                val code = (t as? Api.ApiException)?.code
                if (code == 401 || code == 403) {
                    store.clearAccount()
                    _ui.update { it.copy(signedIn = false, email = null, account = null) }
                }
            }
    }

    fun refreshPlans() = viewModelScope.launch {
        runCatching { api.plans() }
            .onSuccess { (plans, cur) -> _ui.update { it.copy(plans = plans, currency = cur) } }
    }

    /** Begin a checkout for [planId]; returns the checkout URL to open. */
    suspend fun checkoutUrl(planId: String): String? {
        val token = store.accountToken ?: return null
        return runCatching { api.subscribe(token, planId) }
            .onFailure { fail(it) }.getOrNull()
    }

    fun revokeDevice(id: String) = viewModelScope.launch {
        val token = store.accountToken ?: return@launch
        runCatching { api.revokeDevice(token, id) }
            .onSuccess {
                // This install's own device was revoked: drop the tunnel and forget the device.
                if (id == store.deviceId) { disconnect(); store.clearDevice() }
                refreshAccount()
            }
            .onFailure { fail(it) }
    }

    fun refreshServers() = viewModelScope.launch {
        runCatching { api.servers() }
            .onSuccess { list ->
                _ui.update { st ->
                    val pick = st.serverId ?: list.firstOrNull { it.up }?.id
                    st.copy(servers = list, serverId = pick,
                        protocols = list.firstOrNull { it.id == pick }?.protocols ?: listOf("wireguard"))
                }
            }
        // Free locations are fetched regardless of sign-in; a failure leaves them as they were.
        runCatching { api.freeLocations() }
            .onSuccess { list -> _ui.update { it.copy(freeServers = list.sortedBy { s -> s.id }) } }
    }

    /**
     * Prefer WireGuard; use OpenVPN only when it's offered and the plan allows it, or on the free
     * OpenVPN location. A missing engine is reported by connectOpenVpn, so the user learns to
     * install it.
     */
    private fun pickProtocol(): String {
        // The free OpenVPN location is bound to OpenVPN, as chooseServer set it.
        if (store.serverId == "ovpn-free") return "openvpn"
        val offered = ui.value.protocols
        // WireGuard wins whenever it is offered, and it is also the fallback when nothing usable
        // is offered.
        if ("wireguard" in offered) return "wireguard"
        if ("openvpn" in offered && ui.value.account?.openvpn == true) return "openvpn"
        return "wireguard"
    }

    /** Switches the active protocol, dropping any device of the old one so it re-provisions. */
    private suspend fun switchProtocol(p: String) {
        // Same protocol means nothing changes, so an existing device and its token survive
        // repeated connects.
        if (p == store.proto) return
        // Release the old device server-side; errors are ignored.
        store.deviceToken?.let { runCatching { api.disconnect(it) } }
        store.clearDevice()
        store.proto = p
        _ui.update { it.copy(proto = p) }
    }

    /** Pick a location from the switcher sheet. */
    fun chooseServer(id: String) = viewModelScope.launch {
        _ui.update { st ->
            st.copy(serverId = id,
                protocols = st.servers.find { s -> s.id == id }?.protocols ?: st.protocols)
        }
        // The free locations are bound to one protocol each. Switch errors are swallowed and the
        // selection still stands.
        when (id) {
            "wg-free"   -> runCatching { switchProtocol("wireguard") }
            "ovpn-free" -> runCatching { switchProtocol("openvpn") }
        }
        applyServerChoice(id)
    }

    fun connect(prepared: Boolean = true) = viewModelScope.launch {
        // The protocol is settled before anything else, so the branch below reads the current
        // store.proto. The OpenVPN path skips the prepared check because consent comes back
        // through the engine's own intent.
        switchProtocol(pickProtocol())
        if (store.proto == "openvpn") { connectOpenVpn(); return@launch }
        if (!prepared) { _ui.update { it.copy(needsVpnConsent = true) }; return@launch }
        _ui.update { it.copy(conn = Conn.CONNECTING, busy = true, error = null) }
        runCatching {
            val priv = store.privateKey ?: tunnels.newKeyPair().also {
                store.privateKey = it.first; store.publicKey = it.second
            }.first
            val pub = store.publicKey ?: tunnels.publicKeyOf(priv).also { store.publicKey = it }

            val tunnel = if (store.deviceToken == null) {
                // First contact: register this install's device + hand over the public key.
                val reg = api.register(pub, Build.MODEL?.take(32) ?: "android",
                    store.serverId, store.accountToken, "wireguard", store.deviceUid)
                store.deviceToken = reg.deviceToken; store.deviceId = reg.deviceId
                reg.tunnel
            } else {
                try {
                    api.connect(store.deviceToken!!).first
                } catch (e: Api.ApiException) {
                    // Only 401 means the device token is stale. Any other error falls through to
                    // onFailure.
                    if (e.code != 401) throw e
                    // Stale/unknown token: forget it and register fresh.
                    store.clearDevice()
                    // A fresh key pair is stored before registering, so the key sent and the
                    // store.privateKey used below always match.
                    val (np, npub) = tunnels.newKeyPair().also { store.privateKey = it.first; store.publicKey = it.second }
                    val reg = api.register(npub, Build.MODEL?.take(32) ?: "android",
                        store.serverId, store.accountToken, "wireguard", store.deviceUid)
                    store.deviceToken = reg.deviceToken; store.deviceId = reg.deviceId
                    reg.tunnel
                }
            } ?: error("The server returned no tunnel.")
            // Both branches above leave store.privateKey set, so the !! holds here.
            tunnels.up(tunnel, store.privateKey!!)
        }.onSuccess {
            _ui.update { it.copy(conn = Conn.ON, busy = false) }
            startPolling()
            refreshAccount() // confirm this device in the footer
        }.onFailure { tunnels.down(); fail(it) }
    }

    /**
     * OpenVPN leg: register or reuse a device for the profile, then hand the profile to
     * OpenVPN for Android. A consent request from it is queued for the UI to launch.
     */
    private suspend fun connectOpenVpn() {
        if (!ovpn.isInstalled()) {
            // Without OpenVPN for Android there's nothing to hand the profile to, so say so
            // instead of claiming "connecting" and going nowhere.
            _ui.update { it.copy(conn = Conn.OFF, busy = false,
                error = "OpenVPN for Android is needed for this protocol — install it, then try again.",
                openvpnAppMissing = true) }
            return
        }
        _ui.update { it.copy(conn = Conn.CONNECTING, busy = true, error = null) }
        runCatching {
            var config = store.ovpnConfig
            // Registration repeats when either the device token or the stored profile is missing;
            // a token alone cannot start OpenVPN.
            if (store.deviceToken == null || config.isNullOrBlank()) {
                val reg = api.register("", Build.MODEL?.take(32) ?: "android",
                    store.serverId, store.accountToken, "openvpn", store.deviceUid)
                store.deviceToken = reg.deviceToken; store.deviceId = reg.deviceId
                store.proto = "openvpn"
                config = reg.config.also { store.ovpnConfig = it }
            }
            if (config.isNullOrBlank()) error("The server issued no profile.")
            // The callback runs only when OpenVPN for Android needs consent. busy is cleared so
            // the UI is not stuck loading while the user decides.
            val ok = ovpn.start(config) { intent ->
                // OpenVPN for Android needs consent first; hand it to the UI to launch.
                pendingConsent = intent
                _ui.update { it.copy(busy = false, needsVpnConsent = true) }
            }
            if (!ok) error("Could not reach OpenVPN for Android.")
        }.onSuccess {
            _ui.update { it.copy(busy = false) }
            refreshAccount()
        }.onFailure { fail(it) }
    }

    /** Called by the UI once it has taken the consent intent. */
    fun consentConsumed() { pendingConsent = null }

    fun disconnect() = viewModelScope.launch {
        _ui.update { it.copy(busy = true) }
        if (store.proto == "openvpn") {
            ovpn.stop()
            store.deviceToken?.let { runCatching { api.disconnect(it) } }
        } else {
            tunnels.down()
        }
        stopPolling()
        // Totals reset to zero so a later connect does not start from old counters.
        _ui.update { it.copy(busy = false, conn = Conn.OFF, rx = 0L, tx = 0L) }
    }

    /** Flip the connection whatever its state. */
    fun toggle(prepared: Boolean = true) {
        // OpenVPN state is not tracked by TunnelManager, so the UI state stands in for whether it
        // is up.
        val up = if (store.proto == "openvpn") ui.value.conn == Conn.ON else tunnels.isUp()
        if (up) disconnect() else connect(prepared)
    }

    /** Sign-out-from-this-device: drop the tunnel, free this device's account slot, and forget
     *  it so the next connect registers fresh. */
    fun releaseDevice() = viewModelScope.launch {
        tunnels.down()
        store.deviceToken?.let { api.disconnect(it) }
        store.clearDevice()
        stopPolling()
        _ui.update { it.copy(conn = Conn.OFF, rx = 0L, tx = 0L, status = null) }
        refreshAccount()
    }

    private fun startPolling() {
        // Stopping first guarantees at most one poller updates the counters.
        stopPolling()
        poller = viewModelScope.launch {
            // -1 marks "no previous sample". The first pass only records counters and leaves the
            // rates as they were.
            var lastRx = -1L; var lastTx = -1L; var lastAt = 0L
            var tick = 0
            while (true) {
                val (rx, tx) = tunnels.transfer()
                val now = System.currentTimeMillis()
                _ui.update { st ->
                    var rr = st.rxRate; var tr = st.txRate; var hist = st.rateHistory
                    // The now > lastAt check keeps dt above zero. Example: rx grows by 4 000 000
                    // bytes over 2 000 ms, so rr = 2 000 000 bytes/s.
                    if (lastRx >= 0 && now > lastAt) {
                        val dt = (now - lastAt) / 1000.0
                        // coerceAtLeast(0) keeps the rate from going negative if the counters
                        // drop, e.g. after a reset.
                        rr = ((rx - lastRx).coerceAtLeast(0) / dt)
                        tr = ((tx - lastTx).coerceAtLeast(0) / dt)
                        // 40 samples at one per 2 s is roughly 80 s of history.
                        hist = (hist + rr).takeLast(40)
                    }
                    st.copy(conn = if (tunnels.isUp()) Conn.ON else Conn.OFF,
                        rx = rx, tx = tx, rxRate = rr, txRate = tr, rateHistory = hist)
                }
                lastRx = rx; lastTx = tx; lastAt = now
                // Server status is fetched on tick 0 and then every 5th tick, about every 10 s.
                if (tick % 5 == 0) {
                    store.deviceToken?.let { runCatching { api.status(it) }
                        .onSuccess { s -> _ui.update { it.copy(status = s) } } }
                }
                tick++
                if (!tunnels.isUp()) {
                    _ui.update { it.copy(rxRate = 0.0, txRate = 0.0, rateHistory = emptyList()) }
                    return@launch
                }
                delay(2000)
            }
        }
    }

    private fun stopPolling() { poller?.cancel(); poller = null }

    override fun onCleared() {
        stopPolling()
        ovpn.release()
        super.onCleared()
    }
}
