/*
 * Loops over pointer events and applies the first pointer's press state on every event: pressed
 * sets text touching true and the sensor false, and release does the reverse.
 */
package privodex.com.wxsp

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.trackTextTouch(activity: MainActivity) {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.firstOrNull()?.pressed ?: continue
        if (pressed) {
            activity.textTouching = true
            activity.sensorEnabled = false
        } else {
            activity.textTouching = false
            activity.sensorEnabled = true
        }
    }
}
