/*
 * Renders the PDF page at pageIndex through renderPdfPageSync, passing its nullable result on.
 */
package privodex.com.wxsp

import android.graphics.Bitmap

private suspend fun MainActivity.prefetchPdfPageBitmap(pageIndex: Int): Bitmap? {
    return renderPdfPageSync(pageIndex)
}
