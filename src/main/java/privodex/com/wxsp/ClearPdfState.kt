/*
 * Drops the shown bitmap and, only for PDF content, closes the open document.
 */
package privodex.com.wxsp

suspend fun MainActivity.clearPdfState() {
    currentBitmap = null
    if (contentType == "pdf") closePdf()
}
