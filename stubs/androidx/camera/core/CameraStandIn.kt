/*
 * The stand-in back camera that ProcessCameraProvider's stand-in binds to. It looks at an image
 * file (scene) and hands every bound ImageAnalysis a YUV_420_888 frame of it ten times a second
 * while the binding lifecycle is started, through CameraX's own analyzer path (the app's executor
 * and backpressure). Torch and zoom requests land here, where tests can read them.
 * It sits in androidx.camera.core to reach ImageAnalysis's package-private analyzer.
 */
package androidx.camera.core

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.ImmutableZoomState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object CameraStandIn {
    /** Frame size, portrait, the scene scaled to fit and centred on grey. */
    const val WIDTH = 720
    const val HEIGHT = 1280
    const val MAX_ZOOM = 8f

    /** The image file in front of the camera; null is a blank grey surface. */
    @Volatile var scene: File? = null

    val torchOn: Boolean get() = camera.torch.value == TorchState.ON
    val zoomRatio: Float get() = camera.zoom.value!!.zoomRatio
    /** Frames handed to the bound analyzers so far. */
    val framesDelivered: Int get() = camera.delivered.get()

    internal val camera = StandInCamera()
}

internal class StandInCamera : CameraInternal {
    val torch = MutableLiveData(TorchState.OFF)
    val zoom = MutableLiveData(ImmutableZoomState.create(1f, CameraStandIn.MAX_ZOOM, 1f, 0f))
    val state = MutableLiveData(CameraState.create(CameraState.Type.CLOSED))
    private val internalState = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
    val delivered = AtomicInteger()
    private val bound = CopyOnWriteArrayList<UseCase>()
    @Volatile private var owner: LifecycleOwner? = null
    private var frames: ScheduledExecutorService? = null
    private var scene: Scene? = null
    private val info = StandInCameraInfo(this)
    private val control = StandInCameraControl(this)
    private val recreateAnalyzer = ImageAnalysis::class.java.getDeclaredMethod("recreateImageAnalysisAbstractAnalyzer")
        .apply { isAccessible = true }
    private val destroyObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
    }

    fun bind(lifecycleOwner: LifecycleOwner, useCases: List<UseCase>): Camera {
        if (owner !== lifecycleOwner) {
            owner?.lifecycle?.removeObserver(destroyObserver)
            owner = lifecycleOwner
            lifecycleOwner.lifecycle.addObserver(destroyObserver)
        }
        for (useCase in useCases) {
            if (useCase in bound) continue
            bound += useCase
            when (useCase) {
                is Preview -> useCase.surfaceProvider?.onSurfaceRequested(surfaceRequest())
                is ImageAnalysis -> {
                    // CameraX makes the analyzer when it builds the pipeline for a camera stream.
                    recreateAnalyzer.invoke(useCase)
                    useCase.mImageAnalysisAbstractAnalyzer.attach()
                }
            }
        }
        setState(CameraState.Type.OPEN, CameraInternal.State.OPEN)
        if (frames == null && bound.any { it is ImageAnalysis }) {
            frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "CameraStandIn").apply { isDaemon = true } }
                .also { it.scheduleWithFixedDelay(::deliverFrame, 0L, 100L, TimeUnit.MILLISECONDS) }
        }
        return this
    }

    fun unbind(useCases: List<UseCase>) {
        for (useCase in useCases) {
            if (bound.remove(useCase) && useCase is ImageAnalysis) useCase.mImageAnalysisAbstractAnalyzer?.detach()
        }
        if (bound.none { it is ImageAnalysis }) {
            frames?.shutdownNow()
            frames = null
        }
        if (bound.isEmpty()) {
            torch.setOnMain(TorchState.OFF)
            setState(CameraState.Type.CLOSED, CameraInternal.State.CLOSED)
        }
    }

    fun unbindAll() = unbind(bound.toList())

    /** The preview stream: same size as the analysis frames, upright, no mirroring. */
    private fun surfaceRequest(): SurfaceRequest =
        SurfaceRequest(Size(CameraStandIn.WIDTH, CameraStandIn.HEIGHT), this) {}.apply {
            updateTransformationInfo(
                SurfaceRequest.TransformationInfo.of(
                    Rect(0, 0, CameraStandIn.WIDTH, CameraStandIn.HEIGHT), 0, Surface.ROTATION_0, true, Matrix(), false,
                ),
            )
        }

    private fun setState(type: CameraState.Type, internal: CameraInternal.State) {
        state.setOnMain(CameraState.create(type))
        internalState.postValue(internal)
    }

    private fun deliverFrame() {
        try {
            if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) return
            val luma = luminance()
            for (analysis in bound.filterIsInstance<ImageAnalysis>()) {
                analysis.mImageAnalysisAbstractAnalyzer.onImageAvailable(OneImageReader(StandInFrame(luma)))
                delivered.incrementAndGet()
            }
        } catch (error: Exception) {
            // A frame that cannot be made is skipped, as a camera drops a frame.
            Log.w("CameraStandIn", "Frame skipped", error)
        }
    }

    /** The scene's luminance scaled to fit the frame, grey around it. */
    private fun luminance(): ByteArray {
        val width = CameraStandIn.WIDTH
        val height = CameraStandIn.HEIGHT
        val luma = ByteArray(width * height) { 0x80.toByte() }
        val file = CameraStandIn.scene ?: return luma
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        val shown = scene?.takeIf { it.key == key } ?: run {
            val bitmap = requireNotNull(file.inputStream().use(BitmapFactory::decodeStream)) { "Not an image: $file" }
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            Scene(key, bitmap.width, bitmap.height, pixels).also { scene = it }
        }
        val pixels = shown.pixels
        val sceneWidth = shown.width
        val sceneHeight = shown.height
        val scale = minOf(width.toFloat() / sceneWidth, height.toFloat() / sceneHeight)
        val shownWidth = (sceneWidth * scale).toInt()
        val shownHeight = (sceneHeight * scale).toInt()
        val left = (width - shownWidth) / 2
        val top = (height - shownHeight) / 2
        for (y in 0 until shownHeight) {
            val sceneRow = (y / scale).toInt().coerceAtMost(sceneHeight - 1) * sceneWidth
            for (x in 0 until shownWidth) {
                val color = pixels[sceneRow + (x / scale).toInt().coerceAtMost(sceneWidth - 1)]
                val value = (299 * (color shr 16 and 0xFF) + 587 * (color shr 8 and 0xFF) + 114 * (color and 0xFF)) / 1000
                luma[(top + y) * width + left + x] = value.toByte()
            }
        }
        return luma
    }

    /**
     * Opening and closing do nothing here, while a real CameraInternal opens and closes the camera
     * device; state changes only in bind and unbind.
     */
    override fun open() {}
    override fun close() {}
    override fun release(): ListenableFuture<Void> = Futures.immediateFuture(null)
    override fun getCameraState() = internalState
    override fun attachUseCases(useCases: Collection<UseCase>) {}
    override fun detachUseCases(useCases: Collection<UseCase>) {}
    override fun getCameraControlInternal(): CameraControlInternal = CameraControlInternal.DEFAULT_EMPTY_INSTANCE
    override fun getCameraInfoInternal(): CameraInfoInternal = info
    override fun getCameraControl(): CameraControl = control
    override fun getCameraInfo(): CameraInfo = info
    override fun onUseCaseActive(useCase: UseCase) {}
    override fun onUseCaseInactive(useCase: UseCase) {}
    override fun onUseCaseUpdated(useCase: UseCase) {}
    override fun onUseCaseReset(useCase: UseCase) {}
}

