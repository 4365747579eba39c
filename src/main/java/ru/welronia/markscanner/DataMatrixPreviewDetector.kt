/*
 * Samples camera frames at a limited rate, copies a downscaled luma image of each accepted frame,
 * and searches it for boxy, high-contrast regions on one worker thread. offer throttles and copies
 * the frame, detect runs the OpenCV pipeline, hands ranked candidates to DataMatrixRoiPreview and
 * scales its result to full-crop size, and callbackExecutor delivers that result to onRoi. The
 * busy flag admits at most one frame from acceptance until its result is delivered or dropped.
 */
package ru.welronia.markscanner

import android.graphics.RectF
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import androidx.camera.view.transform.OutputTransform
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

internal class DataMatrixPreviewDetector(
    private val enabled: () -> Boolean,
    private val callbackExecutor: Executor,
    private val onRoi: (FloatArray?, OutputTransform?) -> Unit,
) : AutoCloseable {
    /**
     * Holds its own copy of the pixels, so detect never reads the ImageProxy; width and height
     * describe the copy, fullWidth and fullHeight the crop rect.
     */
    private data class Snapshot(
        val pixels: ByteArray,
        val width: Int,
        val height: Int,
        val fullWidth: Int,
        val fullHeight: Int,
        val rotation: Int,
        val capturedAt: Long,
    )

    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    private val busy = AtomicBoolean(false)

    private val closed = AtomicBoolean(false)

    private val preview = DataMatrixRoiPreview()

    /**
     * Read and written only inside detect, on the single worker thread.
     */
    private var initialized = false

    /**
     * Set when OpenCV fails to load or link; offer then refuses every later frame.
     */
    @Volatile
    private var unavailable = false

    /**
     * Crop width, height and rotation of the last processed frame.
     */
    private var lastShape: Triple<Int, Int, Int>? = null

    private var nextAt = 0L

    fun offer(image: ImageProxy, transform: () -> OutputTransform?) {
        val now = SystemClock.elapsedRealtime()
        // compareAndSet is checked last, so busy is claimed only after every other check passes;
        // each later exit must reset it.
        if (closed.get() || unavailable || !enabled() || now < nextAt || !busy.compareAndSet(false, true)) {
            return
        }
        // Set before processing, so a failing frame still delays the next one by INTERVAL_MS.
        nextAt = now + INTERVAL_MS
        try {
            val source = image.cropRect
            // Caps the longest side at MAX_SIDE and never enlarges: a 1280x720 crop gives scale
            // 0.3 and a 384x216 copy.
            val scale = min(1.0, MAX_SIDE.toDouble() / max(source.width(), source.height()))
            val width = max(1, (source.width() * scale).toInt())
            val height = max(1, (source.height() * scale).toInt())
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            // Nearest-neighbour downscale of the luma plane inside the crop rect
            val pixels = ByteArray(width * height)
            for (targetY in 0 until height) {
                // Samples at each target pixel's centre: with 720 rows into 216, targetY 0 reads
                // row 1 (0.5 x 720 / 216 = 1.67); the clamp keeps samples inside the crop.
                val localY = (((targetY + 0.5) * source.height() / height).toInt()).coerceAtMost(source.height() - 1)
                val rowOffset = (source.top + localY) * plane.rowStride
                for (targetX in 0 until width) {
                    val localX = (((targetX + 0.5) * source.width() / width).toInt()).coerceAtMost(source.width() - 1)
                    pixels[targetY * width + targetX] = buffer.get(rowOffset + (source.left + localX) * plane.pixelStride)
                }
            }
            val snapshot = Snapshot(
                pixels = pixels,
                width = width,
                height = height,
                fullWidth = source.width(),
                fullHeight = source.height(),
                rotation = image.imageInfo.rotationDegrees,
                capturedAt = now,
            )
            // Taken with this frame on the calling thread, so the ROI is paired with the transform
            // that matches it.
            val transformSnapshot = transform()
            worker.execute {
                try {
                    if (!closed.get() && enabled()) {
                        val roi = detect(snapshot)
                        callbackExecutor.execute {
                            try {
                                if (closed.get() || !enabled()) return@execute
                                // A result older than MAX_AGE_MS is reported as null, which clears
                                // the ROI instead of showing a late one.
                                if (SystemClock.elapsedRealtime() - snapshot.capturedAt > MAX_AGE_MS) {
                                    onRoi(null, null)
                                } else {
                                    onRoi(roi, transformSnapshot)
                                }
                            } finally {
                                // busy is freed only after delivery, so the next frame cannot
                                // start before this callback has run.
                                busy.set(false)
                            }
                        }
                        return@execute
                    }
                } catch (e: Throwable) {
                    busy.set(false)
                    throw e
                }
                // Reached when closed or disabled: no callback was queued, so busy is reset here.
                busy.set(false)
            }
        } catch (_: RejectedExecutionException) {
            busy.set(false)
        } catch (_: Exception) {
            busy.set(false)
        }
    }

    /**
     * Returns null when OpenCV is unavailable, the rotation is not 0, 90, 180 or 270,
     * preview.update returns null, or anything throws.
     */
    private fun detect(snapshot: Snapshot): FloatArray? {
        val ownedMats = mutableListOf<Mat>()
        val contours = mutableListOf<MatOfPoint>()
        return try {
            if (!initialized) {
                if (!OpenCVLoader.initLocal()) {
                    unavailable = true
                    return null
                }
                initialized = true
            }
            val shape = Triple(snapshot.fullWidth, snapshot.fullHeight, snapshot.rotation)
            // A new crop size or rotation clears the preview's state.
            if (shape != lastShape) {
                preview.clear()
                lastShape = shape
            }
            val gray = own(ownedMats, Mat(snapshot.height, snapshot.width, CvType.CV_8UC1))
            gray.put(0, 0, snapshot.pixels)
            // A 384x216 copy with rotation 90 becomes 216 wide and 384 tall.
            val oriented = if (snapshot.rotation != 0) {
                val code = when (snapshot.rotation) {
                    90 -> Core.ROTATE_90_CLOCKWISE
                    180 -> Core.ROTATE_180
                    270 -> Core.ROTATE_90_COUNTERCLOCKWISE
                    else -> return null
                }
                own(ownedMats, Mat()).also { Core.rotate(gray, it, code) }
            } else {
                gray
            }
            val binary = own(ownedMats, Mat())
            val smallKernel = own(ownedMats, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0)))
            val largeKernel = own(ownedMats, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0)))
            // Gradient brightens edges, Otsu picks the threshold, and a 5x5 close merges nearby
            // edges into blobs whose outer contours are found.
            Imgproc.morphologyEx(oriented, binary, Imgproc.MORPH_GRADIENT, smallKernel)
            Imgproc.threshold(binary, binary, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
            Imgproc.morphologyEx(binary, binary, Imgproc.MORPH_CLOSE, largeKernel)
            Imgproc.findContours(binary, contours, own(ownedMats, Mat()), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            // Survivors are ranked by area times (0.5 + half the short-to-long side ratio): a
            // square keeps its full area, a 2:1 box three quarters; the top six are kept.
            val candidates = contours.mapNotNull { contour ->
                val box = Imgproc.boundingRect(contour)
                val area = box.width.toDouble() * box.height
                val shortest = minOf(box.width, box.height)
                val aspect = maxOf(box.width, box.height).toDouble() / max(1, shortest)
                val fill = Imgproc.contourArea(contour) / area
                // Rejects boxes under 10 px on a side, longer than 6.5:1, covering over 90% of the
                // image, or less than 30% filled by their contour; kept boxes grow 8% per side,
                // clamped to the image.
                if (
                    shortest < 10 ||
                    aspect > 6.5 ||
                    area > oriented.total() * 0.9 ||
                    fill < 0.30
                ) {
                    null
                } else {
                    contour to RectF(
                        (box.x - box.width * 0.08f).coerceAtLeast(0f),
                        (box.y - box.height * 0.08f).coerceAtLeast(0f),
                        (box.x + box.width * 1.08f).coerceAtMost(oriented.cols().toFloat()),
                        (box.y + box.height * 1.08f).coerceAtMost(oriented.rows().toFloat()),
                    )
                }
            }.sortedByDescending { (_, box) ->
                box.width() * box.height() * ((minOf(box.width(), box.height()) / maxOf(box.width(), box.height())) * 0.5f + 0.5f)
            }.take(6)
            val roi = preview.update(oriented, candidates, oriented.cols(), oriented.rows()) ?: return null
            val rotated = snapshot.rotation == 90 || snapshot.rotation == 270
            // Full crop size with sides swapped for quarter turns, matching the oriented image's
            // axes.
            val targetWidth = if (rotated) snapshot.fullHeight else snapshot.fullWidth
            val targetHeight = if (rotated) snapshot.fullWidth else snapshot.fullHeight
            // Even indices scale as x, odd as y: rotation 90 on a 1280x720 crop gives 720/216 =
            // 1280/384 ≈ 3.33 for both.
            for (index in roi.indices) {
                roi[index] *= if (index % 2 == 0) {
                    targetWidth.toFloat() / oriented.cols()
                } else {
                    targetHeight.toFloat() / oriented.rows()
                }
            }
            roi
        } catch (_: LinkageError) {
            unavailable = true
            preview.clear()
            null
        } catch (_: Exception) {
            preview.clear()
            null
        } finally {
            // Runs on every return path, releasing contours and then each owned Mat in reverse
            // creation order.
            contours.forEach(MatOfPoint::release)
            ownedMats.asReversed().forEach(Mat::release)
        }
    }

    /**
     * Registers a Mat for release in detect's finally block and returns it for inline use.
     */
    private fun own(owned: MutableList<Mat>, mat: Mat): Mat = mat.also(owned::add)

    /**
     * shutdownNow drops queued frames and interrupts the running one without waiting; queued
     * callbacks see closed and skip onRoi.
     */
    override fun close() {
        closed.set(true)
        worker.shutdownNow()
    }

    private companion object {
        /**
         * Longest side of the downscaled copy, in pixels.
         */
        const val MAX_SIDE = 384

        /**
         * Minimum gap between accepted frames.
         */
        const val INTERVAL_MS = 120L

        /**
         * Oldest age, from capture to delivery, at which a result is still passed to onRoi.
         */
        const val MAX_AGE_MS = 350L
    }
}
