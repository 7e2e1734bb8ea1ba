/*
 * Stores scrollState.maxValue into maxScroll, raised to at least 1, so a 0 becomes 1.
 */
package privodex.com.wxsp

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

suspend fun updateMaxScroll(scrollState: ScrollState, maxScroll: MutableState<Int>) {
    maxScroll.value = scrollState.maxValue.coerceAtLeast(1)
}
