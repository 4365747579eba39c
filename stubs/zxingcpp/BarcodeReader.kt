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
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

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

    private fun read(source: LuminanceSource): List<Result> {
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.map { it.zxing },
            DecodeHintType.TRY_HARDER to options.tryHarder,
        )
        val sources = if (options.tryInvert) listOf(source, source.invert()) else listOf(source)
        for (candidate in sources) {
            val binary = BinaryBitmap(
                when (options.binarizer) {
                    Binarizer.LOCAL_AVERAGE -> HybridBinarizer(candidate)
                    Binarizer.GLOBAL_HISTOGRAM -> GlobalHistogramBinarizer(candidate)
                },
            )
            val found = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).toList()
            } catch (_: NotFoundException) {
                emptyList()
            }
            if (found.isNotEmpty()) {
                return found.distinctBy { it.text }.take(options.maxNumberOfSymbols).map { it.toResult() }
            }
        }
        return emptyList()
    }

    private fun com.google.zxing.Result.toResult(): Result {
        val points = resultPoints.filterNotNull().map { Point(it.x.toInt(), it.y.toInt()) }
        return Result(
            format = Format.entries.first { it.zxing == barcodeFormat },
            bytes = text.toByteArray(Charsets.ISO_8859_1),
            text = text,
            position = Position(
                topLeft = points.minBy { it.x + it.y },
                topRight = points.maxBy { it.x - it.y },
                bottomRight = points.maxBy { it.x + it.y },
                bottomLeft = points.minBy { it.x - it.y },
            ),
            symbologyIdentifier = resultMetadata?.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER) as? String ?: "",
        )
    }
}
