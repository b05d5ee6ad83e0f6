/*
 * Builds a scrollable feed screen from the feed held in a UiState. It shows a title bar, then
 * either a loading placeholder with a refresh button or sections for posts, shop items and a
 * newsletter sign-up. DiscoverScreen reads ui.feed once and passes Post and ShopItem values down
 * to private composables. Those composables report taps only as URL strings through onOpen, so the
 * screen does no navigation of its own. NewsletterCard keeps the typed email and a local sending
 * flag and hands the email to onSubscribe. It then waits for ui.newsletterMsg and ui.newsletterOk
 * in a later UiState to clear its spinner or show the result.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Locale

import net.evtenia.vpn.UiState
import net.evtenia.vpn.data.Post
import net.evtenia.vpn.data.ShopItem

/**
 * Parses the first ten characters of a post date as year-month-day. The locale is fixed to US so
 * digit and field parsing does not depend on the device locale. The instance is created once here
 * and shared by every niceDate call, not built per row.
 */
private val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
/**
 * Formats the parsed date as a day without a leading zero, an abbreviated month name and a
 * four-digit year. It uses the device's default locale, so month names follow the user's language.
 */
private val outFmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

/** Discover — editorial feed, tools catalog and newsletter sign-up. */
@Composable
fun DiscoverScreen(
    ui: UiState,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit,
    onRefresh: () -> Unit,
    onSubscribe: (String) -> Unit,
) {
    // Read into a local val so the null check below smart-casts f to non-null inside the else
    // branch.
    val f = ui.feed
    BrandBackground(brandViolet, modifier) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            // Top bar
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(start = 18.dp, end = 8.dp, top = 6.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Discover", color = TextHi, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f))
                }
            }

            // A feed that loaded with no posts and no items is treated the same as no feed at all,
            // so it shows the spinner and Refresh instead of empty sections. The newsletter card
            // lives only in the else branch, so it is hidden in this state too.
            if (f == null || (f.posts.isEmpty() && f.items.isEmpty())) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 56.dp, start = 28.dp, end = 28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Silences the deprecation warning for this CircularProgressIndicator
                        // overload, which takes trackColor and strokeWidth.
                        @Suppress("DEPRECATION")
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary,
                            trackColor = brandViolet.copy(alpha = 0.18f),
                            modifier = Modifier.size(30.dp), strokeWidth = 3.dp)
                        Spacer(Modifier.height(12.dp))
                        Text("Loading articles & tools…", color = TextFaint, fontSize = 13.sp)
                        Spacer(Modifier.height(10.dp))
                        // Within this screen, onRefresh is the only action offered while the
                        // placeholder is shown.
                        TextButton(onClick = onRefresh) {
                            Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(4.dp))
                            Text("Refresh", color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp)
                        }
                    }
                }
            } else {
                // Latest articles
                if (f.posts.isNotEmpty()) {
                    // "See all" opens the first post's URL, which is the same target as tapping
                    // the featured card below it.
                    item { SectionHead(Icons.Filled.Article, "Latest articles", "See all") { onOpen(f.posts.first().url) } }
                    item { FeaturedPost(f.posts.first(), onOpen) }
                    if (f.posts.size > 1) {
                        // Shows at most five posts after the featured one. With eight posts,
                        // indices one to five become rows, so six posts appear in all and the last
                        // two are not shown. The size guard only skips the call when drop(1) would
                        // be empty anyway.
                        items(f.posts.drop(1).take(5)) { p -> PostRow(p, onOpen) }
                    }
                }

                // Tools & this week's pick
                if (f.items.isNotEmpty()) {
                    // Here "See all" opens the feed's shopUrl rather than any single item.
                    item { SectionHead(Icons.Filled.Storefront, "Guides, tools & bundles", "See all") { onOpen(f.shopUrl) } }
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The featured item is placed first in the row. The list after it then
                            // drops every item whose buy URL equals the featured one's, so the
                            // featured item is not shown twice. If two items share that URL, both
                            // are dropped. When featured is null, featured?.buy is null and the
                            // filter keeps items by comparing their buy value with null.
                            if (f.featured != null) { item { ShopCard(f.featured) { onOpen(f.featured.buy) } } }
                            items(f.items.filter { it.buy != f.featured?.buy }) { s ->
                                ShopCard(s) { onOpen(s.buy) }
                            }
                        }
                    }
                }

                // Newsletter
                item { SectionHead(Icons.Filled.MarkEmailRead, "Stay informed", "") {} }
                // The section head above passes an empty label and a no-op handler. SectionHead
                // has no special case for that, so its button renders with the arrow icon alone.
                // The consent text comes from the feed, not from UiState.
                item { NewsletterCard(ui, f.newsletterConsent, onSubscribe) }
            }
        }
    }
}

