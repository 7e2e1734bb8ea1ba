/*
 * Drops the shown bitmap and, only for PDF content, closes the open document.
 */
package privodex.com.wxsp

private suspend fun MainActivity.clearPdfState() {
    currentBitmap = null
    if (contentType == "pdf") closePdf()
}
