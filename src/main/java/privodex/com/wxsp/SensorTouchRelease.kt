/*
 * Loops over pointer events, enabling the sensor on every event exactly when the first pointer is
 * not pressed.
 */
package privodex.com.wxsp

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.releaseSensorOnTouch(activity: MainActivity) {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.firstOrNull()?.pressed ?: continue
        activity.sensorEnabled = !pressed
    }
}
