/*
 * The start: runs the app under Robolectric, its host here, doing only the host's part. With no
 * file it launches MainActivity as the launcher does; with -Dopen=FILE[,FILE…] the first file
 * starts it through an ACTION_VIEW intent and each further one arrives as a new ACTION_VIEW intent.
 * The splash and the licence check pass as on a phone; once each file is loaded (a PDF's page
 * rendered) it prints the texts on screen and writes target/screenshots/start.png.
 * Run: mvn -B -q test -Dtest=Start [-Dopen=…].
 * Host is the host's part (device, provider, servers, clock, screen), shared with the tests.
 */
package privodex.com.wxsp.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.VideoView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import privodex.com.wxsp.MainActivity
import java.io.File
import java.time.Duration

object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Frames only as the clock moves, a network, a gyroscope and an accelerometer, the provider, the servers. */
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        StubServer.start()
    }

    fun view(file: File) = Intent(Intent.ACTION_VIEW, FolderProvider.uri(file), app, MainActivity::class.java)
    fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    /** Moves the clock frame by frame. */
    fun advance(ms: Long) = repeat((ms / 16).toInt() + 1) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Frames until [done], giving work on other threads (network, files) up to 10 s. */
    fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(2); advance(16) }
        return true
    }

    fun roots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    fun <T : View> views(type: Class<T>): List<T> {
        fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return roots().flatMap(::walk).filterIsInstance(type)
    }

    /** Every semantics node on screen, dialogs included, with merged descendants. */
    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return views(View::class.java).filterIsInstance<ViewRootForTest>().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** What the device does once a VideoView's media is ready: a prepared player handed to its listener,
     *  then started if the app started the view (Robolectric's VideoView only records that). */
    fun prepareVideo(durationMs: Int): MediaPlayer? {
        val view = views(VideoView::class.java).firstOrNull() ?: return null
        val uri = Uri.parse(shadowOf(view).videoURIString)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val player = MediaPlayer().apply { setDataSource(app, uri); prepare() }
        shadowOf(view).onPreparedListener.onPrepared(player)
        if (view.isPlaying) player.start()
        return player
    }

    /** The activity's window with the other windows (dialogs) centred on top, as a phone shows them. */
    fun capture(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).also { decor.draw(it) }
        for (v in roots().filter { it !== decor }) {
            canvas.save(); canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f); v.draw(canvas); canvas.restore()
        }
        return bmp
    }

    fun screenshot(activity: Activity, file: File) {
        file.parentFile.mkdirs(); file.outputStream().use { capture(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.setUp()
        val files = System.getProperty("open").orEmpty().split(',').filter { it.isNotBlank() }.map { File(it).absoluteFile }
        val launch = files.firstOrNull()?.let(Host::view) ?: Host.launcher()
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // a PDF is ready once the page that its label names is rendered, which comes after 加载中... clears
        val page = Regex("第 (\\d+) / \\d+ 页")
        val ready = { Host.texts().let { t -> t.none { it == "正在校验授权..." || it == "加载中..." } &&
            t.firstNotNullOfOrNull(page::find)?.let { controller.get().pdfCache.get(it.groupValues[1].toInt() - 1) != null } ?: true } }
        Host.advance(3100)
        Host.until(ready)
        files.drop(1).forEach { controller.newIntent(Host.view(it)); Host.advance(16); Host.until(ready) }
        Host.prepareVideo(60_000)
        Host.advance(500)
        val shot = File("target/screenshots/start.png").absoluteFile
        Host.screenshot(controller.get(), shot)
        println(Host.texts().joinToString("\n"))
        println("screenshot: $shot")
    }
}
