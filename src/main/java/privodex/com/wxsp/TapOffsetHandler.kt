/*
 * On each tap, sets the activity's offsets from where the tap falls relative to the node's centre,
 * scaled from node size to display pixels.
 */
package privodex.com.wxsp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

class TapOffsetHandler(
    private val displayWdp: Float,
    private val density: Density,
    private val displayHdp: Float,
    private val activity: MainActivity
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Ratios are clamped to 0..1, so a left-edge tap with displayWdp 400 and density 2 gives
        // offsetX = 0.5 * 800 = 400.
        detectTapGestures(onTap = { offset ->
            val xRatio = (offset.x / size.width).coerceIn(0f, 1f)
            val yRatio = (offset.y / size.height).coerceIn(0f, 1f)
            val screenWPx = displayWdp * this@TapOffsetHandler.density.density
            val screenHPx = displayHdp * this@TapOffsetHandler.density.density
            activity.offsetX = (0.5f - xRatio) * screenWPx
            activity.offsetY = (0.5f - yRatio) * screenHPx
        })
    }
}
