/*
 * Implements a viewer activity that keeps a navigation list of picked or shared URIs and steps
 * through it, or through PDF pages, with previous and next. Files join the list from the
 * multi-content picker or from ACTION_VIEW intents, and every selection goes through
 * loadFileAsync. When a video is prepared, its MediaPlayer feeds a main-looper polling loop that
 * mirrors the playback position every 250 ms. Positions are stored per URI in the video_state
 * preferences before leaving a video. The zoom and pan values are shared by the layer transform,
 * the WebView text zoom and the pan handler, and PDF page turns reset them.
 */
package privodex.com.wxsp

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.SensorEventListener
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.WebView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class MainActivity : ComponentActivity(), SensorEventListener {
    // 图像导航列表
    private val imageList = mutableListOf<Uri>()
    private var currentUri: Uri? = null
    /**
     * Bounds showNext, where the last valid page index is pdfPageCount - 1.
     */
    private var pdfPageCount = 0

    // 后台异步加载启动器

    private val scope = CoroutineScope(Dispatchers.Main)

    // 视频播放器及进度管理
    private var videoPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread together with the
     * player callbacks.
     */
    private val videoHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Re-posts itself every 250 ms only while a player exists and videoPlaying is true; once
     * either fails, the loop stops and must be posted again, as onVideoPrepared does.
     */
    private val videoRunnable = object : Runnable {
        override fun run() {
            val vp = videoPlayer
            if (vp != null && videoPlaying) {
                videoPosition = vp.currentPosition
                videoHandler.postDelayed(this, 250)
            }
        }
    }

    /**
     * A cancelled picker gives an empty list, which changes nothing; an already listed URI keeps
     * its old slot, so indexOf finds its existing position.
     */
    private val pickImages: ActivityResultLauncher<String> = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        uris.forEach {
            if (!imageList.contains(it)) {
                imageList.add(it)
            }
        }
        uris.firstOrNull()?.let {
            currentIndex = imageList.indexOf(it)
            loadFileAsync(it)
        }
    }

    // 缩放与平移应用到显示内容
    private fun applyTransform(layer: GraphicsLayerScope) {
        // The same factor on both axes keeps the aspect ratio.
        layer.scaleX = scale
        layer.scaleY = scale
        layer.translationX = offsetX
        layer.translationY = offsetY
    }

    private fun createVideoView(ctx: Context, uri: Uri): VideoView {
        val view = VideoView(ctx)
        view.setVideoURI(uri)
        // The position is restored here because seeking and duration only work once the player is
        // prepared.
        view.setOnPreparedListener { player -> onVideoPrepared(uri, view, player) }
        return view
    }

    // 视频准备完成后恢复上次进度并开始循环播放
    private fun onVideoPrepared(uri: Uri, view: VideoView, player: MediaPlayer) {
        videoPlayer = player
        player.isLooping = true
        videoDuration = player.duration
        val savedPosition = getVideoPosition(uri)
        // With duration 60000 and saved 59500, 59500 is not below 59000, so playback starts from
        // zero; a stored 0 (also the default) never seeks.
        if (savedPosition > 0 && savedPosition < player.duration - 1000) {
            player.seekTo(savedPosition)
            videoPosition = savedPosition
        }
        view.start()
        videoPlaying = true
        // Restarts the polling loop that videoRunnable stops on pause.
        videoHandler.post(videoRunnable)
    }

    // 滚动位置指示条，fraction 为 0..1 的进度
    @Composable
    private fun BoxWithConstraintsScope.ScrollThumb(fraction: Float, color: Color) {
        // The thumb is 15% of the track and moves over the other 85%: with maxHeight 400.dp it is
        // 60.dp, and at fraction 0.5 its offset is 170.dp.
        val thumbHeight = maxHeight * 0.15f
        val thumbOffset = (maxHeight - thumbHeight) * fraction
        Box(
            Modifier
                .offset(y = thumbOffset)
                .width(8.dp)
                .height(thumbHeight)
                .align(Alignment.TopCenter)
                .background(color, RoundedCornerShape(4.dp))
        )
    }

    private fun createWebView(ctx: Context, uri: Uri): WebView {
        val view = WebView(ctx)
        view.settings.javaScriptEnabled = true
        // Wide viewport plus overview mode lays the page out at its own width and zooms out to fit
        // the screen.
        view.settings.useWideViewPort = true
        view.settings.loadWithOverviewMode = true
        view.loadUrl(uri.toString())
        return view
    }

    private fun updateWebViewZoom(webView: WebView) {
        // Scale 1.2 gives 120; scale 0.3 gives 30, clamped to 50; scale 4 gives 400, clamped to
        // 300.
        webView.settings.textZoom = (scale * 100f).toInt().coerceIn(50, 300)
    }

    // 播放/暂停切换，暂停时记录进度
    private fun toggleVideoPlayback() {
        // Does nothing until a video has been prepared.
        val vp = videoPlayer ?: return
        if (vp.isPlaying) {
            vp.pause()
            videoPlaying = false
            val uri = currentVideoUri
            if (uri != null) {
                // The position is saved only on pause, not on resume.
                saveVideoPosition(uri, vp.currentPosition)
            }
        } else {
            vp.start()
            videoPlaying = true
        }
    }

    private fun seekVideo(fraction: Float) {
        // Uses videoDuration from onVideoPrepared; fraction 0.25 of 80000 ms seeks to 20000.
        val position = (fraction * videoDuration).toInt()
        videoPlayer?.seekTo(position)
        videoPosition = position
    }

    private fun resetZoom() {
        scale = 1f
        offsetX = 0f
        offsetY = 0f
    }

    private fun openFilePicker() {
        pickImages.launch("*/*")
    }

    // 关闭当前内容并清空导航列表
    private fun clearContent() {
        // The position must be saved before currentVideoUri is cleared below, or the URI key would
        // be gone.
        if (contentType == "video") {
            val vp = videoPlayer
            if (vp != null) {
                val uri = currentVideoUri
                if (uri != null) {
                    saveVideoPosition(uri, vp.currentPosition)
                }
            }
        }
        currentBitmap = null
        imageList.clear()
        currentIndex = -1
        contentType = "none"
        currentText = null
        currentHtmlUri = null
        currentVideoUri = null
        currentUri = null
        errorMessage = null
        textScroll = 0f
        scale = 1f
        closePdf()
    }

    // 上一页（PDF）或上一个文件
    private fun showPrevious() {
        // The position is saved even when no move follows.
        if (contentType == "video") {
            val vp = videoPlayer
            if (vp != null) {
                val uri = currentVideoUri
                if (uri != null) {
                    saveVideoPosition(uri, vp.currentPosition)
                }
            }
        }
        if (contentType == "pdf") {
            // In PDF mode previous turns pages only; the file list is used for every other content
            // type.
            if (pdfCurrentPage > 0) {
                pdfCurrentPage -= 1
                renderPdfPageAsync(pdfCurrentPage)
                scale = 1f
                offsetX = 0f
                offsetY = 0f
            }
        } else if (currentIndex > 0) {
            currentIndex -= 1
            loadFileAsync(imageList[currentIndex])
        }
    }

    // 下一页（PDF）或下一个文件
    private fun showNext() {
        if (contentType == "video") {
            val vp = videoPlayer
            if (vp != null) {
                val uri = currentVideoUri
                if (uri != null) {
                    saveVideoPosition(uri, vp.currentPosition)
                }
            }
        }
        if (contentType == "pdf") {
            // With a page count of 0 or 1 the condition fails and nothing moves.
            if (pdfCurrentPage < pdfPageCount - 1) {
                pdfCurrentPage += 1
                renderPdfPageAsync(pdfCurrentPage)
                scale = 1f
                offsetX = 0f
                offsetY = 0f
            }
        } else if (currentIndex < imageList.size - 1) {
            currentIndex += 1
            loadFileAsync(imageList[currentIndex])
        }
    }

    private fun disableSensor() {
        sensorEnabled = false
    }

    // 拖动：文本模式滚动，其他模式按缩放比例平移
    private fun onPan(dx: Float, dy: Float) {
        if (contentType == "text") {
            // Dragging up (negative dy) scrolls further; the scroll is floored at 0 and has no
            // upper bound here.
            textScroll = (textScroll - dy).coerceAtLeast(0f)
        } else {
            // The square root damps panning at high zoom: at scale 4 the factor is 2, so a 10 px
            // drag moves 20 px.
            val factor = sqrt(scale)
            offsetX += dx * factor
            offsetY += dy * factor
        }
    }

    /**
     * Blocking network call; any failure, including a main-thread network error or a timeout, is
     * caught and returns null.
     */
    private fun fetchServerTime(): Long? {
        return try {

            val url = URL("http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")

            val responseText = conn.inputStream.bufferedReader().readText()
            conn.disconnect()


            // Expects a JSON object whose "data" object holds a numeric string "t"; a missing key
            // or non-numeric text throws and yields null.
            val json = org.json.JSONObject(responseText)
            val data = json.getJSONObject("data")
            val timeStr = data.getString("t")
            timeStr.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // 文本阅读状态记忆 (SharedPreferences)
    private fun saveTextState(uri: Uri, pos: Int, scale: Float) {
        // Keys are the URI string plus "_pos" or "_scale"; apply writes asynchronously.
        getSharedPreferences("text_state", MODE_PRIVATE).edit()
            .putInt("${uri}_pos", pos)
            .putFloat("${uri}_scale", scale)
            .apply()
    }

    private fun getTextPosition(uri: Uri): Int {
        // Unknown URIs read as position 0 and scale 1f.
        return getSharedPreferences("text_state", MODE_PRIVATE)
            .getInt("${uri}_pos", 0)
    }

    private fun getTextScale(uri: Uri): Float {
        return getSharedPreferences("text_state", MODE_PRIVATE)
            .getFloat("${uri}_scale", 1f)
    }

    // 视频状态记忆 (SharedPreferences)
    private fun saveVideoPosition(uri: Uri, position: Int) {
        // Keyed by the full URI string, so the same file opened through a different URI starts
        // fresh.
        getSharedPreferences("video_state", MODE_PRIVATE).edit()
            .putInt(uri.toString(), position)
            .apply()
    }

    private fun getVideoPosition(uri: Uri): Int {
        return getSharedPreferences("video_state", MODE_PRIVATE)
            .getInt(uri.toString(), 0)
    }

    private fun formatTime(ms: Int): String {
        // Integer division truncates, so 125999 ms gives "02:05"; minutes do not wrap at hours, so
        // 3725000 ms gives "62:05".
        val sec = ms / 1000
        return "%02d:%02d".format(sec / 60, sec % 60)
    }

    // 屏幕方向管理
    private fun toggleOrientation() {
        // Any orientation other than landscape, including unspecified, switches to landscape.
        requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    // 系统应用分享唤起
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Other actions and intents without data are ignored.
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: return
            if (!imageList.contains(uri)) {
                imageList.add(uri)
            }
            // The URI was just ensured in the list, so indexOf finds it; the clamp only guards
            // against -1.
            currentIndex = imageList.indexOf(uri).coerceAtLeast(0)
            loadFileAsync(uri)
        }
    }
}
