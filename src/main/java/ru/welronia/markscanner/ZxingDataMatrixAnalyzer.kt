/*
 * Decodes up to ten Data Matrix symbols per camera frame with zxing-cpp: a fast reader runs first,
 * then, when the fast pass was quick and a throttle allows, a stronger reader runs. The stronger
 * pass alternates between region-by-region decoding and whole-frame decoding, and the whole-frame
 * passes alternate between two binarizers. Every pass hands its results to emit, which drops
 * duplicates and either posts them at once to onResult or, when onFrame is set, gathers them for a
 * single per-frame callback. Readers and throttle state persist across analyze calls, all
 * callbacks run on callbackExecutor, and the frame is closed on every path.
 */
package ru.welronia.markscanner

import android.annotation.SuppressLint
import android.graphics.ImageFormat
import android.os.SystemClock
import android.util.Base64
import android.util.Size

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform

import java.util.concurrent.Executor

import zxingcpp.BarcodeReader

/**
 * Realtime Data Matrix analyzer backed by native zxing-cpp.
 */
class ZxingDataMatrixAnalyzer(
    private val isEnabled: () -> Boolean,
    private val needsGeometry: () -> Boolean,
    private val callbackExecutor: Executor,
    private val onResult: (List<ZxingScan>, OutputTransform?) -> Unit,
    private val onError: () -> Unit,
    private val onFrame: ((List<ZxingScan>, OutputTransform?, Long, Long) -> Unit)? = null,
) : ImageAnalysis.Analyzer {
    /**
     * Created on the first frame and reused afterwards.
     */
    private var reader: BarcodeReader? = null
    /**
     * Created lazily like reader; its binarizer is reassigned before every fallback pass.
     */
    private var fallbackReader: BarcodeReader? = null
    private val roiDecoder = DataMatrixRoiDecoder()
    private val transformFactory = ImageProxyTransformFactory().apply {
        setUsingCropRect(true)
        setUsingRotationDegrees(true)
    }
    /**
     * Earliest elapsedRealtime for the next fallback: three times the last fallback's duration,
     * clamped to 80–750 ms. A 50 ms pass waits 150 ms, a 10 ms pass waits 80 ms and a 400 ms pass
     * waits 750 ms.
     */
    private var nextFallbackAt = 0L
    /**
     * Flips between 0 and 1, so whole-frame fallbacks alternate LOCAL_AVERAGE and
     * GLOBAL_HISTOGRAM.
     */
    private var fallbackIndex = 0
    /**
     * Inverted after each fallback pass that completes, so region and whole-frame fallbacks take
     * turns.
     */
    private var useRoi = true
    /**
     * Set by a LinkageError and never cleared; every later frame is skipped but still closed by
     * the finally block.
     */
    private var nativeUnavailable = false

    override fun getDefaultTargetResolution(): Size = Size(1280, 720)

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        try {
            if (nativeUnavailable || !isEnabled()) return
            // A failed check throws IllegalStateException, which the Exception handler reports
            // through onError.
            check(image.format == ImageFormat.YUV_420_888)
            check(image.planes[0].pixelStride == 1)
            check(image.planes[0].buffer.isDirect)
            val activeReader = reader ?: BarcodeReader(
                BarcodeReader.Options(
                    formats = setOf(BarcodeReader.Format.DATA_MATRIX),
                    tryHarder = false,
                    tryRotate = true,
                    tryInvert = false,
                    tryDownscale = false,
                    maxNumberOfSymbols = MAX_CODES,
                    textMode = BarcodeReader.TextMode.PLAIN,
                ),
            ).also { reader = it }

            val started = SystemClock.elapsedRealtime()
            val seen = HashSet<String>()
            var transform: OutputTransform? = null
            // Non-null only in per-frame mode, where emit collects scans here instead of posting
            // them.
            val scans = if (onFrame != null) mutableListOf<ZxingScan>() else null
            val frameTimestamp = if (onFrame != null) image.imageInfo.timestamp else 0L
            val fastResults = activeReader.read(image)
            val afterFast = SystemClock.elapsedRealtime()
            // transform ends as the value from the last pass that produced new scans.
            transform = emit(image, fastResults, seen, transform, scans)
            // Slower fallback pass, only when the fast pass was cheap and the throttle allows it.
            if (seen.size < MAX_CODES &&
                afterFast >= nextFallbackAt &&
                afterFast - started <= FAST_PASS_BUDGET_MS &&
                isEnabled()
            ) {
                val stronger = fallbackReader ?: BarcodeReader(
                    BarcodeReader.Options(
                        formats = setOf(BarcodeReader.Format.DATA_MATRIX),
                        tryHarder = true,
                        tryRotate = true,
                        tryInvert = true,
                        tryDownscale = true,
                        maxNumberOfSymbols = MAX_CODES,
                        textMode = BarcodeReader.TextMode.PLAIN,
                    ),
                ).also { fallbackReader = it }
                val fallbackStarted = SystemClock.elapsedRealtime()
                try {
                    if (useRoi && roiDecoder.isAvailable()) {
                        // The region path always uses LOCAL_AVERAGE and does not touch
                        // fallbackIndex.
                        stronger.options.binarizer = BarcodeReader.Binarizer.LOCAL_AVERAGE
                        roiDecoder.read(image, stronger) { isEnabled() }.forEach {
                            // Offsets move corners from region coordinates into full-image
                            // coordinates.
                            transform = emit(image, it.results, seen, transform, scans, it.offsetX, it.offsetY)
                        }
                    } else {
                        stronger.options.binarizer =
                            if (fallbackIndex == 0) {
                                BarcodeReader.Binarizer.LOCAL_AVERAGE
                            } else {
                                BarcodeReader.Binarizer.GLOBAL_HISTOGRAM
                            }
                        fallbackIndex = 1 - fallbackIndex
                        transform = emit(image, stronger.read(image), seen, transform, scans)
                    }
                    // Skipped when a pass throws, so the same mode is retried next time.
                    useRoi = !useRoi
                } finally {
                    // Runs in finally so a failing fallback still pushes the throttle forward.
                    val elapsed = SystemClock.elapsedRealtime() - fallbackStarted
                    nextFallbackAt = SystemClock.elapsedRealtime() + (elapsed * 3L).coerceIn(
                        MIN_FALLBACK_INTERVAL_MS,
                        MAX_FALLBACK_INTERVAL_MS,
                    )
                }
            }
            // Without onFrame, emit has already posted everything, so the frame ends here.
            val frameScans = scans ?: return
            // Snapshot taken so the executor callback never sees later changes.
            val frameList = frameScans.toList()
            val frameTransform = transform
            callbackExecutor.execute {
                // isEnabled is checked again because scanning may be disabled before the executor
                // runs this.
                if (isEnabled()) onFrame?.invoke(frameList, frameTransform, started, frameTimestamp)
            }
        } catch (e: LinkageError) {
            // LinkageError is not an Exception, so it needs its own handler; it disables all later
            // analysis.
            nativeUnavailable = true
            callbackExecutor.execute { onError() }
        } catch (e: Exception) {
            callbackExecutor.execute { onError() }
        } finally {
            image.close()
        }
    }

    /**
     * Keeps DATA_MATRIX results without errors whose bytes are non-empty and unseen this frame,
     * then shifts their corners by the offsets. It posts the scans, or appends them to frameScans,
     * and returns the output transform, or currentTransform when nothing new is found.
     */
    private fun emit(
        image: ImageProxy,
        results: List<BarcodeReader.Result>,
        seen: HashSet<String>,
        currentTransform: OutputTransform?,
        frameScans: MutableList<ZxingScan>?,
        offsetX: Int = 0,
        offsetY: Int = 0,
    ): OutputTransform? {
        val withGeometry = needsGeometry()
        val scans = results.mapNotNull { result ->
            val bytes = result.bytes
            // seen.add comes last, so a value is recorded only when every other test passes. The
            // size test caps the whole frame, across all passes, at MAX_CODES.
            if (result.error != null ||
                result.format != BarcodeReader.Format.DATA_MATRIX ||
                bytes == null ||
                bytes.isEmpty() ||
                seen.size >= MAX_CODES ||
                !seen.add(Base64.encodeToString(bytes, Base64.NO_WRAP))
            ) {
                return@mapNotNull null
            }
            ZxingScan(
                rawValue = result.text,
                rawBytes = bytes,
                corners = if (withGeometry) {
                    // Eight floats as x,y pairs in the order top-left, top-right, bottom-right,
                    // bottom-left.
                    result.position.let {
                        intArrayOf(
                            it.topLeft.x + offsetX,
                            it.topLeft.y + offsetY,
                            it.topRight.x + offsetX,
                            it.topRight.y + offsetY,
                            it.bottomRight.x + offsetX,
                            it.bottomRight.y + offsetY,
                            it.bottomLeft.x + offsetX,
                            it.bottomLeft.y + offsetY,
                        ).map(Int::toFloat).toFloatArray()
                    }
                } else {
                    null
                },
            )
        }
        if (scans.isEmpty()) return currentTransform
        val transform = if (!withGeometry) {
            null
        } else {
            // If the transform can't be computed, it becomes null and the scans are still
            // delivered.
            runCatching { transformFactory.getOutputTransform(image) }.getOrNull()
        }
        if (frameScans != null) {
            frameScans.addAll(scans)
            return transform
        }
        callbackExecutor.execute {
            if (isEnabled()) onResult(scans, transform)
        }
        return transform
    }

    private companion object {
        const val MAX_CODES = 10
        /**
         * The fallback is attempted only if the fast pass took 40 ms or less.
         */
        const val FAST_PASS_BUDGET_MS = 40L
        const val MIN_FALLBACK_INTERVAL_MS = 80L
        const val MAX_FALLBACK_INTERVAL_MS = 750L
    }
}
