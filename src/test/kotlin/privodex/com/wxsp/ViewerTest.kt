/*
 * Checks the viewer's main paths. The tests cover image decoding and its error text, and the
 * choice of viewer by type and content. They also check image zoom, pan, reset and the minimap,
 * when ◎ is enabled, and how the file list and index come back from saved state.
 */
package privodex.com.wxsp

import android.os.Bundle
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.robolectric.Shadows.shadowOf
import privodex.com.wxsp.stubs.FolderProvider
import privodex.com.wxsp.stubs.Host

class ViewerTest : AppTest() {
    @Test fun loadingThenErrorForUndecodableImage() {
        launch()
        open(png("big.png", 4000, 3000))
        // The 4000 x 3000 image must show 加载中... while it decodes. It ends as 2000 x 1500, half of
        // each side, which fits within 2048.
        assertTrue(Host.until { "加载中..." in texts() })
        see("放大: 1.00x")
        assertEquals(2000 to 1500, activity.currentBitmap!!.width to activity.currentBitmap!!.height)
        // 64 bytes counting up from 0 hold no image, so the error text shows.
        open(file("broken.png", ByteArray(64) { it.toByte() }))
        see("无法打开此文件")
    }

    @Test fun typeChoosesTheViewer() {
        // HTML goes to a WebView that loads the content Uri, and 2x on the slider with range end 3
        // sets textZoom to 200.
        launch(file("page.html", "<html><body>hi</body></html>".toByteArray()))
        val web = Host.views(WebView::class.java).single()
        assertEquals(FolderProvider.uri(File(dir, "page.html")).toString(), shadowOf(web).lastLoadedUrl)
        slide(3f, 2f)
        assertEquals(200, web.settings.textZoom)
        // image.bin has no image extension but holds PNG bytes, and it opens as an image; junk.bin
        // gets the error text.
        open(File(dir, "image.bin").also { png("image.png", 40, 20).copyTo(it, true) })
        see("2 / 2  放大: 1.00x")
        open(file("junk.bin", "junk".toByteArray()))
        see("无法打开此文件")
    }

    @Test fun imageZoomPanResetAndMinimap() {
        launch(png("wide.png", 400, 200))
        see("1 / 1  放大: 1.00x")
        val middle = content().center
        // Pinch zoom is clamped here at 10.00x and 0.50x.
        repeat(3) { pinch(middle, 100f, 400f) }
        see("放大: 10.00x")
        repeat(3) { pinch(middle, 400f, 100f) }
        see("放大: 0.50x")
        slide(10f, 2f)
        // At 2x, a drag of (1000, 300) stops offsetX at about 205.5 and leaves offsetY at 0.
        drag(middle, Offset(1000f, 300f))
        assertEquals(205.5f, activity.offsetX, 0.5f)
        assertEquals(0f, activity.offsetY)
        click("⟲")
        see("放大: 1.00x"); assertEquals(0f, activity.offsetX)
        slide(10f, 2f)
        // Taps the minimap 30 in from its corner, 72 below the top and 16 in from the right. This
        // moves offsetX to the opposite limit, about −205.5.
        val top = content().top + 72; val right = content().right - 16
        touch(android.view.MotionEvent.ACTION_DOWN, listOf(Offset(right - 30, top + 30)))
        touch(android.view.MotionEvent.ACTION_UP, listOf(Offset(right - 30, top + 30)))
        assertEquals(-205.5f, activity.offsetX, 0.5f)
    }

    @Test fun fixButtonOnlyForImageAndPdf() {
        launch()
        // ◎ stays disabled on the welcome screen. For an image it toggles sensorEnabled.
        assertFalse(enabled("◎"))
        open(png("a.png", 40, 20))
        see("放大: 1.00x")
        click("◎"); assertFalse(activity.sensorEnabled)
        click("◎"); assertTrue(activity.sensorEnabled)
    }

    @Test fun recreationKeepsListAndIndex() {
        launch(png("a.png", 40, 20)); open(png("b.png", 40, 20)); open(png("c.png", 40, 20))
        see("3 / 3"); click("◀"); see("2 / 3")
        // Recreating from saved state keeps 2 / 3. A hand-made state with index 9 in a list of
        // three shows 3 / 3, and an empty list goes back to the welcome screen.
        val state = Bundle().also { controller.saveInstanceState(it).pause().stop().destroy() }
        start(state = state)
        Host.advance(3100)
        see("2 / 3  放大")
        val saved = Bundle().apply { putStringArrayList("imageList", arrayListOf("a.png", "b.png", "c.png").map { FolderProvider.uri(File(dir, it)).toString() }.toCollection(ArrayList())); putInt("currentIndex", 9) }
        start(state = saved)
        Host.advance(3100)
        see("3 / 3  放大")
        start(state = Bundle().apply { putStringArrayList("imageList", arrayListOf()) })
        Host.advance(3100)
        see("无限视屏")
    }
}
