/*
 * Renders one onboarding pager page from a slide list and the current UI state. The page index
 * picks both the slide's text and, by fixed position, the illustration, so the order of slides
 * must match the art cases. The server lists in the state feed the globe and free-server art.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evtenia.vpn.UiState

/** The body of one onboarding slide: art + eyebrow + title + body. */
internal class OnboardingPageContent(
    private val slides: List<Slide>,
    private val ui: UiState,
) {
    @Composable
    fun PagerScope.Page(i: Int) {
        // Indexing throws if the pager shows more pages than there are slides.
        val s = slides[i]
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.height(270.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when (i) {
                    0 -> ShieldArt()
                    // Up servers come first, then free ones; distinctBy keeps the first entry for
                    // each country code, ignoring case, so at most four different countries are
                    // shown.
                    1 -> GlobeArt((ui.servers.filter { it.up } + ui.freeServers).distinctBy { it.cc.uppercase() }.take(4))
                    // Free servers only, with up to three distinct countries, or fewer if the list
                    // is short or empty.
                    2 -> FreeArt(ui.freeServers.distinctBy { it.cc.uppercase() }.take(3))
                    else -> PlansArt()
                }
            }
            Spacer(Modifier.height(26.dp))
            Eyebrow(s.eyebrow, s.glow)
            Spacer(Modifier.height(10.dp))
            Text(s.title, color = TextHi, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, lineHeight = 33.sp)
            Spacer(Modifier.height(12.dp))
            Text(s.body, color = TextMuted, fontSize = 14.5.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        }
    }
}