/**
 * Gives the title weight(1f) with a single ellipsized line, so a long title shrinks instead of
 * pushing the action button off the row. The button is drawn whatever the action label is.
 */
@Composable
private fun SectionHead(icon: ImageVector, title: String, action: String, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(title, color = TextHi, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        TextButton(onAction) {
            Text(action, color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp)
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * take(10) keeps only the date part, so a full timestamp string parses the same as a bare date.
 * Any failure, including a parse error or the !! on a null result, yields an empty string, which
 * Meta then filters out.
 */
private fun niceDate(iso: String): String = try {
    outFmt.format(inFmt.parse(iso.take(10))!!)
} catch (_: Throwable) { "" }

@Composable
private fun FeaturedPost(p: Post, onOpen: (String) -> Unit) {
    // The same shape is used for clip and border, so the border follows the rounded corners the
    // content is clipped to.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .padding(horizontal = 18.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(CardFill)
            .border(1.dp, Line, shape)
            .clickable { onOpen(p.url) },
    ) {
        // Children draw in order: the CardHi placeholder fill, then the image, then a scrim that
        // darkens toward the bottom, then the tag. Later children draw on top, so the category tag
        // stays above the scrim.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(CardHi),
        ) {
            // With a blank image URL, no request is made and the CardHi placeholder fill shows
            // instead.
            if (p.image.isNotBlank()) {
                AsyncImage(model = p.image, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            }
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, BgDeep.copy(alpha = 0.75f)))
                )
            )
            if (p.category.isNotBlank()) {
                Box(Modifier.padding(12.dp).align(Alignment.TopStart)) { Tag(p.category) }
            }
        }
        Column(modifier = Modifier.padding(16.dp)) {
            Text(p.title, color = TextHi, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
            // The spacer sits inside the check, so a post with no summary leaves no empty gap
            // between the title and the meta line.
            if (p.summary.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(p.summary, color = TextMuted, fontSize = 13.sp, lineHeight = 19.sp,
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(10.dp))
            Meta(p)
        }
    }
}

