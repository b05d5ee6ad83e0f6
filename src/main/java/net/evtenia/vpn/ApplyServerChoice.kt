package net.evtenia.vpn

import kotlinx.coroutines.flow.update

/** Change server: when connected, switch to the new server and
 *  reconnect automatically. */
internal suspend fun VpnViewModel.applyServerChoice(id: String) {
    if (id == store.serverId) return
    // Read before the tunnel is taken down, so the reconnect decision reflects the state at entry.
    val wasUp = tunnels.isUp()
    store.serverId = id
    _ui.update { it.copy(serverId = id) }
    if (store.isEnrolled) {
        // Tear down and release the old device slot.
        if (wasUp) tunnels.down()   // drop the live tunnel before its slot is released
        store.deviceToken?.let { api.disconnect(it) }
        store.clearDevice()
    }
    // Reconnect only if the tunnel was up on entry.
    if (wasUp) connect() else _ui.update { it.copy(conn = Conn.OFF) }
}
