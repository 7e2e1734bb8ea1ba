/*
 * Decodes the URI into a bitmap by calling decodeSampledBitmap with 2048.
 */
package privodex.com.wxsp

import android.graphics.Bitmap
import android.net.Uri

suspend fun MainActivity.decodeBitmap(uri: Uri): Bitmap? {
    return decodeSampledBitmap(uri, 2048)
}
