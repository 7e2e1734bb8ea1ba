/*
 * Shows one picked or restored file (image, video, text, HTML or PDF page) with Compose, and
 * listens to the gyroscope and accelerometer. Fields built with mutableStateOf are Compose state,
 * so writing them makes the UI that reads them redraw. Picked URIs collect in imageList, and
 * currentIndex marks the one on screen; each load goes through loadFileAsync. onCreate restores
 * the saved list first, then handles the launching intent, then sets the content behind a splash
 * screen.
 */
package privodex.com.wxsp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.LruCache
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Calendar
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.sqrt
import androidx.compose.ui.graphics.asImageBitmap
import java.nio.charset.Charset
import android.graphics.BitmapFactory
import android.hardware.SensorEvent
import kotlin.math.abs
import kotlin.math.max
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var gyro: Sensor? = null
    private var accel: Sensor? = null
    private val sensitivity = 40f
    /**
     * Smoothed per-event deltas carried between sensor events. smoothDy is shared by the gyroscope
     * pan and the accelerometer text scroll.
     */
    private var smoothDx = 0f
    private var smoothDy = 0f

    internal var currentBitmap by mutableStateOf<ImageBitmap?>(null)
    private var currentVideoUri by mutableStateOf<Uri?>(null)
    // 文本文件：纯文本内容
    private var currentText by mutableStateOf<String?>(null)
    // HTML文件的Uri
    private var currentHtmlUri by mutableStateOf<Uri?>(null)
    internal var pdfRenderer: PdfRenderer? = null
    internal var pdfPfd: ParcelFileDescriptor? = null
    /**
     * Total number of PDF pages, used for the "page x / n" label and to decide whether the
     * next-page button is enabled.
     * Bounds showNext, where the last valid page index is pdfPageCount - 1.
     * Checked right after openPdfRenderer returns; a count of zero sends the PDF to the error state
     * instead of page rendering.
     */
    internal var pdfPageCount = 0  // 总页数
    private var pdfCurrentPage by mutableStateOf(0)
    private var pdfCurrentBitmap by mutableStateOf<ImageBitmap?>(null)
    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most six page bitmaps
     * are kept, keyed by page index.
     * Rendered PDF pages keyed by zero-based page index. Both the visible page and prefetched
     * neighbours land here.
     */
    internal val pdfCache = LruCache<Int, Bitmap>(6)
    internal var contentType by mutableStateOf("none")
    private var isLoading by mutableStateOf(false)
    private var errorMessage by mutableStateOf<String?>(null)
    private var scale by mutableStateOf(1f)
    internal var offsetX by mutableStateOf(0f)
    internal var offsetY by mutableStateOf(0f)
    private var textScroll by mutableStateOf(0f)
    private var scrollBarDragging by mutableStateOf(false)
    internal var textTouching by mutableStateOf(false)
    internal var sensorEnabled by mutableStateOf(true)

    // 图像导航列表
    /**
     * Selected files in order; `currentIndex` points into this list, and its size drives the "i /
     * n" counters and the upper bound for next.
     */
    private val imageList = mutableListOf<Uri>()
    /**
     * Key passed to `saveTextState`, so the stored text scroll position and zoom belong to the
     * file currently open; while it is null nothing is saved.
     * Assigned only after a branch finishes without throwing, so a failed load leaves it pointing
     * at the previously opened file.
     */
    private var currentUri: Uri? = null
    /**
     * -1 means nothing is selected yet.
     */
    private var currentIndex by mutableStateOf(-1)

    // 后台异步加载启动器
    /**
     * Coroutines launched in this scope run on the main thread.
     * Main-thread scope used to start the suspend `scrollTo` calls from scrollbar tap and drag
     * callbacks, which cannot suspend themselves.
     * Dispatchers.Main means the state assignments after each withContext block run on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var videoPosition by mutableStateOf(0)
    private var videoDuration by mutableStateOf(0)
    private var videoPlaying by mutableStateOf(false)
    // 视频播放器及进度管理
    /**
     * Released and set to null at the start of every load, so a player from the previous file
     * never carries over to the next one.
     */
    private var videoPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread together with the
     * player callbacks.
     */
    private val videoHandler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 1000 ms whether or not the video is playing, so it keeps running until
     * it is removed from videoHandler. Position is read and saved only while the player is
     * playing.
     */
    private val videoRunnable = object : Runnable {
        override fun run() {
            videoPlayer?.let { mp ->
                if (mp.isPlaying) {
                    videoPosition = mp.currentPosition
                    // 每次进度更新都保存播放位置
                    currentVideoUri?.let { uri ->
                        saveVideoPosition(uri, mp.currentPosition)
                    }
                }
            }
            videoHandler.postDelayed(this, 1000)
        }
    }

    /**
     * A cancelled picker gives an empty list, which changes nothing; an already listed URI keeps
     * its old slot, so indexOf finds its existing position.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // Skips URIs already in the list. For example, list [a,b] plus picked [b,c] gives
            // [a,b,c].
            uris.forEach { if (!imageList.contains(it)) imageList.add(it) }
            // Points at the first picked URI, so in the example above currentIndex becomes 1 and b
            // is loaded. The fallback to 0 covers indexOf returning -1.
            val i = imageList.indexOf(uris[0])
            currentIndex = if (i < 0) 0 else i
            loadFileAsync(uris[0])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        savedInstanceState?.let { bundle ->
            bundle.getStringArrayList("imageList")?.let { uriStrings ->
                val savedIndex = bundle.getInt("currentIndex", -1)
                // An empty saved list is skipped, so coerceIn never gets the bounds (0, -1), which
                // would throw.
                if (uriStrings.isNotEmpty()) {
                    imageList.clear()
                    uriStrings.forEach { imageList.add(Uri.parse(it)) }
                    // Clamps a saved index that is out of range. For example, -1 with three items
                    // becomes 0.
                    currentIndex = savedIndex.coerceIn(0, imageList.size - 1)
                    loadFileAsync(imageList[currentIndex])
                }
            }
        }

        // Runs after the restore, so a file from the intent can replace the restored one.
        handleIntent(intent)
        setContent {
            // remember keeps the flag across recompositions, and SplashAd's callback clears it
            // once to show the main screen.
            var showSplash by remember { mutableStateOf(true) }
            if (showSplash) {
                SplashAd { showSplash = false }
            } else {
                // The Box stacks VersionCheckDialog on top of MainContent.
                Box(modifier = Modifier.fillMaxSize()) {
                    MainContent()
                    VersionCheckDialog()
                }
            }
        }
    }

    /*
     * Builds the whole screen of this activity as one Compose function: it first checks network time
     * against a fixed expiry, then draws whichever viewer matches `contentType`, followed by overlays
     * and a bottom control bar. Image and PDF pages share one bitmap view. That view is fitted to the
     * screen, zoomed by `scale` and panned by `offsetX`/`offsetY`, and a minimap shows and sets the
     * visible area. Text uses a scroll state with a custom scrollbar, and its position and zoom are
     * written back through `textScroll` and `saveTextState`. The same `scale`, offsets and
     * `currentIndex` are read and written by the gestures, the minimap, the sliders and the buttons,
     * so a change from any one of them shows up in all the others.
     */

    // Main screen: licence check, welcome page, the image, PDF, video, text and HTML views and their controls.
    /**
     * Composes one of three states: the licence check, the expired notice, or the full viewer. The
     * two gate screens `return` early, so no viewer state is read until the time check has passed.
     */
    @Composable
    private fun MainContent() {
        // Stays false until the effect below finishes, which keeps the progress screen up on the
        // first frames even though the check runs asynchronously.
        var serverTimeChecked by remember { mutableStateOf(false) }
        var isExpiredState by remember { mutableStateOf(false) }

        // Keyed on `Unit`, so the time check runs once per time this composable enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) {
            // 使用网络时间判断过期
            val networkTime = withContext(Dispatchers.IO) {
                // The network request runs on the IO dispatcher so it never blocks the main
                // thread; a null result means no network time was obtained.
                serverTime()
            }
            // When no network time is available, the device clock is used instead, so the check
            // still completes offline.
            val currentTime = networkTime ?: System.currentTimeMillis()
            val cal = Calendar.getInstance()
            // `Calendar` months are zero-based, so the month argument is one less than the month
            // printed in the expiry text; the milliseconds are cleared on the next line so the
            // limit is the last whole second of that day.
            cal.set(2027, 11, 31, 23, 59, 59)
            cal.set(Calendar.MILLISECOND, 0)
            // Strictly greater, so a time equal to the limit still counts as valid.
            isExpiredState = currentTime > cal.timeInMillis
            serverTimeChecked = true
        }

        // Both flags are Compose state, so setting them in the effect recomposes this function,
        // and control moves past this gate or into the expired branch.
        if (!serverTimeChecked) {
            // 正在校验网络时间
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xFF555555)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("正在校验授权...", color = Color.White, fontSize = 16.sp)
                }
            }
            return
        }

        // Expired is terminal for this composition: the effect never runs again, so the app has to
        // be restarted before the check is repeated.
        if (isExpiredState) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xFF555555)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("授权已过期", color = Color.White, fontSize = 28.sp)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("请联系 vendor.example 续期", color = Color(0xAAFFFFFF), fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("授权时间至 2027年12月31日", color = Color(0x88FFFFFF), fontSize = 10.sp)
                }
            }
            return
        }

        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        // Screen size converted from dp to pixels, because the bitmap fit and pan limits below are
        // computed in pixels.
        val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
        val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF555555)),
            contentAlignment = Alignment.TopStart
        ) {
            AdBanner(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth())

            // ===== 欢迎页面 =====
            if (contentType == "none" && !isLoading && errorMessage == null) {
                // The welcome text shows only when nothing is loaded, no load is in progress and
                // there is no error; it disappears as soon as any of these changes.
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("无限视屏", color = Color.White, fontSize = 34.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("v1.0", color = Color(0xCCFFFFFF), fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(24.dp))
                    Text("点击 + 号可多选文件", color = Color.White, fontSize = 16.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("（不能跨目录选择）", color = Color(0xAAFFFFFF), fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("点击 + 号可追加文件", color = Color.White, fontSize = 16.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("按住红点可固定屏幕", color = Color.White, fontSize = 16.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("拖动红点可改变位置", color = Color.White, fontSize = 16.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(32.dp))
                    Text("vendor.example (电脑软硬件)", color = Color(0x88FFFFFF), fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("授权时间至 2027年12月31日", color = Color(0x88FFFFFF), fontSize = 10.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
            }

            // ===== 错误提示 =====
            errorMessage?.let {
                // Drawn above the welcome and content layers, because later children of a `Box`
                // paint over earlier ones.
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFF555555)).padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(it, color = Color.White, fontSize = 20.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
            }

            // ===== 图片 / PDF 显示 =====
            val showImageBitmap = (contentType == "image" || contentType == "pdf")
            // Image and PDF share this view; the bitmap comes from the image source or from the
            // rendered PDF page depending on `contentType`.
            val bitmapToShow = if (contentType == "image") currentBitmap else pdfCurrentBitmap
            if (showImageBitmap && bitmapToShow != null) {
                val imgW = bitmapToShow.width.toFloat()
                val imgH = bitmapToShow.height.toFloat()
                // Fit-to-screen factor, e.g. a 4000×3000 bitmap on a 1080×2340 px screen gives
                // min(0.27, 0.78) = 0.27, so it is laid out at 1080×810 before `scale` is applied.
                val fitScale = minOf(screenWidthPx / imgW, screenHeightPx / imgH)
                val fitW = imgW * fitScale
                val fitH = imgH * fitScale
                val scaledW = fitW * scale
                val scaledH = fitH * scale
                // Pan limit is half the overflow on each axis. With the example above at scale 2
                // (2160×1620), X may move ±540 px, but Y is locked at 0 because the image is still
                // shorter than the screen.
                val maxOffsetX = maxOf(0f, (scaledW - screenWidthPx) / 2f)
                val maxOffsetY = maxOf(0f, (scaledH - screenHeightPx) / 2f)
                val clampedOx = offsetX.coerceIn(-maxOffsetX, maxOffsetX)
                val clampedOy = offsetY.coerceIn(-maxOffsetY, maxOffsetY)
                // Clamped offsets are written back during composition, so that drags, zoom and the
                // minimap can never leave the image off-screen; writing only when the value
                // changed avoids an extra recomposition.
                if (clampedOx != offsetX) offsetX = clampedOx
                if (clampedOy != offsetY) offsetY = clampedOy
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF555555))
                        .clipToBounds()
                        .pointerInput(Unit) {
                            // 单指拖动平移
                            awaitPointerEventScope {
                                // Reads raw pointer events in an endless loop without consuming
                                // them, so the transform detector below still sees the same
                                // events.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // Only one-finger events pan; with two fingers `singleOrNull`
                                    // is null and pinch handling is left to the zoom detector.
                                    val change = event.changes.singleOrNull() ?: continue
                                    // Requiring a previous press skips the first down event, so
                                    // touching down never makes the image jump.
                                    if (change.pressed && change.previousPressed) {
                                        offsetX += change.position.x - change.previousPosition.x
                                        offsetY += change.position.y - change.previousPosition.y
                                    }
                                }
                            }
                        }
                        .pointerInput(Unit) {
                            // Only the zoom factor is used; pan and rotation from this detector
                            // are ignored, because panning is done by the loop above.
                            detectTransformGestures { _, _, zoom, _ ->
                                val oldScale = scale
                                // Zoom is limited to 0.5–10 for images and PDF, matching the upper
                                // end of the zoom slider for these types.
                                val newScale = (oldScale * zoom).coerceIn(0.5f, 10f)
                                // Offsets scale by the same ratio so the point at the screen
                                // centre stays put: at scale 2 with offsetX 100, a 1.5 pinch gives
                                // scale 3 and offsetX 150.
                                val ratio = newScale / oldScale
                                offsetX *= ratio
                                offsetY *= ratio
                                scale = newScale
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        bitmap = bitmapToShow,
                        contentDescription = null,
                        modifier = Modifier
                            .width(with(density) { fitW.toDp() })
                            .height(with(density) { fitH.toDp() })
                            .graphicsLayer {
                                // Zoom and pan are applied as a layer transform around the fitted
                                // size, so layout is not redone; translation is in pixels, which
                                // matches how offsets are clamped.
                                scaleX = scale
                                scaleY = scale
                                translationX = offsetX
                                translationY = offsetY
                            },
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // ===== 视频显示 =====
            if (contentType == "video") {
                // The lower 220 dp is left empty so the bottom control bar does not cover the
                // video.
                currentVideoUri?.let { uri ->
                    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF555555)).padding(bottom = 220.dp), contentAlignment = Alignment.TopStart) {
                        // Keyed on the URI, so the factory runs once for each video: the URI is set
                        // once, recompositions do not reload it, and the next video gets its own view.
                        key(uri) {
                            AndroidView(
                                factory = { ctx -> createVideoView(ctx, uri) },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }

            // ===== 文本显示 =====
            if (contentType == "text") {
                // Text is shown only when `currentText` is non-null; the scroll state and
                // `maxScroll` are remembered for this branch.
                currentText?.let { text ->
                    val textScrollState = rememberScrollState()
                    // Starts at 1 rather than 0 and is updated once layout reports the real
                    // `maxValue`; the scrollbar maps tap and drag fractions onto this value.
                    var maxScroll by remember { mutableStateOf(1) }
                    // 页面重建后，恢复滚动位置
                    LaunchedEffect(textScroll) {
                        // A programmatic scroll to `textScroll` is applied only when the user is
                        // not touching, dragging the bar or flinging, so a restored or tapped
                        // position does not fight a live gesture; the target is clamped to the
                        // current content height.
                        if (!textTouching && !scrollBarDragging && !textScrollState.isScrollInProgress) {
                            textScrollState.scrollTo(textScroll.toInt().coerceIn(0, textScrollState.maxValue))
                        }
                    }
                    // Copies the scroll range into state each time layout changes it, e.g. after a
                    // font size change alters the text height.
                    LaunchedEffect(textScrollState.maxValue) {
                        maxScroll = textScrollState.maxValue
                    }
                    // 手动操作时更新textScroll，并保存位置
                    LaunchedEffect(textScrollState.value, scale) {
                        // scale变化时也保存一次
                        if (textTouching || scrollBarDragging || textScrollState.isScrollInProgress) {
                            // Only user-driven movement writes back to `textScroll`; since the
                            // restore effect is keyed on it, its guard above stops it from
                            // snapping back during the gesture.
                            textScroll = textScrollState.value.toFloat()
                        }
                        // Saves on every scroll or zoom change while a file is open, but only once
                        // there is a scroll range; before layout, or when the text fits on screen,
                        // `maxValue` is 0 and nothing is stored.
                        currentUri?.let { uri ->
                            if (textScrollState.maxValue > 0) {
                                saveTextState(uri, textScrollState.value, scale)
                            }
                        }
                    }
                    Box(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFF555555))
                                .padding(start = 16.dp, top = 16.dp, end = 20.dp)
                                .pointerInput(Unit) {
                                    // 记录手指是否按在文本上
                                    awaitPointerEventScope {
                                        while (true) {
                                            val event = awaitPointerEvent()
                                            // True while any finger is down on the text; the
                                            // restore and save effects above read this flag.
                                            textTouching = event.changes.any { it.pressed }
                                        }
                                    }
                                }
                                .pointerInput(Unit) {
                                    // Text zoom is limited to 0.5–3, the same range the zoom
                                    // slider uses for text.
                                    detectTransformGestures { _, _, zoom, _ ->
                                        scale = (scale * zoom).coerceIn(0.5f, 3f)
                                    }
                                }
                                .verticalScroll(textScrollState),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Font size follows `scale` (scale 1.5 gives 24 sp), and the 180 dp
                            // bottom padding lets the last lines scroll above the control bar.
                            Text(
                                text,
                                modifier = Modifier.padding(bottom = 180.dp),
                                color = Color.White,
                                fontSize = (scale * 16).sp
                            )
                        }
                        val trackColor = Color(0x22FFFFFF)
                        val thumbColor = Color(0xAAFFFFFF)
                        // 滚动条
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .width(20.dp)
                                .padding(bottom = 220.dp)
                                .pointerInput(Unit) {
                                    // A tap jumps proportionally: on a 500 px track, a tap at y =
                                    // 125 gives fraction 0.25, so with `maxScroll` 4000 the text
                                    // scrolls to 1000.
                                    detectTapGestures { pos ->
                                        val fraction = (pos.y / size.height).coerceIn(0f, 1f)
                                        val target = (fraction * maxScroll).toInt()
                                        textScroll = target.toFloat()
                                        scope.launch { textScrollState.scrollTo(target) }
                                    }
                                }
                                .pointerInput(Unit) {
                                    // A drag moves by its share of the track: 50 px on a 500 px
                                    // track adds 0.1 × 4000 = 400 to the current position, clamped
                                    // to 0..maxScroll. The change is consumed so the text column
                                    // does not scroll as well.
                                    detectDragGestures(
                                        onDragStart = { scrollBarDragging = true },
                                        onDragEnd = { scrollBarDragging = false },
                                        onDragCancel = { scrollBarDragging = false },
                                        onDrag = { change, dragAmount ->
                                            change.consume()
                                            val deltaFraction = dragAmount.y / size.height
                                            val target = (textScrollState.value + deltaFraction * maxScroll).coerceIn(0f, maxScroll.toFloat())
                                            textScroll = target
                                            scope.launch { textScrollState.scrollTo(target.toInt()) }
                                        }
                                    )
                                }
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(4.dp)
                                    .align(Alignment.Center)
                                    .background(trackColor, RoundedCornerShape(2.dp))
                            )
                            // Thumb position as a fraction of the scroll range, guarded so a zero
                            // range gives 0 instead of dividing by zero.
                            val thumbFraction = if (maxScroll > 0) textScrollState.value.toFloat() / maxScroll else 0f
                            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                                // The thumb travels over the track height minus its own height,
                                // e.g. a 400 dp track at fraction 0.5 puts the 40 dp thumb at 180
                                // dp.
                                val thumbHeight = 40.dp
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopCenter)
                                        .offset(y = (maxHeight - thumbHeight) * thumbFraction)
                                        .width(12.dp)
                                        .height(thumbHeight)
                                        .background(thumbColor, RoundedCornerShape(6.dp))
                                )
                            }
                        }
                    }
                }
            }

            // ===== HTML 显示 =====
            if (contentType == "html") {
                // The page is loaded once when the `WebView` is created; the `update` block sets
                // text zoom from `scale` on recomposition, e.g. scale 1.5 gives textZoom 150.
                currentHtmlUri?.let { uri ->
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                loadUrl(uri.toString())
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = 220.dp)
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    while (true) {
                                        awaitPointerEvent(PointerEventPass.Initial)
                                    }
                                }
                            }
                            .pointerInput(Unit) {
                                // Pinch zoom over the web view only changes `scale` within 0.5–3;
                                // the resulting text zoom is applied in `update`.
                                detectTransformGestures { _, _, zoom, _ ->
                                    scale = (scale * zoom).coerceIn(0.5f, 3f)
                                }
                            },
                        update = { wv -> wv.settings.textZoom = (scale * 100).toInt() }
                    )
                }
            }

            // ===== 图片信息 =====
            if (contentType == "image") {
                Column(modifier = Modifier.align(Alignment.TopEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
                    val scaleStr = String.format("%.2f", scale)
                    // Index is shown one-based; when no list was loaded only the zoom is shown,
                    // formatted to two decimals.
                    Text(if (imageList.isNotEmpty()) "${currentIndex + 1} / ${imageList.size}  放大: ${scaleStr}x" else "放大: ${scaleStr}x", color = Color.White)
                }
            }

            // ===== PDF 信息 =====
            if (contentType == "pdf") {
                Column(modifier = Modifier.align(Alignment.TopEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
                    val scaleStr = String.format("%.2f", scale)
                    // Page number is one-based, e.g. page index 0 of 12 reads "第 1 / 12 页"; the
                    // file counter is prefixed only when a list exists.
                    Text(if (imageList.isNotEmpty()) "${currentIndex + 1} / ${imageList.size}  第 ${pdfCurrentPage + 1} / $pdfPageCount 页  放大: ${scaleStr}x" else "第 ${pdfCurrentPage + 1} / $pdfPageCount 页  放大: ${scaleStr}x", color = Color.White)
                }
            }

            // ===== 视频 / 文本 / HTML 序号 =====
            if ((contentType == "video" || contentType == "text" || contentType == "html") && imageList.isNotEmpty()) {
                // Video, text and HTML show only the one-based file counter, and only when a list
                // of files exists.
                Text(
                    "${currentIndex + 1} / ${imageList.size}",
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                    color = Color.White
                )
            }

            // ===== 缩略图 =====
            if (showImageBitmap && bitmapToShow != null) {
                // The minimap repeats the fit calculation in dp: `viewW`/`viewH` are the displayed
                // image size at the current zoom, and `thumbScale` fits the bitmap inside a
                // 120×160 dp box.
                val pxPerDp = density.density
                val imgWDp = bitmapToShow.width / pxPerDp
                val imgHDp = bitmapToShow.height / pxPerDp
                val fitScaleDp = minOf(configuration.screenWidthDp / imgWDp, configuration.screenHeightDp / imgHDp)
                val viewW = imgWDp * fitScaleDp * scale
                val viewH = fitScaleDp * imgHDp * scale
                val thumbScale = minOf(120f / imgWDp, 160f / imgHDp)
                val thumbW = imgWDp * thumbScale
                val thumbH = imgHDp * thumbScale
                // 可见区域占整图的比例
                val visibleW = (configuration.screenWidthDp / viewW).coerceIn(0f, 1f)
                val visibleH = (configuration.screenHeightDp / viewH).coerceIn(0f, 1f)
                // Offsets are in pixels, so they are divided by density to get dp and then by view
                // size to get a fraction. A positive pan moves the image right, so the visible
                // centre moves left: offsetX of 180 dp in px on a 720 dp view gives centerX 0.25.
                val centerX = 0.5f - offsetX / (pxPerDp * viewW)
                val centerY = 0.5f - offsetY / (pxPerDp * viewH)
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 72.dp, end = 16.dp)
                        .size(thumbW.dp, thumbH.dp)
                        .background(Color(0x88000000))
                        .border(1.dp, Color.White)
                        .pointerInput(Unit) {
                            // Tapping the minimap inverts the centre formula, so the tapped point
                            // becomes the screen centre; the clamp during composition then pulls
                            // it back if it is past an edge.
                            detectTapGestures { pos ->
                                offsetX = (0.5f - pos.x / size.width) * viewW * pxPerDp
                                offsetY = (0.5f - pos.y / size.height) * viewH * pxPerDp
                            }
                        }
                        .pointerInput(Unit) {
                            // Dragging the visible frame converts the finger movement into a
                            // fraction of the minimap and then into view pixels, subtracted so
                            // that moving the frame right shows more of the right side.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                offsetX -= dragAmount.x / (thumbW * pxPerDp) * viewW * pxPerDp
                                offsetY -= dragAmount.y / (thumbH * pxPerDp) * viewH * pxPerDp
                            }
                        }
                ) {
                    Image(
                        bitmap = bitmapToShow,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    // Frame position in minimap dp, clamped so it stays inside the minimap: with
                    // centerX 0.25 and visibleW 0.5 the frame starts at the left edge.
                    val frameX = (centerX - visibleW / 2f).coerceIn(0f, 1f - visibleW) * thumbW
                    val frameY = (centerY - visibleH / 2f).coerceIn(0f, 1f - visibleH) * thumbH
                    Box(
                        modifier = Modifier
                            .offset(frameX.dp, frameY.dp)
                            .size((thumbW * visibleW).dp, (thumbH * visibleH).dp)
                            .background(Color(0x44FF0000))
                            .border(1.dp, Color.Red)
                    )
                }
            }

            // ===== 加载中 =====
            if (isLoading) {
                // Painted after the content layers, so it dims them while loading; the control bar
                // is added later and so still draws on top.
                Box(modifier = Modifier.fillMaxSize().background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("加载中...", color = Color.White, fontSize = 18.sp)
                    }
                }
            }

            // ===== 底部控制栏 =====
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (contentType == "video") {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label follows `videoPlaying`, so it shows pause while the video is
                        // playing and play otherwise.
                        SquareBtn(text = if (videoPlaying) "⏸" else "▶") { toggleVideoPlayback() }
                        Spacer(modifier = Modifier.width(8.dp))
                        // The slider works in 0..1 as position over duration; a zero duration
                        // gives 0 instead of dividing by zero, and moves pass that fraction to
                        // `seekVideo`.
                        Slider(
                            value = if (videoDuration > 0) videoPosition.toFloat() / videoDuration else 0f,
                            onValueChange = { seekVideo(it) },
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("${formatTime(videoPosition)} / ${formatTime(videoDuration)}", color = Color.White, fontSize = 12.sp)
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The fix button is enabled only while an image or PDF bitmap is on screen.
                    val showFixBtn = (contentType == "image" || contentType == "pdf") && bitmapToShow != null
                    SquareBtn("◎", enabled = showFixBtn) { toggleFixed() }
                    SquareBtn("⟲") { resetZoom() }
                    SquareBtn("＋") { openFilePicker() }
                    SquareBtn("✕") { clearContent() }
                    // Previous goes back a page in a PDF, or back a file in the list for every
                    // other type.
                    val canPrev = if (contentType == "pdf") pdfCurrentPage > 0 else currentIndex > 0
                    SquareBtn("◀", enabled = canPrev) { showPrevious() }
                    // Next stops at the last page or last file; with no pages or an empty list the
                    // bound is -1, so the button stays disabled.
                    val canNext = if (contentType == "pdf") pdfCurrentPage < pdfPageCount - 1 else currentIndex < imageList.size - 1
                    SquareBtn("▶", enabled = canNext) { showNext() }
                    // Holding the pad fixes the screen, releasing it turns the sensors back on after
                    // 100 ms, and dragging it pans through `onPan`.
                    DragPad(
                        onStart = { disableSensor() },
                        onStop = { scope.launch { resumeSensorAfterDelay() } },
                        onMove = { dx, dy -> onPan(dx, dy) }
                    )
                }

                // The zoom row appears for image, PDF, text and HTML, but not for video.
                if (showImageBitmap || contentType == "text" || contentType == "html") {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("缩放", color = Color.White)
                        // The slider range matches the pinch limits: up to 3 for text and HTML, up
                        // to 10 for images and PDF.
                        val sliderMax = if (contentType == "text" || contentType == "html") 3f else 10f
                        // The value is clamped only for display, e.g. a scale of 6 left from an
                        // image shows as 3 when text is open. `scale` itself changes only when the
                        // slider is moved.
                        Slider(
                            value = scale.coerceIn(0.5f, sliderMax),
                            onValueChange = { scale = it },
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                            valueRange = 0.5f..sliderMax
                        )
                        val scaleStr = String.format("%.2f", scale)
                        Text("${scaleStr}x", color = Color.White)
                    }
                }
            }
        }
    }

    /*
     * Implements a viewer activity that keeps a navigation list of picked or shared URIs and steps
     * through it, or through PDF pages, with previous and next. Files join the list from the
     * multi-content picker or from ACTION_VIEW intents, and every selection goes through
     * loadFileAsync. When a video is prepared, its MediaPlayer feeds a main-looper polling loop that
     * mirrors the playback position every 1000 ms. Positions are stored per URI in the video_state
     * preferences before leaving a video. The zoom and pan values are shared by the layer transform,
     * the WebView text zoom and the pan handler, and PDF page turns reset them.
     */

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
        // Starts the polling loop; videoRunnable keeps reposting itself until it is removed.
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

    private fun toggleFixed() {
        sensorEnabled = !sensorEnabled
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
    internal fun fetchServerTime(): Long? {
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

    /*
     * Opens a content Uri chosen by the user and decides by its MIME type whether to show it as an
     * image, PDF, video, HTML page or text. loadFileAsync first saves video progress and releases the
     * old player, then launches a coroutine on the main dispatcher. Blocking reads and decodes run on
     * Dispatchers.IO, and the shared view state is written back on the main thread.
     * readTextWithEncoding supplies the text branch by choosing a charset from a byte-order mark or
     * from whether UTF-8 decoding fails.
     */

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
        videoPlaying = false
        videoPosition = 0
        videoDuration = 0

        scope.launch {
            try {
                withContext(Dispatchers.IO) { clearPdfState() }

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
                        withContext(Dispatchers.IO) { openPdfRenderer(uri) }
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

    /*
     * Shows one item at a time (image, PDF page, video or text) and moves the view with motion
     * sensors. PDF pages are rendered to bitmaps on the IO dispatcher, capped at 1536 px on their
     * longer side, kept in an LRU cache keyed by page index, and their neighbours are prefetched.
     * Large images are decoded at a power-of-two subsample. The gyroscope pans images and PDFs, the
     * accelerometer scrolls text, and both paths feed their readings through exponential smoothing
     * held in smoothDx and smoothDy. The sensors are registered in onResume and dropped in onPause,
     * where a video's position is also saved.
     */

    // ========== PDF 渲染 ==========
    private fun renderPdfPageAsync(pageIndex: Int) {
        // 先检查缓存
        pdfCache.get(pageIndex)?.let { cached ->
            pdfCurrentBitmap = cached.asImageBitmap()
            // 预取相邻页
            prefetchPdfPage(pageIndex - 1)
            prefetchPdfPage(pageIndex + 1)
            return
        }

        // 缓存未命中，异步渲染
        isLoading = true
        // On a cache miss the page is rendered on the IO dispatcher, then cached and shown.
        // Loading is cleared even when rendering returns null.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                renderPdfPageSync(pageIndex)
            }
            if (bitmap != null) {
                pdfCache.put(pageIndex, bitmap)
                pdfCurrentBitmap = bitmap.asImageBitmap()
                // 预取相邻页
                prefetchPdfPage(pageIndex - 1)
                prefetchPdfPage(pageIndex + 1)
            }
            isLoading = false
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

    // Synchronized: the shown page and its prefetched neighbours render on IO threads through the
    // one renderer, which holds one open page at a time.
    @Synchronized
    internal fun renderPdfPageSync(pageIndex: Int): Bitmap? {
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

    internal fun closePdf() {
        // Closes the renderer before the descriptor it reads from. Failures are swallowed so the
        // state below is always reset.
        try { pdfRenderer?.close() } catch (_: Exception) {}
        try { pdfPfd?.close() } catch (_: Exception) {}
        pdfRenderer = null
        pdfPfd = null
        pdfPageCount = 0
        pdfCurrentBitmap = null
        // Clears cached bitmaps so a later document cannot show pages from this one under the same
        // indices.
        pdfCache.evictAll()
    }

    // ========== 采样解码大图 ==========
    internal fun decodeSampledBitmap(uri: Uri, maxSize: Int): Bitmap? {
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
        outState.putInt("currentIndex", currentIndex)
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
        if (contentType == "video") {
            videoPlayer?.let { player ->
                currentVideoUri?.let { uri ->
                    saveVideoPosition(uri, player.currentPosition)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the loads and page renders still running, so they stop writing to this activity.
        scope.cancel()
        // Stops the posted runnable before the player is released.
        videoHandler.removeCallbacks(videoRunnable)
        try {
            videoPlayer?.stop()
            videoPlayer?.release()
        } catch (_: Exception) {}
        closePdf()
    }

    // ========== 传感器 ==========
    override fun onSensorChanged(event: SensorEvent?) {
        val e = event ?: return
        // Sensor input is ignored while sensing is off or while the user drags the scroll bar or
        // touches the text.
        if (!sensorEnabled || scrollBarDragging || textTouching) return

        if (e.sensor.type == Sensor.TYPE_GYROSCOPE) {
            if (contentType == "image" || contentType == "pdf") {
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
                val mag = sqrt(scale)
                // Each new reading gets weight 0.3, with gain growing as the square root of the
                // zoom. For example, at scale 4 (mag 2) and dx 1 from rest, smoothDx becomes 24.
                smoothDx = smoothDx * 0.7f + dx * sensitivity * mag * 0.3f
                smoothDy = smoothDy * 0.7f + dy * sensitivity * mag * 0.3f
                offsetX += smoothDx
                offsetY += smoothDy
            }
        } else if (e.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            if (contentType == "text") {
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
                textScroll = max(textScroll + smoothDy, 0f)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

/*
 * Draws two small Compose controls: a square text button that dims when disabled, and a
 * joystick-style drag pad. In DragPad, a pointer loop writes the shared isDragging and dragDelta
 * state, and a LaunchedEffect keyed on both reads them to call onMove repeatedly while a finger is
 * down. onStart fires once at press and onStop once at release.
 */

/**
 * When disabled, both the background and the text alpha drop, and IconButton itself ignores
 * clicks.
 */
@Composable
fun SquareBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) Color(0x66000000) else Color(0x22000000)),
        enabled = enabled
    ) {
        Text(
            text,
            color = if (enabled) Color.White else Color(0x44FFFFFF),
            fontSize = 18.sp
        )
    }
}

@Composable
fun DragPad(onStart: () -> Unit, onStop: () -> Unit, onMove: (Float, Float) -> Unit) {
    // Both states are written by the pointer loop below and read by the effect and the dot offset.
    var isDragging by remember { mutableStateOf(false) }
    var dragDelta by remember { mutableStateOf(Offset.Zero) }
    
    // While dragging, report a movement every ~16ms scaled by the distance past the dead zone
    LaunchedEffect(isDragging, dragDelta) {
        while (isDragging) {
            // Distances are in pixels: no movement within 60 px, full speed at 140 px or more.
            val r = 60f
            val maxR = 140f
            val len = sqrt(dragDelta.x * dragDelta.x + dragDelta.y * dragDelta.y)
            
            if (len > r) {
                // Example: len 100 gives power (100-60)/80 = 0.5, so speed = sqrt(0.5)*20 ≈ 14.1.
                val power = ((len - r) / (maxR - r)).coerceIn(0f, 1f)
                val speed = sqrt(power) * 20f
                val ux = dragDelta.x / len
                val uy = dragDelta.y / len
                // Direction is inverted, so dragging right reports a negative x.
                onMove(-ux * speed, -uy * speed)
            }
            delay(16)
        }
    }
    
    Box(
        modifier = Modifier
            .size(48.dp)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events with no changes are skipped.
                        val change = event.changes.firstOrNull() ?: continue
                        
                        if (change.pressed) {
                            if (!isDragging) {
                                isDragging = true
                                dragDelta = Offset.Zero
                                onStart()
                            }
                            // size is the pad's own pixel size, so the delta is measured from its
                            // center.
                            val centerX = size.width / 2f
                            val centerY = size.height / 2f
                            dragDelta = change.position - Offset(centerX, centerY)
                        } else if (isDragging) {
                            isDragging = false
                            dragDelta = Offset.Zero
                            onStop()
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x33000000), CircleShape)
        )
        
        // Dot
        Box(
            modifier = Modifier
                .offset(x = (dragDelta.x / 3f).dp, y = (dragDelta.y / 3f).dp)
                .size(18.dp)
                .background(Color(0xFFFF3B30), CircleShape)
        )
    }
}
