/*
 * Opens a content Uri chosen by the user and decides by its MIME type whether to show it as an
 * image, PDF, video, HTML page or text. loadFileAsync first saves video progress and releases the
 * old player, then launches a coroutine on the main dispatcher. Blocking reads and decodes run on
 * Dispatchers.IO, and the shared view state is written back on the main thread.
 * readTextWithEncoding supplies the text branch by choosing a charset from a byte-order mark or
 * from whether UTF-8 decoding fails.
 */
package privodex.com.wxsp

import android.hardware.SensorEventListener
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.charset.Charset

class MainActivity : ComponentActivity(), SensorEventListener {
    /**
     * Released and set to null at the start of every load, so a player from the previous file
     * never carries over to the next one.
     */
    private var videoPlayer: MediaPlayer? = null
    /**
     * Checked right after decodePdf returns; a count of zero sends the PDF to the error state
     * instead of page rendering.
     */
    private var pdfPageCount = 0
    /**
     * Assigned only after a branch finishes without throwing, so a failed load leaves it pointing
     * at the previously opened file.
     */
    private var currentUri: Uri? = null
    /**
     * Dispatchers.Main means the state assignments after each withContext block run on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private fun loadFileAsync(uri: Uri) {
        isLoading = true
        errorMessage = null

        // 退出视频前保存进度
        if (contentType == "video") {
            videoPlayer?.let { 
                currentVideoUri?.let { uri -> saveVideoPosition(uri, it.currentPosition) }
            }
        }
        // stop and release can throw depending on the player's state; such failures are ignored so
        // the reference is still cleared.
        try {
            videoPlayer?.stop()
            videoPlayer?.release()
        } catch (_: Exception) {}
        videoPlayer = null
        isVideoPlaying = false
        videoPosition = 0
        videoDuration = 0

        scope.launch {
            try {
                withContext(Dispatchers.IO) { prepareFile() }

                // A null type becomes an empty string, which matches no branch and falls through
                // to the image attempt in else.
                val mime = contentResolver.getType(uri) ?: ""
                when {
                    mime.startsWith("image/") -> {
                        val bitmap = withContext(Dispatchers.IO) { decodeBitmap(uri) }
                        if (bitmap != null) {
                            contentType = "image"
                            currentBitmap = bitmap.asImageBitmap()
                            currentVideoUri = null
                            currentText = null
                            currentHtmlUri = null
                            scale = 1f; offsetX = 0f; offsetY = 0f
                        } else {
                            contentType = "none"; errorMessage = "无法打开此文件"
                        }
                    }
                    mime == "application/pdf" -> {
                        contentType = "pdf"
                        currentBitmap = null
                        currentVideoUri = null
                        currentText = null
                        currentHtmlUri = null
                        withContext(Dispatchers.IO) { decodePdf(uri) }
                        if (pdfPageCount > 0) {
                            pdfCurrentPage = 0
                            pdfCurrentBitmap = null
                            scale = 1f; offsetX = 0f; offsetY = 0f
                            // The page index and cached page bitmap are reset before rendering, so
                            // a new PDF always starts at page 0.
                            renderPdfPageAsync(0)
                        } else {
                            contentType = "none"; errorMessage = "无法打开此文件"
                        }
                    }
                    mime.startsWith("video/") -> {
                        contentType = "video"; currentVideoUri = uri; currentBitmap = null; currentText = null; currentHtmlUri = null
                        scale = 1f
                    }
                    // Must stay ahead of the generic text/ branch, or text/html would be shown as
                    // plain text.
                    mime == "text/html" || mime == "application/xhtml+xml" -> {
                        contentType = "html"; currentHtmlUri = uri; currentBitmap = null; currentVideoUri = null; currentText = null
                        scale = 1f
                    }
                    mime.startsWith("text/") -> {
                        val text = withContext(Dispatchers.IO) { readTextWithEncoding(uri) }
                        contentType = "text"
                        currentText = text
                        currentBitmap = null
                        currentVideoUri = null
                        currentHtmlUri = null
                        // Unlike the other types, text restores a zoom and scroll position saved
                        // per Uri instead of resetting them.
                        scale = getTextScale(uri)
                        textScroll = getTextPosition(uri).toFloat()
                    }
                    else -> {
                        val bitmap = withContext(Dispatchers.IO) { decodeBitmap(uri) }
                        if (bitmap != null) {
                            contentType = "image"
                            currentBitmap = bitmap.asImageBitmap()
                            currentVideoUri = null
                            currentText = null
                            currentHtmlUri = null
                            scale = 1f; offsetX = 0f; offsetY = 0f
                        } else {
                            contentType = "none"; errorMessage = "无法打开此文件"
                        }
                    }
                }
                currentUri = uri
            } catch (e: Exception) {
                e.printStackTrace()
                contentType = "none"; errorMessage = "无法打开此文件"
            } finally {
                // Runs on success and failure alike, so the loading flag is always cleared.
                isLoading = false
            }
        }
    }
    
    // 读取文本文件，自动检测编码
    fun readTextWithEncoding(uri: Uri): String {
        // A null stream yields an empty string rather than an error.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return ""

        // 检测BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // A UTF-8 byte-order mark is skipped so it does not appear as a leading character.
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        if (bytes.size >= 2) {
            if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
                return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            }
            if (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
                return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
            }
        }

        // 尝试 UTF-8，如果检测到乱码则尝试 GB18030（兼容 GBK/GB2312）
        val utf8 = String(bytes, Charsets.UTF_8)
        // A replacement character means some bytes were not valid UTF-8, which happens with
        // GBK-encoded files; a file that really contains U+FFFD is also re-read as GB18030.
        if (utf8.contains('\uFFFD')) {
            try {
                val charset = Charset.forName("GB18030")
                return String(bytes, charset)
            } catch (_: Exception) {}
        }

        // Also reached when GB18030 is unavailable, so the UTF-8 result is returned with its
        // replacement characters.
        return utf8
    }
}
