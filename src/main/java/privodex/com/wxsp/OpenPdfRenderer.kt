/*
 * Opens a URI read-only as a PdfRenderer, storing its descriptor, renderer and page count on the
 * activity.
 */
package privodex.com.wxsp

import android.graphics.pdf.PdfRenderer
import android.net.Uri

suspend fun MainActivity.openPdfRenderer(uri: Uri) {
    // Closing and evicting first keeps earlier pages out of the new document's cache.
    closePdf()
    pdfCache.evictAll()
    try {
        val descriptor = contentResolver.openFileDescriptor(uri, "r")!!
        pdfPfd = descriptor
        val renderer = PdfRenderer(descriptor)
        pdfRenderer = renderer
        pdfPageCount = renderer.pageCount
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure, including a null descriptor from the !!, leaves zero pages.
        pdfPageCount = 0
    }
}
