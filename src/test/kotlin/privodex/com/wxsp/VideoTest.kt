/*
 * Checks video playback in a VideoView. The video plays looped from the position saved in
 * video_state under the file's Uri, with a mm:ss label. The tests cover pause and play, seeking
 * with the slider, and saving the position on pause, on activity pause and on a switch to another
 * file.
 */
package privodex.com.wxsp

import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import privodex.com.wxsp.stubs.FolderProvider
import privodex.com.wxsp.stubs.Host

class VideoTest : AppTest() {
    private val prefs get() = Host.app.getSharedPreferences("video_state", 0)
    /**
     * Writes a file with the given name and seeds [savedMs] as the saved position for its Uri.
     */
    private fun video(name: String, savedMs: Int) = file(name, byteArrayOf(0, 0, 0, 0x18) + "ftypmp42".toByteArray())
        .also { prefs.edit().putInt(FolderProvider.uri(it).toString(), savedMs).commit() }
    private fun saved(name: String) = prefs.getInt(FolderProvider.uri(java.io.File(dir, name)).toString(), -1)

    @Test fun playerControlsAndSavedPositions() {
        launch(video("a.mp4", 20_000))
        assertTrue(Host.until { Host.views(VideoView::class.java).isNotEmpty() })
        // Prepares a 60 s video, and the label must start at the seeded 20 s.
        val player = Host.prepareVideo(60_000)!!
        see("00:20 / 01:00")
        assertTrue(player.isLooping && player.isPlaying)
        Host.advance(2000)
        see("00:22 / 01:00")
        click("⏸")
        assertFalse(player.isPlaying)
        assertEquals(player.currentPosition, saved("a.mp4"))
        click("▶")
        assertTrue(player.isPlaying)
        // The seek slider's range ends at 1, so 0.5 of 60,000 ms is 30,000 ms, allowed to be 100
        // ms off.
        slide(1f, 0.5f)
        see("00:30 / 01:00")
        assertEquals(30_000f, player.currentPosition.toFloat(), 100f)
        controller.pause()
        assertEquals(player.currentPosition, saved("a.mp4"))
        controller.resume()
        Host.advance(1500)
        val leftAt = player.currentPosition
        // Opening b saves a's position. b's seeded 59,500 ms, half a second before the end, is not
        // used, and b plays from under 1 s.
        open(video("b.mp4", 59_500))
        assertEquals(leftAt, saved("a.mp4"))
        assertTrue(Host.until { Host.views(VideoView::class.java).any { shadowOf(it).videoURIString.endsWith("b.mp4") } })
        val second = Host.prepareVideo(60_000)!!
        see("00:00 / 01:00")
        assertTrue(second.currentPosition < 1000)
    }
}
