/*
 * Stand-in for a phone's documents provider: content://stubs.files/<path> serves the file at that
 * path on this machine, with its MIME type by extension, as a picker or file manager hands it on.
 */
package privodex.com.wxsp.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection

class FolderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "stubs.files"
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String {
        val name = uri.lastPathSegment.orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase())
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
