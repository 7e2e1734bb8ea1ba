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
import androidx.activity.result.ActivityResultLauncher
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

class MainActivity : ComponentActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var gyro: Sensor? = null
    private var accel: Sensor? = null
    private val sensitivity = 40f
    private var smoothDx = 0f
    private var smoothDy = 0f

    private var currentBitmap by mutableStateOf<ImageBitmap?>(null)
    private var currentVideoUri by mutableStateOf<Uri?>(null)
    // 文本文件：纯文本内容
    private var currentText by mutableStateOf<String?>(null)
    // HTML文件的Uri
    private var currentHtmlUri by mutableStateOf<Uri?>(null)
    private var pdfRenderer: PdfRenderer? = null
    private var pdfPfd: ParcelFileDescriptor? = null
    private var pdfPageCount = 0
    private var pdfCurrentPage by mutableStateOf(0)
    private var pdfCurrentBitmap by mutableStateOf<ImageBitmap?>(null)
    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most six page bitmaps
     * are kept, keyed by page index.
     */
    private val pdfCache = LruCache<Int, Bitmap>(6)
    private var contentType by mutableStateOf("none")
    private var isLoading by mutableStateOf(false)
    private var errorMessage by mutableStateOf<String?>(null)
    private var scale by mutableStateOf(1f)
    private var offsetX by mutableStateOf(0f)
    private var offsetY by mutableStateOf(0f)
    private var textScroll by mutableStateOf(0f)
    private var scrollBarDragging by mutableStateOf(false)
    private var textTouching by mutableStateOf(false)
    private var sensorEnabled by mutableStateOf(true)

    private val imageList = mutableListOf<Uri>()
    /**
     * -1 means nothing is selected yet.
     */
    private var currentIndex by mutableStateOf(-1)

    /**
     * Coroutines launched in this scope run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var videoPosition by mutableStateOf(0)
    private var videoDuration by mutableStateOf(0)
    private var videoPlaying by mutableStateOf(false)
    private var videoPlayer: MediaPlayer? = null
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
}
