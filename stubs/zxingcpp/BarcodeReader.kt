/*
 * Stand-in for zxing-cpp's Android reader (io.github.zxing-cpp:android), whose decoder is a native
 * library built for Android devices only. It keeps the members the app calls and decodes through
 * ZXing's Java library (com.google.zxing:core).
 */
package zxingcpp

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Point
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
     * ZXing's Java detectors find one symbol around the image's centre, so the image is also read
     * in overlapping windows (halves, then thirds) to find symbols elsewhere and several at once.
     */
    private fun read(source: LuminanceSource): List<Result> {
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.map { it.zxing },
            DecodeHintType.TRY_HARDER to options.tryHarder,
        )
        val sources = if (options.tryInvert) listOf(source, source.invert()) else listOf(source)
        for (candidate in sources) {
            val found = LinkedHashMap<String, Result>()
            for (parts in 1..3) {
                val width = candidate.width / parts
                val height = candidate.height / parts
                for (top in 0..candidate.height - height step maxOf(1, height / 2)) {
                    for (left in 0..candidate.width - width step maxOf(1, width / 2)) {
                        if (found.size >= options.maxNumberOfSymbols) break
                        val window = if (parts == 1) candidate else candidate.crop(left, top, width, height)
                        decode(window, hints)?.let { found.getOrPut(it.text) { it.toResult(left, top) } }
                    }
                }
                if (found.size >= options.maxNumberOfSymbols) break
            }
            if (found.isNotEmpty()) return found.values.toList()
        }
        return emptyList()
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
            null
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
