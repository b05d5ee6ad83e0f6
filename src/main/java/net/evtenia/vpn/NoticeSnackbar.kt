/*
 * Supplies one reusable composable that draws a snackbar with 14 dp rounded corners, CardHi
 * background, TextHi text and the theme's primary color for its action.
 */
package net.evtenia.vpn

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import net.evtenia.vpn.ui.CardHi
import net.evtenia.vpn.ui.TextHi

internal object NoticeSnackbar {
  @JvmField
  val content: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        snackbarData = data,
        shape = RoundedCornerShape(14.dp),
        containerColor = CardHi,
        contentColor = TextHi,
        actionColor = MaterialTheme.colorScheme.primary
    )
  }
}
