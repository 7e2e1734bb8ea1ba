/*
 * Loops over pointer events for the first pointer, turning a press-and-drag into offsetX/offsetY
 * changes on the activity, with setSensorEnabled(false) during the drag and true after release.
 */
package privodex.com.wxsp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.trackPointerDrag(activity: MainActivity) {
    var lastDragPos: Offset = Offset.Zero
    var isDragging = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        if (change.pressed) {
            // The first pressed event only records the start position, so the offsets do not move
            // yet.
            if (!isDragging) {
                lastDragPos = change.position
                activity.sensorEnabled = false
                isDragging = true
            } else {
                val delta = change.position - lastDragPos
                // Steps longer than 10 px are scaled by 1.5, e.g. a (12, 0) step adds 18 to
                // offsetX.
                val speed = if (delta.getDistance() > 10) 1.5f else 1.0f
                activity.offsetX += delta.x * speed
                activity.offsetY += delta.y * speed
                lastDragPos = change.position
                change.consume()
            }
        } else if (isDragging) {
            activity.sensorEnabled = true
            isDragging = false
        }
    }
}
