/*
 * Gathers a site's blog, shop and newsletter settings into one immutable value, with posts and
 * shop items held as lists and the featured shop item optional.
 */
package net.evtenia.vpn.data

data class Feed(
    val siteName: String,
    val home: String,
    val blogUrl: String,
    val shopUrl: String,
    val blogTitle: String,
    val blogIntro: String,
    val posts: List<Post>,
    val shopOn: Boolean,
    val shopHeading: String,
    val shopIntro: String,
    val shopCta: String,
    val items: List<ShopItem>,
    /** The shop section's featured pick, if the feed names one. */
    val featured: ShopItem?,
    val newsletterOn: Boolean,
    val newsletterConsent: String,
    val newsletterEndpoint: String,
)
