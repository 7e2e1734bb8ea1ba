package privodex.com.wxsp

import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import privodex.com.wxsp.stubs.Host
import java.io.File

class PdfTest : AppTest() {
    /** Pages 2000 x 1000 pt, each with a block of its colour and a white margin. */
    private fun pdf(vararg colours: java.awt.Color) = File(dir, "pages.pdf").also { f ->
        PDDocument().use { doc ->
            for (c in colours) {
                val page = PDPage(PDRectangle(2000f, 1000f)).also(doc::addPage)
                PDPageContentStream(doc, page).use { it.setNonStrokingColor(c); it.addRect(500f, 250f, 1000f, 500f); it.fill() }
            }
            doc.save(f)
        }
    }

    @Test fun pagesTurnAndRenderOnWhite() {
        launch(pdf(java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE))
        see("第 1 / 3 页")
        // the page shown and its neighbour, prefetched
        assertTrue(Host.until { activity.pdfCache.get(0) != null && activity.pdfCache.get(1) != null })
        val first = activity.pdfCache.get(0)
        assertEquals(1536 to 768, first.width to first.height)
        assertEquals(Color.RED, first.getPixel(768, 384))
        assertEquals(Color.WHITE, first.getPixel(10, 10))
        slide(10f, 3f)
        click("▶"); see("第 2 / 3 页  放大: 1.00x")
        assertTrue(Host.until { activity.pdfCache.get(2) != null })
        click("▶"); see("第 3 / 3 页")
        assertEquals(Color.BLUE, activity.pdfCache.get(2).getPixel(768, 384))
        assertFalse(enabled("▶"))
        click("◀"); see("第 2 / 3 页")
    }

    @Test fun fileThatIsNotPdfCannotBeOpened() {
        launch(file("broken.pdf", "not a pdf".toByteArray()))
        see("无法打开此文件")
    }
}
