/*
 * Checks the text viewer. Charsets come from a BOM for UTF-8, UTF-16LE and UTF-16BE, and otherwise
 * UTF-8 is tried before GB18030. Pinch zoom is clamped to 0.50x–3.00x. Tapping and dragging the
 * scroll bar moves the text. Each file's zoom and position are kept, and the position is stored in
 * text_state under "<uri>_pos".
 */
package privodex.com.wxsp

import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import privodex.com.wxsp.stubs.FolderProvider
import privodex.com.wxsp.stubs.Host

class TextTest : AppTest() {

    @Test fun charsetsByBomElseUtf8ElseGb18030() {
        launch(file("plain.txt", "普通 UTF-8".toByteArray()))
        see("普通 UTF-8")
        open(file("bom8.txt", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "带 BOM".toByteArray()))
        see("带 BOM"); assertTrue(texts().toString(), "带 BOM" in texts())
        open(file("le.txt", byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "小端".toByteArray(Charsets.UTF_16LE)))
        see("小端")
        open(file("be.txt", byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + "大端".toByteArray(Charsets.UTF_16BE)))
        see("大端")
        // GBK bytes are not valid UTF-8, so only the GB18030 fallback can read them; GBK is a
        // subset of GB18030.
        open(file("gbk.txt", "国标编码".toByteArray(charset("GBK"))))
        see("国标编码")
    }

    @Test fun zoomLimitsScrollBarAndSavedStatePerFile() {
        val first = file("long.txt", long.toByteArray())
        launch(first)
        see("第 1 行")
        val middle = content().center
        // Three spreads of 4x each end at the 3.00x cap, and three pinches of 0.25x each end at
        // the 0.50x floor.
        repeat(3) { pinch(middle, 100f, 400f) }
        see("3.00x")
        repeat(3) { pinch(middle, 300f, 75f) }
        see("0.50x")
        slide(3f, 2f)
        // A point 10 in from the right edge, (height − 220) / 2 below the top, is on the scroll
        // bar. A tap there alone must move the scroll past 1000.
        val bar = Offset(content().right - 10, content().top + (content().height - 220) / 2)
        touch(MotionEvent.ACTION_DOWN, listOf(bar)); touch(MotionEvent.ACTION_UP, listOf(bar))
        Host.advance(100)
        val half = scrolled()
        assertTrue("$half", half > 1000)
        drag(bar, Offset(0f, 100f))
        val dragged = scrolled()
        assertTrue("$dragged > $half", dragged > half)
        val prefs = Host.app.getSharedPreferences("text_state", 0)
        // The stored position is the scroll value cut to an Int.
        assertEquals(dragged.toInt(), prefs.getInt("${FolderProvider.uri(first)}_pos", 0))
        // A new file starts at 1.00x. Going back to the first file with ◀ restores its 2.00x and
        // its dragged position.
        open(file("other.txt", long.toByteArray()))
        see("2 / 2"); see("1.00x")
        click("◀")
        see("2.00x")
        assertTrue(Host.until { scrolled() == dragged })
    }
}
