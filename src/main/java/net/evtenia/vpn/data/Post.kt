/*
 * Holds one post's text, link, image and integer read fields.
 */
package net.evtenia.vpn.data

data class Post(
    val title: String,
    val url: String,
    val summary: String,
    val category: String,
    val date: String,
    val read: Int,
    val image: String
)
