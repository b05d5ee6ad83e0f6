/*
 * Draws the globe illustration into whatever DrawScope invokes it, sizing every shape from the
 * radius r so the art scales with the canvas and stays centred.
 */
package net.evtenia.vpn.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/** A stylised globe: soft glow, outer ring, meridian ellipses and latitude lines. */
object GlobeArtDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val r = size.minDimension / 2f
            // soft glow
            drawCircle(brush = Brush.radialGradient(listOf(ConnectedGreen.copy(alpha = 0.16f), Color.Transparent)), radius = r)
            // outer ring
            drawCircle(LineHi, r * 0.98f, style = Stroke(width = 1.5.dp.toPx()))
            // longitude lines (ellipses)
            for (k in 1..3) {
                // Each ellipse spans the full height and is centred horizontally, since its left
                // edge sits half its width (k*r/3.6) left of centre; k = 3 gives width 1.67r,
                // which stays inside the ring.
                drawOval(
                    LineHi.copy(0.7f),
                    topLeft = Offset(center.x - r * k / 3.6f, center.y - r),
                    size = Size(k * r / 1.8f, 2 * r),
                    style = Stroke(1.dp.toPx())
                )
            }
            // latitude lines
            for (k in -2..2) {
                val y = center.y + r * k / 3f
                // Half-chord of the circle at that height, so each line ends on the circle; for
                // example, k = ±2 gives sqrt(r² − 4r²/9) ≈ 0.745r.
                val hw = sqrt(r * r - (y - center.y) * (y - center.y))
                drawLine(LineHi.copy(0.7f), Offset(center.x - hw, y), Offset(center.x + hw, y), 1.dp.toPx())
            }
        }
    }
}