/** The decoded scene file, kept while the file stays the same. */
private class Scene(val key: String, val width: Int, val height: Int, val pixels: IntArray)

private fun <T> MutableLiveData<T>.setOnMain(value: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else postValue(value)
}

internal class StandInCameraControl(private val camera: StandInCamera) : CameraControl {
    override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
        camera.torch.setOnMain(if (torch) TorchState.ON else TorchState.OFF)
        return Futures.immediateFuture(null)
    }

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        if (ratio !in 1f..CameraStandIn.MAX_ZOOM) {
            return Futures.immediateFailedFuture(IllegalArgumentException("Requested zoomRatio $ratio is not within valid range"))
        }
        camera.zoom.setOnMain(ImmutableZoomState.create(ratio, CameraStandIn.MAX_ZOOM, 1f, (ratio - 1f) / (CameraStandIn.MAX_ZOOM - 1f)))
        return Futures.immediateFuture(null)
    }

    override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> =
        setZoomRatio(1f + linearZoom * (CameraStandIn.MAX_ZOOM - 1f))

    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        Futures.immediateFuture(FocusMeteringResult.create(true))

    override fun cancelFocusAndMetering(): ListenableFuture<Void> = Futures.immediateFuture(null)

    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = Futures.immediateFuture(0)
}

