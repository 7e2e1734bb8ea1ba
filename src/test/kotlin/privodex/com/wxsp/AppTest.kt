package privodex.com.wxsp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import privodex.com.wxsp.stubs.Host
import java.io.ByteArrayOutputStream
import java.io.File

/** Starts MainActivity as the launcher or an ACTION_VIEW intent does, and drives it as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val dir = File("target/test-files").apply { mkdirs() }
    fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }
    fun png(name: String, w: Int, h: Int) = file(name, ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())
    /** Where the activity's content sits in its window. */
    fun content() = activity.findViewById<View>(android.R.id.content)!!.let { v ->
        IntArray(2).also(v::getLocationInWindow).let { Rect(Offset(it[0].toFloat(), it[1].toFloat()), Size(v.width.toFloat(), v.height.toFloat())) }
    }

    @Before fun host() = Host.setUp()
    /**
     * Closes the app, lets its requests come back, and lets Compose's dispatcher finish its queue: the
     * dispatcher outlives the test in the sandbox, and a callback of its that the looper reset drops
     * would leave it waiting for good.
     */
    @After fun close() {
        System.clearProperty("stub.www"); System.clearProperty("stub.time")
        started.forEach { runCatching { it.pause().stop().destroy() } }
        Thread.sleep(300)
        Host.advance(100)
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()
    /** Starts MainActivity as the launcher does, or with [intent] or a saved [state]. */
    fun start(intent: Intent? = null, state: Bundle? = null) {
        val built = Robolectric.buildActivity(MainActivity::class.java, intent ?: Host.launcher())
        controller = if (state == null) built.setup() else built.setup(state)
        started += controller
    }
    /** Through the splash and the licence check to the viewer. */
    fun launch(file: File? = null) {
        start(file?.let(Host::view))
        Host.advance(3100)
        see("✕")
    }
    fun open(file: File) { controller.newIntent(Host.view(file)); Host.advance(16) }

    fun texts() = Host.texts()
    fun see(text: String) = assertTrue("$text not in ${texts()}", Host.until { texts().any { text in it } })

    fun node(text: String): SemanticsNode = Host.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config
    /** Taps, then waits for what the tap loads, as a user does before the next tap. */
    fun click(text: String) { node(text).config[SemanticsActions.OnClick].action!!(); Host.advance(16); Host.until { "加载中..." !in texts() } }
    /** The slider whose range ends at [max]. */
    fun slide(max: Float, value: Float) {
        Host.nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == max }
            .config[SemanticsActions.SetProgress].action!!(value)
        Host.advance(32)
    }
    val long = (1..300).joinToString("\n") { "第 $it 行 line" }
    fun scrolled() = Host.nodes().first { SemanticsProperties.VerticalScrollAxisRange in it.config }
        .config[SemanticsProperties.VerticalScrollAxisRange].value()
    fun center(text: String) = node(text).boundsInWindow.center

    private var downAt = 0L
    fun touch(action: Int, at: List<Offset>) {
        val now = SystemClock.uptimeMillis(); if (action == MotionEvent.ACTION_DOWN) downAt = now
        val props = Array(at.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(at.size) { i -> MotionEvent.PointerCoords().apply { x = at[i].x; y = at[i].y; pressure = 1f; size = 1f } }
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(downAt, now, action, at.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        Host.advance(16)
    }
    fun drag(from: Offset, by: Offset, steps: Int = 10) {
        touch(MotionEvent.ACTION_DOWN, listOf(from))
        for (i in 1..steps) touch(MotionEvent.ACTION_MOVE, listOf(from + by * (i / steps.toFloat())))
        touch(MotionEvent.ACTION_UP, listOf(from + by))
    }
    /** Two fingers around [c], [from] px apart, moved to [to] px apart. */
    fun pinch(c: Offset, from: Float, to: Float) {
        fun two(d: Float) = listOf(c - Offset(d / 2, 0f), c + Offset(d / 2, 0f))
        touch(MotionEvent.ACTION_DOWN, two(from).take(1))
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), two(from))
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, two(from + (to - from) * i / 10))
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), two(to))
        touch(MotionEvent.ACTION_UP, two(to).take(1))
    }
}
