/*
 * Maps drag gestures on a thumbnail onto the activity's pan offsets by scaling each drag from
 * thumbnail size up to display pixels and subtracting it.
 */
package privodex.com.wxsp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

private suspend fun dragThumb(scope: PointerInputScope,activity: MainActivity, displayWdp: Float, density: Density, displayHdp: Float, thumbW: Float, thumbH: Float) {
    // Example: thumbW 100 and displayWdp 400 at density 2 give maxX 800, so a 10 px drag lowers
    // offsetX by 80.
    scope.detectDragGestures(onDrag = { change, drag ->
        change.consume()
        val maxX = displayWdp * density.density
        val maxY = displayHdp * density.density
        // Scale the drag on the thumbnail to the full display size
        val deltaX = drag.x / thumbW * maxX
        val deltaY = drag.y / thumbH * maxY
        activity.offsetX -= deltaX
        activity.offsetY -= deltaY
    })
}
