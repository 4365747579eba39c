/*
 * Stand-in for zxing-cpp's Android reader (io.github.zxing-cpp:android), whose decoder is a native
 * library built for Android devices only. It keeps the members the app calls and decodes through
 * ZXing's Java library (com.google.zxing:core). Like zxing-cpp's, it returns every symbol in the
 * image wherever it stands, up to maxNumberOfSymbols.
 */
package zxingcpp

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class BarcodeReader(var options: Options = Options()) {
    enum class Format(internal val zxing: BarcodeFormat) { DATA_MATRIX(BarcodeFormat.DATA_MATRIX), QR_CODE(BarcodeFormat.QR_CODE) }

    enum class TextMode { PLAIN }

    enum class Binarizer { LOCAL_AVERAGE, GLOBAL_HISTOGRAM }

    data class Options(
        var formats: Set<Format> = emptySet(),
        var tryHarder: Boolean = true,
        var tryRotate: Boolean = true,
        var tryInvert: Boolean = true,
        var tryDownscale: Boolean = true,
        var binarizer: Binarizer = Binarizer.LOCAL_AVERAGE,
        var maxNumberOfSymbols: Int = 255,
        var textMode: TextMode = TextMode.PLAIN,
    )

    class Position(val topLeft: Point, val topRight: Point, val bottomRight: Point, val bottomLeft: Point)

    /** Decoding errors are never returned, so error is always null. */
    class Error

    class Result(
        val format: Format,
        val bytes: ByteArray?,
        val text: String?,
        val position: Position,
        val symbologyIdentifier: String,
        val error: Error? = null,
    )

    /** Reads the luminance (Y) plane of a YUV_420_888 camera frame. */
    fun read(image: ImageProxy): List<Result> {
        check(image.format == ImageFormat.YUV_420_888)
        val plane = image.planes[0]
        val buffer = plane.buffer.duplicate().apply { rewind() }
        val width = image.width
        val height = image.height
        val luminance = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                luminance[y * width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
            }
        }
        return read(PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))
    }

    fun read(bitmap: Bitmap): List<Result> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return read(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }

    /**
     * ZXing's Java detectors find one symbol around the image's centre, so after the whole image
     * each dark blob that may be a symbol is cut out with a margin and read on its own: this finds
     * every symbol wherever it stands, as many as a sheet of labels holds.
     */
    private fun read(source: LuminanceSource): List<Result> {
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.map { it.zxing },
            DecodeHintType.TRY_HARDER to options.tryHarder,
        )
        val sources = if (options.tryInvert) listOf(source, source.invert()) else listOf(source)
        for (candidate in sources) {
            val found = LinkedHashMap<String, Result>()
            decode(candidate, hints)?.let { found[it.text] = it.toResult(0, 0) }
            for (box in blobs(candidate)) {
                if (found.size >= options.maxNumberOfSymbols) break
                val window = candidate.crop(box.left, box.top, box.width(), box.height())
                decode(window, hints)?.let { found.getOrPut(it.text) { it.toResult(box.left, box.top) } }
            }
            if (found.isNotEmpty()) return found.values.toList()
        }
        return emptyList()
    }

    /**
     * Boxes, with a margin, around the image's dark blobs that may be symbols. Dark pixels are
     * marked on a grid of cells 1/100 of the image's short side, and marked cells up to two apart
     * are joined: a symbol's modules make one blob, and symbols further apart stay apart.
     */
    private fun blobs(source: LuminanceSource): List<Rect> {
        val black = HybridBinarizer(source).blackMatrix
        val cell = maxOf(4, minOf(source.width, source.height) / 100)
        val columns = (source.width + cell - 1) / cell
        val rows = (source.height + cell - 1) / cell
        val dark = BooleanArray(columns * rows)
        for (y in 0 until source.height) for (x in 0 until source.width) {
            if (black[x, y]) dark[y / cell * columns + x / cell] = true
        }
        val boxes = mutableListOf<Rect>()
        for (start in dark.indices) {
            if (!dark[start]) continue
            dark[start] = false
            val blob = Rect(start % columns, start / columns, start % columns, start / columns)
            val pending = ArrayDeque(listOf(start))
            while (pending.isNotEmpty()) {
                val at = pending.removeLast()
                blob.union(at % columns, at / columns)
                for (y in maxOf(0, at / columns - 2)..minOf(rows - 1, at / columns + 2)) {
                    for (x in maxOf(0, at % columns - 2)..minOf(columns - 1, at % columns + 2)) {
                        if (dark[y * columns + x]) pending += y * columns + x
                        dark[y * columns + x] = false
                    }
                }
            }
            // A blob under two cells a side, or four times longer than wide (a line of text), is no symbol.
            val (width, height) = blob.width() + 1 to blob.height() + 1
            if (minOf(width, height) < 2 || maxOf(width, height) > 4 * minOf(width, height)) continue
            // Cells up to two away from a blob are light, so a margin of two cells is a quiet zone.
            boxes += Rect(
                maxOf(0, (blob.left - 2) * cell),
                maxOf(0, (blob.top - 2) * cell),
                minOf(source.width, (blob.right + 3) * cell),
                minOf(source.height, (blob.bottom + 3) * cell),
            )
        }
        return boxes
    }

    private fun decode(source: LuminanceSource, hints: Map<DecodeHintType, Any>): com.google.zxing.Result? {
        val binary = BinaryBitmap(
            when (options.binarizer) {
                Binarizer.LOCAL_AVERAGE -> HybridBinarizer(source)
                Binarizer.GLOBAL_HISTOGRAM -> GlobalHistogramBinarizer(source)
            },
        )
        return try {
            MultiFormatReader().decode(binary, hints)
        } catch (_: ReaderException) {
            // ZXing's QR detector tries only the three likeliest finder patterns, which misses
            // one or two clean QR codes in a hundred; zxing-cpp, like ZXing's multi reader, tries
            // other sets of them too.
            if (Format.QR_CODE !in options.formats) return null
            try {
                QRCodeMultiReader().decodeMultiple(binary, hints).first()
            } catch (_: ReaderException) {
                null
            }
        }
    }

    private fun com.google.zxing.Result.toResult(left: Int, top: Int): Result {
        val points = resultPoints.filterNotNull().map { Point(it.x.toInt() + left, it.y.toInt() + top) }
        val symbology = resultMetadata?.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER) as? String ?: ""
        // ZXing writes the leading FNC1 of a GS1 symbol as GS; ]d2 already says it is GS1.
        val content = if (symbology == "]d2") text.removePrefix("\u001D") else text
        return Result(
            format = Format.entries.first { it.zxing == barcodeFormat },
            bytes = content.toByteArray(Charsets.ISO_8859_1),
            text = content,
            position = Position(
                topLeft = points.minBy { it.x + it.y },
                topRight = points.maxBy { it.x - it.y },
                bottomRight = points.maxBy { it.x + it.y },
                bottomLeft = points.minBy { it.x - it.y },
            ),
            symbologyIdentifier = symbology,
        )
    }
}
