/*
 * Delegates page rendering to renderPdfPageSync, so a null result comes straight back.
 */
package privodex.com.wxsp

import android.graphics.Bitmap

private suspend fun MainActivity.renderPdfPageBitmap(pageIndex: Int): Bitmap? {
    return renderPdfPageSync(pageIndex)
}
