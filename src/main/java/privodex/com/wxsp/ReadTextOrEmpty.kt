/*
 * Reads the URI's text through readTextWithEncoding, returning an empty string on any exception.
 */
package privodex.com.wxsp

import android.net.Uri

private suspend fun MainActivity.readTextOrEmpty(uri: Uri): String {
    return try {
        readTextWithEncoding(uri)
    } catch (_: Exception) {
        ""
    }
}
