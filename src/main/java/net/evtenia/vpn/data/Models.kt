/*
 * A byte-count formatter; the feed's records live in Feed.kt, Post.kt and ShopItem.kt.
 */
package net.evtenia.vpn.data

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
