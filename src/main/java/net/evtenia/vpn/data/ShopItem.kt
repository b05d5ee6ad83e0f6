/*
 * Plain value record for one shop entry, with every field a string except the free flag.
 */
package net.evtenia.vpn.data

data class ShopItem(
    val title: String,
    val tagline: String,
    val kind: String,
    val badge: String,
    val price: String,
    val compare: String,
    val free: Boolean,
    val image: String,
    val buy: String,
)
