/*
 * Holds the immutable records that FeedApi.load fills from the feed JSON, plus a byte-count
 * formatter.
 */
package net.evtenia.vpn.data

data class Post(
    val title: String, val url: String, val summary: String,
    val category: String, val date: String, val read: Int, val image: String
)

data class ShopItem(
    val title: String, val tagline: String, val kind: String,
    val badge: String, val price: String, val compare: String,
    val free: Boolean, val image: String, val buy: String
)

data class Feed(
    val siteName: String, val home: String, val blog: String, val shop: String,
    val heading: String, val intro: String, val posts: List<Post>,
    val shopEnabled: Boolean, val shopHeading: String, val shopIntro: String,
    val shopCta: String, val items: List<ShopItem>,
    val newsletter: Boolean, val consent: String, val endpoint: String
)

/**
 * Uses 1024-based steps, checked from largest down: 5_242_880 gives 5.0 MB and 1536 gives 2 KB.
 * Values under 1024, negatives included, are truncated to whole bytes, and the decimal format
 * follows the default locale.
 */
fun humanBytes(b: Double): String = when {
    b >= 1_099_511_627_776.0 -> "%.1f TB".format(b / 1_099_511_627_776.0)
    b >= 1_073_741_824.0 -> "%.1f GB".format(b / 1_073_741_824.0)
    b >= 1_048_576.0 -> "%.1f MB".format(b / 1_048_576.0)
    b >= 1024 -> "%.0f KB".format(b / 1024.0)
    else -> "${b.toInt()} B"
}
