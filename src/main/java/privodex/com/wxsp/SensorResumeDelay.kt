/*
 * Suspends 100 ms, then calls setSensorEnabled(true) on the activity.
 */
package privodex.com.wxsp

import kotlinx.coroutines.delay

suspend fun MainActivity.resumeSensorAfterDelay() {
    delay(100)
    sensorEnabled = true
}
