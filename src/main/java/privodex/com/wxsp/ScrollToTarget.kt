/*
 * Suspending ScrollState extension that passes target to scrollTo unchanged.
 */
package privodex.com.wxsp

import androidx.compose.foundation.ScrollState

suspend fun ScrollState.scrollToTarget(target: Int) {
    scrollTo(target)
}
