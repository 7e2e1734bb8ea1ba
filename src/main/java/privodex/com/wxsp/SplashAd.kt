/*
 * Shows a full-screen splash image with a three-second skip countdown, then calls onFinish. The
 * image comes first from the process-wide memory bitmap, then from the file in the app's files
 * directory, decoded off the main thread, and otherwise from the bundled default drawable. After
 * that, a network refresh runs only when more than the interval has passed since the last
 * successful download stored in shared preferences. A successful download updates the file, the
 * memory cache, the timestamp and the shown image. The countdown runs in its own effect, so it
 * never waits for loading.
 */
package privodex.com.wxsp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

private const val KP_URL = "https://splash.example/APKs/wxsp/kp.png"
/**
 * 5 × 60 × 1000 = 300,000 ms: the minimum gap between successful downloads.
 */
private const val SPLASH_INTERVAL_MS = 5 * 60 * 1000L

/**
 * Lives for the whole process, so showing the composable again draws the last image at once and
 * skips the disk read.
 */
private var memoryCachedKp: Bitmap? = null

@Composable
fun SplashAd(onFinish: () -> Unit) {
    val context = LocalContext.current

    val prefs = remember {
        context.getSharedPreferences("ad_cache", Context.MODE_PRIVATE)
    }

    var bitmap by remember { mutableStateOf<Bitmap?>(memoryCachedKp) }
    var countdown by remember { mutableIntStateOf(3) }
    // Stays false until the disk read finishes, so the default drawable is not flashed before a
    // cached file could replace it.
    var loaded by remember { mutableStateOf(memoryCachedKp != null) }

    LaunchedEffect(Unit) {
        if (bitmap == null) {
            val local = withContext(Dispatchers.IO) {
                loadLocalCachedKp(context)
            }
            if (local != null) {
                memoryCachedKp = local
                bitmap = local
            }
        }
        // Set even when no file was found, so the default drawable is drawn in that case.
        loaded = true

        // Refresh from the network at most once per interval
        val lastDownload = prefs.getLong("kp_last_download_time", 0L)
        val now = System.currentTimeMillis()
        // Example: a download four minutes ago gives 240,000 ≤ 300,000, so the effect returns. A
        // stored value of 0 (none yet) always passes. The timestamp is written only on success, so
        // a failed download is retried next time.
        if (now - lastDownload <= SPLASH_INTERVAL_MS) return@LaunchedEffect
        if (!isNetworkAvailable(context)) return@LaunchedEffect

        val networkBitmap = withContext(Dispatchers.IO) {
            downloadKpImage(context)
        }
        if (networkBitmap != null) {
            prefs.edit().putLong("kp_last_download_time", System.currentTimeMillis()).apply()
            memoryCachedKp = networkBitmap
            bitmap = networkBitmap
        }
    }

    // Counts 3→2→1→0 at one-second steps, then finishes after about three seconds, whether or not
    // loading has completed.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            delay(1000L)
            countdown--
        }
        onFinish()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Until loading completes, only the black background is drawn.
        if (loaded) {
            val currentBitmap = bitmap
            if (currentBitmap != null) {
                Image(
                    bitmap = currentBitmap.asImageBitmap(),
                    contentDescription = "开屏广告",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.kp_default),
                    contentDescription = "开屏广告",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Declared after the image in the Box, so it is drawn on top of it.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(start = 0.dp, top = 40.dp, end = 20.dp, bottom = 0.dp)
                .background(Color(0x88000000), CircleShape)
                .clickable(onClick = onFinish)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text("跳过 ${countdown}s", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Returns null when the file is missing, when it cannot be decoded (decodeFile gives null) or when
 * an exception is thrown.
 */
internal fun loadLocalCachedKp(context: Context): Bitmap? {
    return try {
        val file = File(context.filesDir, "kp_latest.png")
        if (file.exists()) {
            BitmapFactory.decodeFile(file.absolutePath)
        } else null
    } catch (_: Exception) {
        null
    }
}

internal fun downloadKpImage(context: Context): Bitmap? {
    return try {
        // The timestamp query and the no-cache header make each request distinct, so no
        // intermediate cache serves an older image.
        val conn = URL("${KP_URL}?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("Cache-Control", "no-cache")
        // Any status other than 200 yields null, and the caller keeps its current image.
        if (conn.responseCode == 200) {
            val bytes = conn.inputStream.readBytes()
            conn.disconnect()
            // Decoding happens before writing, so only a decodable image replaces the cached file.
            // A failed write is ignored and the bitmap is still returned.
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (decoded != null) {
                try {
                    val file = File(context.filesDir, "kp_latest.png")
                    file.writeBytes(bytes)
                } catch (_: Exception) {
                }
            }
            decoded
        } else {
            conn.disconnect()
            null
        }
    } catch (_: Exception) {
        null
    }
}

internal fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
