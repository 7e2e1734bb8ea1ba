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
package privodex.com.wxsp

import android.hardware.SensorEventListener
import android.net.Uri
import android.webkit.WebView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Main screen: licence check, welcome page, the image, PDF, video, text and HTML views and their controls.
class MainActivity : ComponentActivity(), SensorEventListener {

    /**
     * Key passed to `saveTextState`, so the stored text scroll position and zoom belong to the
     * file currently open; while it is null nothing is saved.
     */
    private var currentUri: Uri? = null
    /**
     * Total number of PDF pages, used for the "page x / n" label and to decide whether the
     * next-page button is enabled.
     */
    private var pdfPageCount = 0
    /**
     * Selected files in order; `currentIndex` points into this list, and its size drives the "i /
     * n" counters and the upper bound for next.
     */
    private val imageList = mutableListOf<Uri>()
    /**
     * Main-thread scope used to start the suspend `scrollTo` calls from scrollbar tap and drag
     * callbacks, which cannot suspend themselves.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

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
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    // This factory runs only when the view is first created, so
                                    // the URI is set and playback starts once; recompositions do
                                    // not reload it.
                                    setVideoURI(uri)
                                    start()
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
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
                        SquareBtn(label = if (videoPlaying) "⏸" else "▶") { togglePlayback() }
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
                    SquareBtn("⟲") { resetView() }
                    SquareBtn("＋") { pickFiles() }
                    SquareBtn("✕") { closeContent() }
                    // Previous goes back a page in a PDF, or back a file in the list for every
                    // other type.
                    val canPrev = if (contentType == "pdf") pdfCurrentPage > 0 else currentIndex > 0
                    SquareBtn("◀", enabled = canPrev) { previousPage() }
                    // Next stops at the last page or last file; with no pages or an empty list the
                    // bound is -1, so the button stays disabled.
                    val canNext = if (contentType == "pdf") pdfCurrentPage < pdfPageCount - 1 else currentIndex < imageList.size - 1
                    SquareBtn("▶", enabled = canNext) { nextPage() }
                    // Taps on the left or right of the pad and drags on it are passed to
                    // `dragLeft`, `dragRight` and `dragBy`.
                    DragPad(
                        onTapLeft = { dragLeft() },
                        onTapRight = { dragRight() },
                        onDrag = { dx, dy -> dragBy(dx, dy) }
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
}
