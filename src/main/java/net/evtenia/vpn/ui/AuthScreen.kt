/*
 * Composable sign-in screen that lays out a scrolling column of branding, a feature card and a
 * closing note, with a middle section chosen by two UiState flags. When waitingPortal is set, it
 * shows a loader, a message and a Cancel button wired to onCancel. Otherwise it shows two portal
 * buttons that both take the onPortal callback, and busy disables them. The screen keeps no state
 * of its own beyond the scroll position, so the caller drives every change through ui.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evtenia.vpn.UiState

/** Account sign-in — the same portal as the Alpha XP website and browser extension. */
@Composable
fun AuthScreen(ui: UiState, modifier: Modifier = Modifier, onPortal: (Boolean) -> Unit, onCancel: () -> Unit) {
    BrandBackground(brandBlue, modifier) {
        // Scroll comes before padding in the modifier chain, so the horizontal padding applies
        // inside the scrolled content. The stacked fixed-height spacers and text can exceed a
        // short screen, and scrolling keeps them reachable.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(56.dp))
            BrandMark(76.dp)
            Spacer(Modifier.height(22.dp))
            Text("Private, secure internet", color = MaterialTheme.colorScheme.onBackground,
                fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                "Sign in with your Alpha XP account — the same one you use on the website and the browser extension.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                textAlign = TextAlign.Center, lineHeight = 20.sp
            )
            Spacer(Modifier.height(26.dp))
            GlassCard(Modifier.fillMaxWidth(), radius = 16.dp) {
                PortalFeatures()
            }
            Spacer(Modifier.height(26.dp))
            // When waitingPortal is true, the two portal buttons are not composed at all, so busy
            // has no effect on this branch and Cancel is the only action offered.
            if (ui.waitingPortal) {
                GlassCard(Modifier.fillMaxWidth(), radius = 18.dp) {
                    Column(
                        Modifier.padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        BrandLoader(24.dp)
                        Spacer(Modifier.height(14.dp))
                        Text(
                            "Finish signing in in your browser, then return here.",
                            color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp,
                            textAlign = TextAlign.Center, lineHeight = 19.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // Cancel gets onCancel directly and no enabled flag, so it stays clickable
                        // whatever busy holds.
                        GradientButton("Cancel", onCancel, Modifier.fillMaxWidth())
                    }
                }
            } else {
                // Both enabled and loading come from busy. With busy true the button is disabled
                // and shows its loading state; with busy false it is active and plain.
                GradientButton(
                    "Sign in with Alpha XP", PortalSignInAction(onPortal), Modifier.fillMaxWidth(),
                    enabled = !ui.busy, loading = ui.busy
                )
                Spacer(Modifier.height(12.dp))
                // This button also takes onPortal, but through a different action builder. It is
                // disabled while busy, yet unlike the primary button it has no loading indicator.
                OutlinedButton(
                    onClick = PortalSignUpAction(onPortal), modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !ui.busy, shape = RoundedCornerShape(14.dp)
                ) { Text("Create an account") }
            }
            Spacer(Modifier.height(22.dp))
            Text(
                "Both open the Alpha XP sign-in portal in your browser. Your plan, devices and data allowance live on the account.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                textAlign = TextAlign.Center, lineHeight = 17.sp
            )
            // The trailing spacer leaves clearance below the last text when the column is scrolled
            // to its end.
            Spacer(Modifier.height(30.dp))
        }
    }
}