@Composable
private fun PostRow(p: Post, onOpen: (String) -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // clickable comes after the outer padding and before the inner padding(10). The tap area
    // therefore covers the card and its inner padding, but not the 18/5 dp margin around it.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp, vertical = 5.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(CardFill)
            .border(1.dp, Line, shape)
            .clickable { onOpen(p.url) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail box is a fixed 78 dp square, so rows keep the same height whether or not
        // an image loads.
        Box(modifier = Modifier.size(78.dp).clip(RoundedCornerShape(12.dp)).background(CardHi)) {
            if (p.image.isNotBlank()) {
                AsyncImage(model = p.image, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // This passes the primary colour explicitly, while ShopCard calls Eyebrow with its
            // default colour.
            if (p.category.isNotBlank()) Eyebrow(p.category, MaterialTheme.colorScheme.primary)
            Text(p.title, color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Meta(p)
        }
    }
}

/**
 * Joins the formatted date and the reading time with " · ". The reading part always contains " min
 * read", so it never gets filtered out. An unparseable date gives "", which is dropped, leaving
 * for example "4 min read" alone. A read value of 0 still shows "0 min read".
 */
@Composable
private fun Meta(p: Post) {
    val d = niceDate(p.date)
    val bits = listOf(d, "${p.read} min read").filter { it.isNotBlank() }.joinToString(" · ")
    Text(bits, color = TextFaint, fontSize = 11.5.sp)
}

/**
 * Renders a small uppercase pill for overlays on images. The dark semi-opaque fill keeps the white
 * text readable over any picture.
 */
@Composable
private fun Tag(t: String) {
    Text(
        t.uppercase(),
        modifier = Modifier
            .clip(CircleShape)
            .background(BgDeep.copy(alpha = 0.7f))
            .border(1.dp, LineHi, CircleShape)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.8.sp,
    )
}

/**
 * A fixed 220 dp width keeps every card in the LazyRow the same size. The caller supplies onClick,
 * and the featured and regular cards both pass a lambda that opens the item's buy URL.
 */
@Composable
private fun ShopCard(item: ShopItem, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .width(220.dp)
            .clip(shape)
            .background(CardFill)
            .border(1.dp, Line, shape)
            .clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(118.dp).background(CardHi),
        ) {
            if (item.image.isNotBlank()) {
                AsyncImage(model = item.image, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            }
            // The badge Box has no align, so it sits at the Box's default top-start corner.
            if (item.badge.isNotBlank()) {
                Box(Modifier.padding(10.dp)) { Tag(item.badge) }
            }
        }
        Column(modifier = Modifier.padding(13.dp)) {
            if (item.kind.isNotBlank()) Eyebrow(item.kind)
            Text(item.title, color = TextHi, fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The fixed 34 dp height fits two lines at the 16 sp line height. The price row then
            // sits at the same height whether the tagline wraps to one line or two. Items with a
            // blank tagline skip this Text entirely.
            if (item.tagline.isNotBlank()) {
                Text(item.tagline, color = TextMuted, fontSize = 12.sp, lineHeight = 16.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.height(34.dp))
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // free takes precedence over price. It shows "Free" in green and also suppresses
                // the struck-through compare price below, even when compare is set.
                Text(if (item.free) "Free" else item.price,
                    color = if (item.free) ConnectedGreen else TextHi,
                    fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                if (item.compare.isNotBlank() && !item.free) {
                    Spacer(Modifier.width(6.dp))
                    Text(item.compare, color = TextFaint, fontSize = 12.sp,
                        style = LocalTextStyle.current.copy(textDecoration = TextDecoration.LineThrough))
                }
            }
        }
    }
}

@Composable
private fun NewsletterCard(ui: UiState, consent: String, onSubscribe: (String) -> Unit) {
    // The initial value prefers the account email, then ui.email, then an empty string.
    // rememberSaveable computes this only the first time and restores it after recreation, so
    // later changes to the account email do not replace what is in the field.
    var email by rememberSaveable { mutableStateOf(ui.account?.email ?: ui.email ?: "") }
    // This flag uses plain remember, so it returns to false if the composable is recreated.
    // Otherwise it is cleared only by the effect below. That effect reruns when newsletterMsg
    // changes to a different value and resets the flag only when that value is non-null.
    var sending by remember { mutableStateOf(false) }
    // Clear the sending state once a newsletter result message arrives.
    LaunchedEffect(ui.newsletterMsg) { if (ui.newsletterMsg != null) sending = false }
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(brandBlue.copy(alpha = 0.16f), brandViolet.copy(alpha = 0.14f))))
            .border(1.dp, brandViolet.copy(alpha = 0.35f), shape)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(brandGradient),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.MarkEmailRead, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Get new posts by email", color = TextHi, fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
                Text("Privacy tips, product news and new releases.", color = TextMuted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        // The form is replaced by the green message only when newsletterOk is true and a message
        // is present. In every other case the field and button stay visible.
        if (ui.newsletterOk && ui.newsletterMsg != null) {
            Text(ui.newsletterMsg, color = ConnectedGreen, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("you@example.com", color = TextFaint) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(13.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = BgDeep.copy(alpha = 0.5f),
                    unfocusedContainerColor = BgDeep.copy(alpha = 0.5f),
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = LineHi,
                ),
            )
            Spacer(Modifier.height(10.dp))
            // The only check before calling onSubscribe is that the text contains an '@', so "a@"
            // already enables the button. Tapping sets sending first, and the button shows loading
            // until a result message arrives.
            GradientButton(
                "Subscribe",
                { sending = true; onSubscribe(email) },
                modifier = Modifier.fillMaxWidth(),
                enabled = email.contains('@'),
                loading = sending,
            )
            // In this branch, any message is shown in the error colour, because the successful
            // case was already handled above.
            ui.newsletterMsg?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
        }
        Spacer(Modifier.height(8.dp))
        // A period is appended to the consent text from the feed. The line is shown under both the
        // form and the success message.
        Text("$consent.", color = TextFaint, fontSize = 11.sp)
    }
}