internal class StandInCameraInfo(private val camera: StandInCamera) : CameraInfoInternal {
    /**
     * Always 0, while a real camera reports how its sensor is mounted, so frames and preview from
     * this stub need no rotation.
     */
    override fun getSensorRotationDegrees(): Int = 0
    override fun getSensorRotationDegrees(relativeRotation: Int): Int = 0
    override fun getLensFacing(): Int = CameraSelector.LENS_FACING_BACK
    override fun hasFlashUnit(): Boolean = true
    override fun getTorchState(): LiveData<Int> = camera.torch
    override fun getZoomState(): LiveData<ZoomState> = camera.zoom
    override fun getCameraState(): LiveData<CameraState> = camera.state
    override fun isFocusMeteringSupported(action: FocusMeteringAction): Boolean = true
    override fun getImplementationType(): String = CameraInfo.IMPLEMENTATION_TYPE_FAKE
    override fun getExposureState(): ExposureState = object : ExposureState {
        override fun getExposureCompensationIndex() = 0
        override fun getExposureCompensationRange(): Range<Int> = Range(0, 0)
        override fun getExposureCompensationStep(): Rational = Rational.ZERO
        override fun isExposureCompensationSupported() = false
    }
    override fun getCameraId(): String = "0"
    override fun getCameraCharacteristics(): Any = this
    override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null
    override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
    override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
    override fun getCameraQuirks(): Quirks = Quirks(emptyList())
    override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
    override fun getTimebase(): Timebase = Timebase.UPTIME
    override fun getSupportedOutputFormats(): Set<Int> = setOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
    override fun getSupportedResolutions(format: Int): List<Size> = listOf(Size(CameraStandIn.WIDTH, CameraStandIn.HEIGHT))
    override fun getSupportedHighResolutions(format: Int): List<Size> = emptyList()
    override fun getSupportedDynamicRanges(): Set<DynamicRange> = setOf(DynamicRange.SDR)
    override fun isHighSpeedSupported(): Boolean = false
    override fun getSupportedHighSpeedFrameRateRanges(): Set<Range<Int>> = emptySet()
    override fun getSupportedHighSpeedFrameRateRangesFor(size: Size): Set<Range<Int>> = emptySet()
    override fun getSupportedHighSpeedResolutions(): List<Size> = emptyList()
    override fun getSupportedHighSpeedResolutionsFor(fpsRange: Range<Int>): List<Size> = emptyList()
    override fun getSensorRect(): Rect = Rect(0, 0, CameraStandIn.WIDTH, CameraStandIn.HEIGHT)
    override fun isPreviewStabilizationSupported(): Boolean = false
    override fun isVideoStabilizationSupported(): Boolean = false
}

private val frameCount = AtomicLong()

/** One YUV_420_888 frame: the given luminance, neutral chroma, direct buffers. */
private class StandInFrame(luma: ByteArray) : ImageProxy {
    private val width = CameraStandIn.WIDTH
    private val height = CameraStandIn.HEIGHT
    private var crop = Rect(0, 0, width, height)
    // CameraX drops a frame whose timestamp is not newer than the one in analysis.
    private val frameTimestamp = frameCount.incrementAndGet() * 100_000_000L
    private val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
        plane(luma, width),
        plane(ByteArray(width * height / 4) { 0x80.toByte() }, width / 2),
        plane(ByteArray(width * height / 4) { 0x80.toByte() }, width / 2),
    )

    private fun plane(bytes: ByteArray, rowStride: Int): ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).also { it.rewind() }
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    // Does nothing, while a real ImageProxy releases its image and buffers on close.
    override fun close() {}
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
    // Null here, while a real camera frame wraps an android.media.Image.
    override fun getImage(): android.media.Image? = null
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = frameTimestamp
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}

/** What CameraX's analyzer reads a new frame from. */
private class OneImageReader(private var image: ImageProxy?) : ImageReaderProxy {
    /**
     * Gives its single image once and null after that, unlike a real reader, which keeps returning
     * newer frames.
     */
    override fun acquireLatestImage(): ImageProxy? = image.also { image = null }
    override fun acquireNextImage(): ImageProxy? = acquireLatestImage()
    override fun close() {}
    override fun getHeight() = CameraStandIn.HEIGHT
    override fun getWidth() = CameraStandIn.WIDTH
    override fun getImageFormat() = ImageFormat.YUV_420_888
    override fun getMaxImages() = 1
    /**
     * No Surface, and listeners are ignored, unlike a real ImageReaderProxy; frames reach the
     * analyzer only through deliverFrame.
     */
    override fun getSurface(): Surface? = null
    override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {}
    override fun clearOnImageAvailableListener() {}
}
