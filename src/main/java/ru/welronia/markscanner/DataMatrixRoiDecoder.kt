/*
 * Finds likely DataMatrix regions in a camera frame with OpenCV and decodes only those regions
 * with zxing-cpp. Each call to read copies the luma plane, builds a reduced mask to locate blobs,
 * maps chosen boxes back to the full-size rotated frame and collects only successful DataMatrix
 * results. Two pieces of state carry across calls: a cursor into the size-ordered candidate list
 * and a geometry key that resets the cursor. A third, the unavailable flag, makes every later call
 * return an empty list once set.
 */
package ru.welronia.markscanner

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import zxingcpp.BarcodeReader
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Детектор DataMatrix-кандидатов и декод по вырезанным ROI через zxing-cpp.
 *
 * Конвейер на кадр:
 *  1. luma из cropRect → поворот по rotationDegrees → resize ≤ 640 px →
 *     morph gradient → Otsu → morph close;
 *  2. findContours → кандидаты с не слишком вытянутым bbox, достаточной
 *     сплошностью и адекватным размером;
 *  3. в ПОВЁРНУТОМ кадре вырезаем каждого кандидата с отступом и отдаём
 *     декодеру; в результат попадает смещение ROI в повёрнутом кадре.
 *
 * Вся работа укладывается в бюджет [BUDGET_MS].
 * После ошибки фича отключается до конца жизни объекта.
 */
internal class DataMatrixRoiDecoder {

    /**
     * Index into the area-sorted candidate list where the next frame starts its walk; it only
     * means something while the frame geometry stays the same.
     */
    private var candidateCursor = 0

    /**
     * Key built from frame size, crop rectangle and rotation; when it changes, the old cursor
     * position no longer matches the candidate order, so it is reset.
     */
    private var frameGeometry: String? = null

    // OpenCV инициализируется лениво, при первом кадре.
    private var initialized = false

    /**
     * Set when OpenCV fails to load or any step throws; nothing in this class clears it again.
     */
    private var unavailable = false

    fun isAvailable(): Boolean = !unavailable

