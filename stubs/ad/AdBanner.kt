/*
 * Stand-in for the ad banner that MainContent shows at the top: the real one is an ad service's
 * view, which is not rebuilt here. It takes the caller's modifier and shows nothing.
 */
package privodex.com.wxsp

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    Box(modifier)
}
