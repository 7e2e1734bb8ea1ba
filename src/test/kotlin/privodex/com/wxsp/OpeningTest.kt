package privodex.com.wxsp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import privodex.com.wxsp.stubs.FolderProvider
import java.io.File

class OpeningTest : AppTest() {
    /** Taps ＋ and answers the picker as the documents UI does: the picked Uris, or nothing. */
    private fun pick(vararg files: File) {
        click("＋")
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", asked.intent.action to asked.intent.type)
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val uris = files.map(FolderProvider::uri)
        // With no files this answers RESULT_CANCELED with no data, as a picker does on back.
        // Otherwise the first Uri starts the ClipData and the rest are added as items.
        val result = if (uris.isEmpty()) null else Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(asked.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    @Test fun pickedFilesJoinTheListWithoutRepeats() {
        val (a, b, c) = listOf("a", "b", "c").map { png("$it.png", 40, 20) }
        launch(a)
        see("1 / 1")
        open(b)
        see("2 / 2")
        // b is already open, so only c is added: the label reads 2 / 3 and stays on b.
        pick(b, c)
        see("2 / 3  放大")
        pick()
        // Gives real time for any work the cancelled result might start, before checking that the
        // label did not change.
        Thread.sleep(100)
        see("2 / 3  放大")
        click("◀"); see("1 / 3  放大")
        assertFalse(enabled("◀")); assertTrue(enabled("▶"))
        click("▶"); click("▶"); see("3 / 3  放大")
        assertFalse(enabled("▶"))
        click("✕")
        see("无限视屏")
        // ✕ emptied the list, so picking a alone gives 1 / 1.
        pick(a)
        see("1 / 1  放大")
    }
}
