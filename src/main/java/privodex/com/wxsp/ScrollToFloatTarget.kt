/*
 * Scrolls to a Float target truncated toward zero, e.g. 12.9 becomes 12.
 */
package privodex.com.wxsp

import androidx.compose.foundation.ScrollState

suspend fun ScrollState.scrollToFloatTarget(target: Float) {
    scrollTo(target.toInt())
}
