/*
 * Stand-in for Android's android.graphics.pdf.PdfRenderer, whose renderer (PDFium) is a native
 * library that Robolectric does not run. It keeps the members the app calls and renders the pages
 * through Apache PDFBox (org.apache.pdfbox:pdfbox) into the Bitmap the caller passes.
 */
package pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/** Like Android's, it owns the descriptor once constructed and closes it on close. */
class PdfRenderer(private val input: ParcelFileDescriptor) : Closeable {
    private val document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    private val renderer = PDFRenderer(document)

    val pageCount: Int get() = document.numberOfPages

    fun openPage(index: Int): Page = Page(this, index)

    override fun close() {
        document.close()
        input.close()
    }

    class Page internal constructor(private val pdf: PdfRenderer, private val index: Int) : Closeable {
        private val box = pdf.document.getPage(index).let { page ->
            if (page.rotation % 180 == 0) page.cropBox.width to page.cropBox.height
            else page.cropBox.height to page.cropBox.width
        }

        /** In points, as Android's. */
        val width: Int = box.first.toInt()
        val height: Int = box.second.toInt()

        /** Draws the page over the bitmap's pixels; without a transform it fills the bitmap. */
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val w = destination.width
            val h = destination.height
            val values = FloatArray(9)
            (transform ?: Matrix().apply { setScale(w / box.first, h / box.second) }).getValues(values)
            // PDFBox clears the page with the background colour first: it draws on a transparent
            // layer, which then goes over the bitmap's pixels.
            val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val graphics = layer.createGraphics()
            try {
                graphics.background = Color(0, 0, 0, 0)
                destClip?.let { graphics.clip(Rectangle(it.left, it.top, it.width(), it.height())) }
                graphics.transform(
                    AffineTransform(
                        values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], values[Matrix.MSKEW_X],
                        values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y],
                    ),
                )
                pdf.renderer.renderPageToGraphics(index, graphics)
            } finally {
                graphics.dispose()
            }
            val pixels = IntArray(w * h)
            destination.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, w, h, pixels, 0, w)
            image.createGraphics().apply { drawImage(layer, 0, 0, null) }.dispose()
            image.getRGB(0, 0, w, h, pixels, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        override fun close() = Unit

        companion object {
            const val RENDER_MODE_FOR_DISPLAY = 1
        }
    }
}
