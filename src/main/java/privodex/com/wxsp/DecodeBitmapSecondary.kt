/*
 * Delegates to decodeSampledBitmap with 2048, returning its nullable bitmap unchanged.
 */
package privodex.com.wxsp

import android.graphics.Bitmap
import android.net.Uri

private suspend fun MainActivity.decodeBitmapSecondary(uri: Uri): Bitmap? {
    return decodeSampledBitmap(uri, 2048)
}
