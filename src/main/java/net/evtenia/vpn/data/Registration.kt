/*
 * Device id and token with a nullable tunnel; protocol defaults to wireguard, config empty.
 */
package net.evtenia.vpn.data

data class Registration(
    val deviceId: String,
    val deviceToken: String,
    val tunnel: Tunnel?,
    val protocol: String = "wireguard",
    val config: String = ""
)
