/*
 * Stand-in for Android's PdfRenderer, which Robolectric lacks (its native calls return nothing):
 * Robolectric shadows of PdfRenderer and PdfRenderer.Page with the members the app calls, handing
 * the work to Apache PDFBox. Registered for every run in src/test/resources/robolectric.properties.
 */
package privodex.com.wxsp.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument
    val renderer by lazy { PDFRenderer(doc) }
    internal var openPage: PdfRenderer.Page? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val channel = FileInputStream(input.fileDescriptor).channel   // the descriptor stays the caller's
        val buf = ByteBuffer.allocate(channel.size().toInt())
        while (buf.hasRemaining() && channel.read(buf, buf.position().toLong()) >= 0) Unit
        doc = try { Loader.loadPDF(buf.array()) } catch (e: IOException) { throw IOException("file not in PDF format or corrupted", e) }
    }

    @Implementation protected fun getPageCount(): Int = doc.numberOfPages

    @Implementation @Synchronized
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(openPage == null) { "Current page not closed" }
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index)).also { openPage = it }
    }

    @Implementation protected fun close() = doc.close()
    @Implementation protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    /** PdfRenderer.Page(PdfRenderer this$0, int index) */
    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) { owner = Shadow.extract(renderer); this.index = index }

    /** In points, crop box with the page's rotation applied, as Android gives them. */
    private val size by lazy {
        val page = owner.doc.getPage(index); val box = page.cropBox
        if (page.rotation % 180 != 0) box.height.toInt() to box.width.toInt() else box.width.toInt() to box.height.toInt()
    }
    @Implementation protected fun getWidth() = size.first
    @Implementation protected fun getHeight() = size.second

    /** Draws the page stretched over the whole bitmap, on top of what the bitmap already holds. */
    @Implementation
    protected fun render(dest: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = dest.width; val h = dest.height
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        page.createGraphics().apply {
            background = Color(0, 0, 0, 0)   // PDFBox clears the page with the background colour
            owner.renderer.renderPageToGraphics(index, this, w / size.first.toFloat(), h / size.second.toFloat())
            dispose()
        }
        val px = IntArray(w * h); dest.getPixels(px, 0, w, 0, 0, w, h)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, px, 0, w) }
        out.createGraphics().apply { composite = AlphaComposite.SrcOver; drawImage(page, 0, 0, null); dispose() }
        out.getRGB(0, 0, w, h, px, 0, w); dest.setPixels(px, 0, w, 0, 0, w, h)
    }

    @Implementation protected fun close() { owner.openPage = null }
    @Implementation protected fun finalize() {}
}
