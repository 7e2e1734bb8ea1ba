/*
 * Checks the PDF viewer against a three-page PDF written with PDFBox. Pages must render into
 * activity.pdfCache at a capped size on white. ▶ and ◀ turn the pages, and the page reached with ◀
 * shows 1.00x. Destroying the activity leaves pdfRenderer null. A file with a .pdf name but no PDF
 * inside shows the error text.
 */
package privodex.com.wxsp

import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import privodex.com.wxsp.stubs.Host
import java.io.File

class PdfTest : AppTest() {
    /** Pages 2000 x 1000 pt, each with a block of its colour and a white margin. */
    private fun pdf(vararg colours: java.awt.Color) = File(dir, "pages.pdf").also { f ->
        PDDocument().use { doc ->
            for (c in colours) {
                // Each page is 2000 x 1000 pt, with its block at x 500–1500 and y 250–750, so the
                // page centre is coloured and the corners are white.
                val page = PDPage(PDRectangle(2000f, 1000f)).also(doc::addPage)
                PDPageContentStream(doc, page).use { it.setNonStrokingColor(c); it.addRect(500f, 250f, 1000f, 500f); it.fill() }
            }
            doc.save(f)
        }
    }

    /** The colour in the middle of the screen, as drawn. */
    private fun shown() = Host.capture(activity).let { it.getPixel(it.width / 2, it.height / 2) }

    @Test fun pagesTurnAndRenderOnWhite() {
        launch(pdf(java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE))
        see("第 1 / 3 页")
        assertTrue(Host.until { activity.pdfCache.get(0) != null })
        val first = activity.pdfCache.get(0)
        // The bitmap is 1536 x 768, which keeps the 2:1 page ratio. Its centre (768, 384) maps to
        // page point (1000, 500), inside the red block. Its pixel (10, 10) maps to about (13, 13),
        // in the white margin.
        assertEquals(1536 to 768, first.width to first.height)
        assertEquals(Color.RED, first.getPixel(768, 384))
        assertEquals(Color.WHITE, first.getPixel(10, 10))
        // at once, while page 2 is still being prefetched
        click("▶"); see("第 2 / 3 页")
        // shown() reads the centre of a captured screen, so this waits for the drawn page and not
        // only for the label.
        assertTrue(Host.until { shown() == Color.GREEN })
        click("▶"); see("第 3 / 3 页")
        assertTrue(Host.until { shown() == Color.BLUE })
        assertFalse(enabled("▶"))
        // Sets 3x on page 3; the page reached with ◀ then reads 1.00x.
        slide(10f, 3f)
        click("◀"); see("第 2 / 3 页  放大: 1.00x")
        // destroying the activity closes the document
        controller.pause().stop().destroy()
        assertNull(activity.pdfRenderer)
    }

    @Test fun fileThatIsNotPdfCannotBeOpened() {
        launch(file("broken.pdf", "not a pdf".toByteArray()))
        see("无法打开此文件")
    }
}
