/*
 * Draws a white outlined shield with a check mark inside, scaled from the canvas width alone.
 */
package net.evtenia.vpn.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object BrandMarkDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Vertical coordinates also scale by width, so the mark stays square and top-anchored even
        // on a non-square canvas.
        val w = drawScope.size.width
        val shield = Path().apply {
            moveTo(w * 0.50f, w * 0.20f)
            lineTo(w * 0.73f, w * 0.30f)
            lineTo(w * 0.73f, w * 0.47f)
            // The right edge curves down to the bottom point at half width; the next curve mirrors
            // it back up the left.
            cubicTo(w * 0.73f, w * 0.62f, w * 0.63f, w * 0.74f, w * 0.50f, w * 0.78f)
            cubicTo(w * 0.37f, w * 0.74f, w * 0.27f, w * 0.62f, w * 0.27f, w * 0.47f)
            lineTo(w * 0.27f, w * 0.30f)
            close()
        }
        drawScope.drawPath(shield, Color.White, style = Stroke(width = w * 0.065f, join = StrokeJoin.Round))
        val check = Path().apply {
            // Left as an open path with no close() call, so round caps finish both ends of the
            // check.
            moveTo(w * 0.40f, w * 0.50f)
            lineTo(w * 0.47f, w * 0.57f)
            lineTo(w * 0.61f, w * 0.43f)
        }
        drawScope.drawPath(check, Color.White, style = Stroke(width = w * 0.065f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