    /**
     * Returns one RoiRead per region that produced a valid result, or an empty list. isEnabled is
     * checked again at every budget check, so the caller can stop work partway through a frame.
     */
    fun read(image: ImageProxy, decoder: BarcodeReader, isEnabled: () -> Boolean): List<RoiRead> {
        val reads = ArrayList<RoiRead>()
        if (unavailable || !isEnabled()) return reads

        val startedAt = SystemClock.elapsedRealtime()
        // Все созданные Mat освобождаются в finally в обратном порядке.
        val mats = ArrayList<Mat>()
        // Contours come from findContours and are not registered through own, so they are released
        // in their own loop.
        val contours = ArrayList<MatOfPoint>()

        try {
            if (!initialized) {
                if (!OpenCVLoader.initLocal()) {
                    unavailable = true
                    Log.w("DataMatrixROI", "OpenCV недоступен; продолжаем обычный ZXing")
                    return reads
                }
                initialized = true
            }
            if (!hasTimeLeft(isEnabled, startedAt)) return reads

            val crop = image.cropRect
            val geometry = "${image.width}x${image.height}/$crop/${image.imageInfo.rotationDegrees}"
            if (geometry != frameGeometry) {
                candidateCursor = 0
                frameGeometry = geometry
            }
            val plane = image.planes[0]
            // Reading uses a duplicate so changing its position leaves the image's own buffer
            // position untouched.
            val buffer = plane.buffer.duplicate()
            val width = crop.width()
            val height = crop.height()
            if (width <= 0 || height <= 0) return reads

            // Tightly packed luma, one byte per pixel; a 640x480 crop gives 307200 bytes.
            val yBytes = ByteArray(width * height)
            for (row in 0 until height) {
                // Example: crop.top=10, crop.left=4, rowStride=1280, pixelStride=1 gives offset
                // 12804 for the first row.
                val start = (crop.top + row) * plane.rowStride + crop.left * plane.pixelStride
                // With a stride of 1 the row is bulk copied; otherwise each pixel is read at its
                // own absolute index.
                if (plane.pixelStride == 1) {
                    buffer.position(start)
                    buffer.get(yBytes, row * width, width)
                } else {
                    for (col in 0 until width) {
                        yBytes[row * width + col] = buffer[start + plane.pixelStride * col]
                    }
                }
            }
            var rotated = own(mats, Mat(height, width, CvType.CV_8UC1))
            rotated.put(0, 0, yBytes)

            if (image.imageInfo.rotationDegrees != 0) {
                val turned = own(mats, Mat())
                // Any rotation other than 90, 180 or 270 makes the method return without results;
                // the mats created so far are still released in finally.
                val rotation = when (image.imageInfo.rotationDegrees) {
                    90 -> Core.ROTATE_90_CLOCKWISE
                    180 -> Core.ROTATE_180
                    270 -> Core.ROTATE_90_COUNTERCLOCKWISE
                    else -> return reads
                }
                Core.rotate(rotated, turned, rotation)
                rotated = turned
            }

            if (!hasTimeLeft(isEnabled, startedAt)) return reads

            // масштаб только для детектора
            val scale = min(1.0, 640.0 / max(rotated.cols(), rotated.rows()))
            val small = own(mats, Mat())
            Imgproc.resize(rotated, small, Size(), scale, scale, Imgproc.INTER_AREA)

            val mask = own(mats, Mat())
            val gradientKernel = own(mats, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0)))
            val closeKernel = own(mats, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0)))
            // The gradient brings out dense module edges, Otsu chooses the threshold itself so the
            // 0.0 argument is ignored, and closing merges the edges into solid blobs.
            Imgproc.morphologyEx(small, mask, Imgproc.MORPH_GRADIENT, gradientKernel)
            Imgproc.threshold(mask, mask, 0.0, 255.0, Imgproc.THRESH_OTSU)
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, closeKernel)

            if (!hasTimeLeft(isEnabled, startedAt)) return reads

            Imgproc.findContours(mask, contours, own(mats, Mat()), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)

            val candidates = ArrayList<Rect>()
            for (contour in contours) {
                val rect = Imgproc.boundingRect(contour)
                val area = rect.width.toDouble() * rect.height
                // max(1, ...) keeps a zero-width box from dividing by zero.
                val aspectRatio = max(rect.width, rect.height).toDouble() / max(1, min(rect.width, rect.height))
                // Rejects boxes whose short side is under 16 px of the reduced image, that are
                // longer than 6.5:1, that cover over 85% of the frame, or where the contour fills
                // less than 20% of its box.
                if (min(rect.width, rect.height) < 16) continue
                if (aspectRatio > 6.5) continue
                if (area > small.total() * 0.85) continue
                if (Imgproc.contourArea(contour) / area < 0.2) continue
                candidates.add(rect)
            }

            val candidatesList = candidates.sortedByDescending { it.width.toLong() * it.height }
            val selected = ArrayList<Rect>()
            // Factors map reduced coordinates back to the rotated frame; with scale 0.5 both are
            // 2.0.
            val scaleHorizontal = rotated.cols().toDouble() / small.cols()
            val scaleVertical = rotated.rows().toDouble() / small.rows()
            // Обход начинается с позиции курсора, чтобы от кадра к кадру
            // пробовать разных кандидатов.
            val startIndex = if (candidatesList.isNotEmpty()) candidateCursor % candidatesList.size else 0
            for (step in 0 until candidatesList.size) {
                if (!hasTimeLeft(isEnabled, startedAt)) break
                // At most 10 regions are taken per frame.
                if (selected.size >= 10) break
                val i = (startIndex + step) % candidatesList.size
                val c = candidatesList[i]
                // Padding is 12% of the side but at least 4 px in reduced units; a width of 50
                // gives 6.
                val pad = max(4.0, c.width * 0.12)
                val vpad = max(4.0, c.height * 0.12)
                // Start edges round down and end edges round up, then both are clamped. Example:
                // x=20, width=50, pad=6, factor 2.0 gives x0=28 and x1=152.
                val x0 = ((c.x - pad) * scaleHorizontal).toInt().coerceAtLeast(0)
                val y0 = ((c.y - vpad) * scaleVertical).toInt().coerceAtLeast(0)
                val x1 = ceil((c.x + c.width + pad) * scaleHorizontal).toInt()
                    .coerceAtMost(rotated.cols())
                val y1 = ceil((c.y + c.height + vpad) * scaleVertical).toInt()
                    .coerceAtMost(rotated.rows())
                val roi = Rect(x0, y0, x1 - x0, y1 - y0)
                // Oversized regions are skipped without being selected and without moving the
                // cursor; exactly 1,200,000 pixels is still allowed.
                if (roi.width.toLong() * roi.height > MAX_ROI_PIXELS) continue

                // A region counts as a duplicate when its intersection with an already selected
                // one is more than 70% of the smaller area.
                val dup = selected.any { sel ->
                    val interX = max(0, min(sel.x + sel.width, x1) - max(sel.x, x0))
                    val interY = max(0, min(sel.y + sel.height, y1) - max(sel.y, y0))
                    val inter = interX.toLong() * interY
                    inter > min(sel.area(), roi.area()) * 0.70
                }
                if (dup) continue

                // Следующий кадр начинает обход после последнего взятого кандидата.
                candidateCursor = (i + 1) % candidatesList.size
                selected.add(roi)

                if (!hasTimeLeft(isEnabled, startedAt)) break

                val roiBitmap = Bitmap.createBitmap(roi.width, roi.height, Bitmap.Config.ARGB_8888)
                try {
                    // The submat views the rotated data and is released as soon as the bitmap is
                    // filled.
                    val subMat = rotated.submat(roi)
                    try {
                        Utils.matToBitmap(subMat, roiBitmap)
                    } finally {
                        subMat.release()
                    }

                    // Results gathered so far are returned; the inner finally still recycles the
                    // bitmap.
                    if (!hasTimeLeft(isEnabled, startedAt)) return reads

                    // Keeps only error-free DataMatrix results that carry a non-empty byte array.
                    val results = decoder.read(roiBitmap).filter {
                        it.error == null && it.format == BarcodeReader.Format.DATA_MATRIX &&
                                it.bytes?.isNotEmpty() == true
                    }
                    if (results.isNotEmpty())
                        // The offset is in rotated-frame coordinates, so the caller can place
                        // results relative to the whole frame.
                        reads.add(RoiRead(results, roi.x, roi.y))
                } finally {
                    roiBitmap.recycle()
                }
            }
        } catch (e: LinkageError) {
            unavailable = true
            Log.w("DataMatrixROI", "Ошибка загрузки OpenCV; продолжаем обычный ZXing")
        } catch (e: Exception) {
            unavailable = true
            Log.w("DataMatrixROI", "ROI отключён после ошибки; продолжаем обычный ZXing")
        } finally {
            contours.forEach { it.release() }
            // Reverse order releases later mats before the ones they were derived from.
            mats.asReversed().forEach(Mat::release)
        }
        return reads
    }

    private fun own(list: MutableList<Mat>, mat: Mat): Mat {
        list.add(mat)
        return mat
    }

    /**
     * False as soon as the caller disables the feature or more than BUDGET_MS have passed since
     * startedAt.
     */
    private fun hasTimeLeft(isEnabled: () -> Boolean, startedAt: Long): Boolean =
        isEnabled() && SystemClock.elapsedRealtime() - startedAt < BUDGET_MS

    private companion object {
        const val BUDGET_MS = 120L
        const val MAX_ROI_PIXELS = 1_200_000L
    }
}
