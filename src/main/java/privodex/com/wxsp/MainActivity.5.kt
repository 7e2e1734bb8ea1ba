/*
 * Shows one item at a time (image, PDF page, video or text) and moves the view with motion
 * sensors. PDF pages are rendered to bitmaps on the IO dispatcher, capped at 1536 px on their
 * longer side, kept in an LRU cache keyed by page index, and their neighbours are prefetched.
 * Large images are decoded at a power-of-two subsample. The gyroscope pans images and PDFs, the
 * accelerometer scrolls text, and both paths feed their readings through exponential smoothing
 * held in smoothDx and smoothDy. The sensors are registered in onResume and dropped in onPause,
 * where a video's position is also saved.
 */
package privodex.com.wxsp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.LruCache
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity(), SensorEventListener {
    /**
     * Rendered PDF pages keyed by zero-based page index. Both the visible page and prefetched
     * neighbours land here.
     */
    internal lateinit var pdfCache: LruCache<Int, Bitmap>
    private lateinit var imageList: List<Uri>    // 媒体文件列表
    private var currentUri: Uri? = null

    internal var pdfRenderer: PdfRenderer? = null
    internal var pdfPfd: ParcelFileDescriptor? = null
    internal var pdfPageCount = 0  // 总页数
    private var videoPlayer: MediaPlayer? = null
    private lateinit var videoHandler: android.os.Handler
    private lateinit var videoRunnable: Runnable
    private var gyro: Sensor? = null
    private var accel: Sensor? = null
    private val sensitivity = 0.6f
    /**
     * Smoothed per-event deltas carried between sensor events. smoothDy is shared by the gyroscope
     * pan and the accelerometer text scroll.
     */
    private var smoothDx = 0f
    private var smoothDy = 0f
    private lateinit var scope: kotlinx.coroutines.CoroutineScope

    private lateinit var sensorManager: SensorManager

    // ========== PDF 渲染 ==========
    private fun renderPdfPageAsync(pageIndex: Int) {
        // 先检查缓存
        pdfCache.get(pageIndex)?.let { cached ->
            setPdfCurrentBitmap(cached.asImageBitmap())
            // 预取相邻页
            prefetchPdfPage(pageIndex - 1)
            prefetchPdfPage(pageIndex + 1)
            return
        }

        // 缓存未命中，异步渲染
        setLoading(true)
        // On a cache miss the page is rendered on the IO dispatcher, then cached and shown.
        // Loading is cleared even when rendering returns null.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                renderPdfPageSync(pageIndex)
            }
            if (bitmap != null) {
                pdfCache.put(pageIndex, bitmap)
                setPdfCurrentBitmap(bitmap.asImageBitmap())
                // 预取相邻页
                prefetchPdfPage(pageIndex - 1)
                prefetchPdfPage(pageIndex + 1)
            }
            setLoading(false)
        }
    }

    private fun prefetchPdfPage(pageIndex: Int) {
        // Out-of-range indices are ignored, so prefetching before the first page or past the last
        // page does nothing.
        if (pageIndex < 0 || pageIndex >= pdfPageCount) return
        // A page already in the cache is not rendered again.
        if (pdfCache.get(pageIndex) != null) return
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                renderPdfPageSync(pageIndex)
            }
            if (bmp != null) pdfCache.put(pageIndex, bmp)
        }
    }

    private fun renderPdfPageSync(pageIndex: Int): Bitmap? {
        val renderer = pdfRenderer ?: return null
        return try {
            val page = renderer.openPage(pageIndex)
            val maxDim = 1536
            // Only pages larger than maxDim are scaled down, keeping the aspect ratio. For
            // example, 3072x2048 gives scale 0.5 and renders at 1536x1024.
            val scale = if (page.width > maxDim || page.height > maxDim) {
                maxDim.toFloat() / maxOf(page.width, page.height)
            } else {
                1f
            }
            val renderW = (page.width * scale).toInt()
            val renderH = (page.height * scale).toInt()
            val bitmap = Bitmap.createBitmap(renderW, renderH, Bitmap.Config.ARGB_8888)
            // Fills the bitmap with white first, so parts of the page left transparent show as
            // white paper.
            bitmap.eraseColor(android.graphics.Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next one can be opened.
            page.close()
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun closePdf() {
        // Closes the renderer before the descriptor it reads from. Failures are swallowed so the
        // state below is always reset.
        try { pdfRenderer?.close() } catch (_: Exception) {}
        try { pdfPfd?.close() } catch (_: Exception) {}
        pdfRenderer = null
        pdfPfd = null
        pdfPageCount = 0
        setPdfCurrentBitmap(null)
        // Clears cached bitmaps so a later document cannot show pages from this one under the same
        // indices.
        pdfCache.evictAll()
    }

    // ========== 采样解码大图 ==========
    private fun decodeSampledBitmap(uri: Uri, maxSize: Int): Bitmap? {
        return try {
            // The first pass reads only the dimensions. The stream is then reopened for the real
            // decode.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            // A failed bounds decode leaves the dimensions non-positive, which yields null.
            if (originalWidth <= 0 || originalHeight <= 0) return null

            var sampleSize = 1
            // Doubles the sample size until both sides fit. For example, 4000x3000 with maxSize
            // 1024 needs 2 and then 4, giving 1000x750.
            while (originalWidth / sampleSize > maxSize || originalHeight / sampleSize > maxSize) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                // RGB_565 uses two bytes per pixel instead of four and drops alpha.
                inPreferredConfig = Bitmap.Config.RGB_565
            }

            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ========== 生命周期 ==========
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // With no items, it saves index -1 and an empty list, and no URI.
        if (imageList.isEmpty()) {
            outState.putInt("currentIndex", -1)
            outState.putStringArrayList("imageList", ArrayList())
            return
        }
        outState.putString("currentUri", currentUri?.toString())
        outState.putInt("currentIndex", getCurrentIndex())
        val uriStrings = ArrayList(imageList.map { it.toString() })
        outState.putStringArrayList("imageList", uriStrings)
    }

    override fun onResume() {
        super.onResume()
        gyro?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        accel?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    override fun onPause() {
        super.onPause()
        // Removes this listener from both the gyroscope and the accelerometer.
        sensorManager.unregisterListener(this)
        if (getContentType() == "video") {
            videoPlayer?.let { player ->
                getCurrentVideoUri()?.let { uri ->
                    saveVideoPosition(uri, player.currentPosition)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the posted runnable before the player is released.
        videoHandler.removeCallbacks(videoRunnable)
        try {
            videoPlayer?.stop()
            videoPlayer?.release()
        } catch (_: Exception) {}
    }

    // ========== 传感器 ==========
    override fun onSensorChanged(event: SensorEvent?) {
        val e = event ?: return
        // Sensor input is ignored while sensing is off or while the user drags the scroll bar or
        // touches the text.
        if (!getSensorEnabled() || getScrollBarDragging() || getTextTouching()) return

        if (e.sensor.type == Sensor.TYPE_GYROSCOPE) {
            if (getContentType() == "image" || getContentType() == "pdf") {
                var dx = e.values[0]
                var dy = e.values[1]
                // Remaps gyroscope axes to screen directions. In the default rotation, x and y are
                // swapped.
                when (windowManager.defaultDisplay.rotation) {
                    android.view.Surface.ROTATION_90 -> { dy = -dy }
                    android.view.Surface.ROTATION_180 -> { val t = dx; dx = -dy; dy = -t }
                    android.view.Surface.ROTATION_270 -> { dx = -dx }
                    else -> { val t = dx; dx = dy; dy = t }
                }
                val mag = sqrt(getScale())
                // Each new reading gets weight 0.3, with gain growing as the square root of the
                // zoom. For example, at scale 4 (mag 2) and dx 1 from rest, smoothDx becomes 0.36.
                smoothDx = smoothDx * 0.7f + dx * sensitivity * mag * 0.3f
                smoothDy = smoothDy * 0.7f + dy * sensitivity * mag * 0.3f
                setOffsetX(getOffsetX() + smoothDx)
                setOffsetY(getOffsetY() + smoothDy)
            }
        } else if (e.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            if (getContentType() == "text") {
                var ay = e.values[1]
                when (windowManager.defaultDisplay.rotation) {
                    android.view.Surface.ROTATION_90 -> ay = e.values[0]
                    android.view.Surface.ROTATION_180 -> ay = -ay
                    android.view.Surface.ROTATION_270 -> ay = -e.values[0]
                }
                // Converts tilt to a fraction of g. Below 0.1 g the speed is zero, a dead zone.
                // For example, ay 4.905 gives 0.5, times 15 is 7.5, and smoothDy rises from 0 to
                // 2.25.
                var speed = ay / 9.81f
                if (abs(speed) > 0.1f) { speed *= 15f }
                else { speed = 0f }
                smoothDy = smoothDy * 0.7f + speed * 0.3f
                // Snaps small residual motion to zero so scrolling stops.
                if (abs(smoothDy) < 0.05f) smoothDy = 0f
                // The text scroll never goes below 0.
                setTextScroll(kotlin.math.max(getTextScroll() + smoothDy, 0f))
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
