/*
 * Scores contour candidates in a grayscale frame by how closely they match a square code pattern,
 * with two adjacent solid edges and two alternating edges, and keeps one region on screen with
 * hysteresis. update reads the frame into a byte buffer, scores each candidate with finderScore on
 * a 96×96 resampled grid, and lowers the threshold for candidates that stay near the last
 * observation. trackDetections then either smooths the displayed box toward an associated
 * detection or starts a new track after three linked sightings no more than 400 ms apart. A track
 * unseen for more than 450 ms is dropped, and new tracks are then blocked for 240 ms. Boxes are
 * stored in 0..1 coordinates and returned as pixel corners.
 */
package ru.welronia.markscanner

import android.graphics.RectF
import android.os.SystemClock
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal class DataMatrixRoiPreview {
    /**
     * Smoothed box returned to the caller, in normalized coordinates.
     */
    private var tracked: RectF? = null
    /**
     * Last raw accepted detection. It is used as the association reference only while now -
     * lastSeen is at most LOST_MS.
     */
    private var observed: RectF? = null
    private var lastSeen = 0L
    /**
     * After a track is lost, no new track can be confirmed before this time.
     */
    private var hiddenUntil = 0L
    /**
     * Best candidate that has not been accepted yet. pendingHits counts its consecutive linked
     * sightings, and pendingAt is when it was last seen.
     */
    private var pending: RectF? = null
    private var pendingHits = 0
    private var pendingAt = 0L
    /**
     * Width/height ratio of the box that started the current track, which aspectMatches compares
     * against.
     */
    private var anchorAspect = 1f

    /**
     * anchorAspect is left as is because it is overwritten whenever the next track is confirmed.
     */
    fun clear() {
        tracked = null
        observed = null
        lastSeen = 0L
        hiddenUntil = 0L
        resetPending()
    }

    private fun resetPending() {
        pending = null
        pendingHits = 0
        pendingAt = 0L
    }

    private fun aspectMatches(box: RectF): Boolean {
        val aspect = box.width() / box.height()
        // With anchor 1.0, a 0.3×0.2 box gives 1.5 and passes, while 0.4×0.2 gives 2.0 and fails.
        // A zero height gives Infinity or NaN, and both fail.
        val relative = aspect / anchorAspect
        return relative in 0.65f..1.55f
    }

    // Сходство двух прямоугольников по размеру, сдвигу центра и пересечению; 0 — не связаны.
    private fun association(a: RectF, b: RectF): Float {
        if (a.width() <= 0f || a.height() <= 0f || b.width() <= 0f || b.height() <= 0f) return 0f
        val widthRatio = b.width() / a.width()
        val heightRatio = b.height() / a.height()
        // Rejects boxes whose sides differ by more than about 40% from a's sides in either
        // direction.
        if (widthRatio !in 0.72f..1.4f || heightRatio !in 0.72f..1.4f) return 0f
        // The centre shift is measured in units of the larger box, so 0.42 allows centres up to
        // about 42% of a side apart.
        val dx = (b.centerX() - a.centerX()) / max(a.width(), b.width())
        val dy = (b.centerY() - a.centerY()) / max(a.height(), b.height())
        val distance = sqrt(dx * dx + dy * dy)
        val overlap = overlap(a, b)
        if (distance > 0.42f || overlap < 0.22f) return 0f
        // The weights sum to 1, so identical boxes score 0.55 + 0.25 + 0.2 = 1.
        return overlap * 0.55f + (1f - distance / 0.42f) * 0.25f +
            min(widthRatio, 1f / widthRatio) * min(heightRatio, 1f / heightRatio) * 0.2f
    }

    /**
     * Intersection over union. Two unit squares offset by 0.5 give 0.5 / 1.5 ≈ 0.33, and disjoint
     * or empty boxes give 0.
     */
    private fun overlap(a: RectF, b: RectF): Float {
        val left = max(a.left, b.left)
        val top = max(a.top, b.top)
        val right = min(a.right, b.right)
        val bottom = min(a.bottom, b.bottom)
        val inter = max(0f, right - left) * max(0f, bottom - top)
        val union = a.width() * a.height() + b.width() * b.height() - inter
        return if (union > 0f) inter / union else 0f
    }

    private fun smooth(previous: RectF, next: RectF): RectF {
        // The size ratio is clamped to ±20% and then blended at 35%, so the size changes by at
        // most 7% per call. For example, width 0.2 toward 0.3 clamps to 1.2 and yields 0.2 × 1.07
        // = 0.214.
        val scaleX = (next.width() / previous.width()).coerceIn(0.8f, 1.2f)
        val scaleY = (next.height() / previous.height()).coerceIn(0.8f, 1.2f)
        val width = previous.width() * (0.65f + 0.35f * scaleX)
        val height = previous.height() * (0.65f + 0.35f * scaleY)

        val maxMoveX = previous.width() * 0.30f
        val maxMoveY = previous.height() * 0.30f
        // The centre shift is capped at 30% of the previous size and then halved, so the box moves
        // at most 15% of its size per call.
        val moveX = (next.centerX() - previous.centerX()).coerceIn(-maxMoveX, maxMoveX)
        val moveY = (next.centerY() - previous.centerY()).coerceIn(-maxMoveY, maxMoveY)
        val centerX = previous.centerX() + moveX * 0.50f
        val centerY = previous.centerY() + moveY * 0.50f
        return RectF(
            (centerX - width / 2f).coerceAtLeast(0f),
            (centerY - height / 2f).coerceAtLeast(0f),
            (centerX + width / 2f).coerceAtMost(1f),
            (centerY + height / 2f).coerceAtMost(1f)
        )
    }

    // Оценивает контуры-кандидаты и обновляет отслеживаемую область;
    // возвращает четыре угла в пикселях кадра или null.
    fun update(
        image: Mat?,
        candidates: List<Pair<MatOfPoint, RectF>>,
        width: Int,
        height: Int
    ): FloatArray? {
        val now = SystemClock.elapsedRealtime()
        // Null when nothing has been observed within LOST_MS, in which case every candidate needs
        // the full SHOW_SCORE.
        val reference = observed?.takeIf { now - lastSeen <= LOST_MS }
        val detections = if (image == null || width <= 0 || height <= 0 || candidates.isEmpty()) {
            emptyList<Pair<Float, RectF>>()
        } else {
            // The buffer holds one byte per pixel, and finderScore indexes it as a single-channel,
            // row-major image that is cols wide.
            val pixels = ByteArray(image.rows() * image.cols())
            image.get(0, 0, pixels)
            // Candidate rects are in pixels of width×height and are divided into the 0..1 range
            // that the tracker works in.
            candidates.mapNotNull { (contour, rect) ->
                val normalized = RectF(
                    (rect.left / width).toFloat(),
                    (rect.top / height).toFloat(),
                    (rect.right / width).toFloat(),
                    (rect.bottom / height).toFloat()
                )
                val score = finderScore(contour, pixels, image.cols(), image.rows())
                // Кандидат, связанный с предыдущей позицией, проходит по сниженному порогу.
                val needed = if (reference?.let { association(it, normalized) > 0f } == true &&
                    aspectMatches(normalized)) KEEP_SCORE else SHOW_SCORE
                if (score >= needed) score to normalized else null
            }
        }
        // The surviving pairs pass through trackDetections' own threshold filter again, with the
        // same default values.
        return trackDetections(detections, width, height)
    }

    private fun trackDetections(
        detections: List<Pair<Float, RectF>>,
        width: Int,
        height: Int,
        showScore: Float = SHOW_SCORE,
        keepScore: Float = KEEP_SCORE
    ): FloatArray? {
        val now = SystemClock.elapsedRealtime()
        val reference = observed?.takeIf { now - lastSeen <= LOST_MS }
        // Связанный с текущим треком кандидат проходит по сниженному порогу keepScore.
        val candidates = detections.filter { (score, box) ->
            score >= if (reference?.let { association(it, box) > 0f } == true &&
                aspectMatches(box)) keepScore else showScore
        }

        // Snapshot of the track at entry, so the later lost-track and new-track checks see the
        // state from before this call.
        val tracked = tracked
        // To be accepted, a box must associate with both the raw last observation and the smoothed
        // box, and must match the anchor aspect. Ranking favours association: association 0.8 with
        // score 0.7 gives 0.905, which beats association 0.6 with score 0.9 at 0.735.
        val accepted = if (reference == null) null else {
            candidates
                .filter { (_, box) ->
                    association(reference, box) > 0f && aspectMatches(box) &&
                        tracked?.let { association(it, box) > 0f } == true
                }
                .maxByOrNull { (score, box) -> association(reference, box) + score * 0.15f }
                ?.second
        }

        if (accepted != null) {
            // The display box is smoothed, but observed keeps the raw detection so that
            // association is not skewed by the lag.
            val updated = this.tracked?.let { smooth(it, accepted) } ?: accepted
            this.tracked = updated
            observed = accepted
            lastSeen = now
            resetPending()
        } else {
            // Only candidates at the full showScore can seed a new track, even if they passed the
            // lower keepScore.
            val possible = candidates.filter { it.first >= showScore }
            val best = possible.maxByOrNull { (score, box) ->
                val areaRatio = minOf(box.width() * width, box.height() * height) /
                    maxOf(box.width() * width, box.height() * height)
                val motion = pending?.let { association(it, box) } ?: 0f
                score + areaRatio * 0.06f + motion * 0.1f
            }?.second
            if (best == null) {
                resetPending()
            } else {
                val previous = pending
                // The count grows only when the new best box links to the previous pending one
                // within PENDING_GAP_MS. Otherwise it restarts at 1, so CONFIRMATIONS requires
                // three consecutive linked frames.
                pendingHits = if (previous != null && now - pendingAt <= PENDING_GAP_MS &&
                    association(previous, best) > 0f) pendingHits + 1 else 1
                pending = best
                pendingAt = now
            }

            // Returns null right away. pending is kept, so hits can build up during the pause, but
            // confirmation waits for hiddenUntil.
            if (tracked != null && now - lastSeen > LOST_MS) {
                this.tracked = null
                observed = null
                hiddenUntil = now + SWITCH_PAUSE_MS
                return null
            }
            // A new track starts only if there was no track at entry, and this is the only place
            // anchorAspect is set.
            if (tracked == null && best != null && pendingHits >= CONFIRMATIONS && now >= hiddenUntil) {
                this.tracked = best
                observed = best
                anchorAspect = best.width() / best.height()
                lastSeen = now
                resetPending()
            }
        }

        // Corners are returned top-left, top-right, bottom-right, bottom-left. For example, box
        // (0.25, 0.5, 0.75, 1.0) in a 640×480 frame gives (160,240), (480,240), (480,480),
        // (160,480).
        val current = this.tracked ?: return null
        return floatArrayOf(
            current.left * width, current.top * height,
            current.right * width, current.top * height,
            current.right * width, current.bottom * height,
            current.left * width, current.bottom * height
        )
    }

    private fun finderScore(
        contour: MatOfPoint,
        pixels: ByteArray,
        width: Int,
        height: Int
    ): Float {
        // minAreaRect needs float points. The temporary Mat is released in finally, even if the
        // call throws.
        val contour2f = MatOfPoint2f(*contour.toArray())
        val rotated = try {
            Imgproc.minAreaRect(contour2f)
        } finally {
            contour2f.release()
        }
        val corners = Array(4) { Point() }
        rotated.points(corners)
        val minSide = min(rotated.size.width, rotated.size.height)
        val area = Imgproc.contourArea(contour)
        // Contour area over the rotated rectangle's area. For example, area 500 inside a 40×25
        // rectangle gives 0.5.
        val fill = (area / max(1.0, rotated.size.width * rotated.size.height)).toFloat()
            .coerceIn(0f, 1f)
        // Rejects contours whose shorter side is under 6 px or that fill less than 30% of their
        // rectangle.
        if (minSide < 6.0 || fill < 0.30f) return 0f

        // Повёрнутый прямоугольник переносится в сетку 96×96 билинейной интерполяцией углов;
        // порог — середина между 10-м и 90-м перцентилями яркости.
        val cells = SIDE
        val sampledValues = IntArray(cells * cells)
        val histogram = IntArray(256)
        for (y in 0 until cells) {
            // sx and sy run from 0 to 1 inclusive, so the first and last grid rows land exactly on
            // the corners.
            val sy = y / (cells - 1).toDouble()
            for (x in 0 until cells) {
                val sx = x / (cells - 1).toDouble()
                val ix = (corners[0].x * (1 - sx) * (1 - sy) +
                    corners[1].x * sx * (1 - sy) +
                    corners[2].x * sx * sy +
                    corners[3].x * (1 - sx) * sy).toInt().coerceIn(0, width - 1)
                val iy = (corners[0].y * (1 - sx) * (1 - sy) +
                    corners[1].y * sx * (1 - sy) +
                    corners[2].y * sx * sy +
                    corners[3].y * (1 - sx) * sy).toInt().coerceIn(0, height - 1)
                // The mask turns the signed byte into a 0..255 gray level.
                val value = pixels[iy * width + ix].toInt() and 0xFF
                sampledValues[y * cells + x] = value
                histogram[value]++
            }
        }
        // With 9216 samples, the targets are the 921st and 8294th values. A spread under 14 gray
        // levels is treated as having no pattern.
        val dark = finderScorePercentile(histogram, cells * cells / 10)
        val bright = finderScorePercentile(histogram, cells * cells * 9 / 10)
        val contrast = bright - dark
        if (contrast < 14) return 0f
        val threshold = (dark + bright) / 2

        var darkCount = 0
        for (value in sampledValues) {
            if (value < threshold) darkCount++
        }

        val darkShare = darkCount / (cells * cells).toFloat()
        // Equals 1 when each of dark and light covers at least 25% of the grid. For example, 10%
        // dark gives 0.4.
        val balance = (min(darkShare, 1f - darkShare) / 0.25f).coerceIn(0f, 1f)
        val gridStructure = min(
            finderScoreStructure(sampledValues, threshold, true),
            finderScoreStructure(sampledValues, threshold, false)
        ) * balance
        // A contrast of 80 gray levels or more scores fully.
        val contrastScore = (contrast / 80f).coerceIn(0f, 1f)
        val aspect = (max(rotated.size.width, rotated.size.height) /
            max(1.0, minSide)).toFloat()
        // A square rectangle keeps the whole fill, while an aspect of 2 keeps 0.775 of it.
        val sizeScore = fill * (0.55f + 0.45f / aspect)

        var best = 0f

        // Края обходятся по кругу (верх, право, низ, лево): два соседних должны быть сплошными,
        // два противоположных им — с чередованием модулей. Проверяются обе полярности.
        for (inverted in listOf(false, true)) {
            val solid = FloatArray(4)
            val timing = FloatArray(4)
            for (edge in 0 until 4) {
                for (inset in 2..18 step 2) {
                    // Edges 0 and 3 (top and left) count the inset from index 0, while edges 1 and
                    // 2 count it from the far end. Nine insets per edge let the border sit
                    // anywhere in the outer 19 samples.
                    val fixed = if (edge == 0 || edge == 3) inset else cells - 1 - inset
                    val line = finderScoreLine(sampledValues, threshold, edge % 2 == 0, fixed, inverted)
                    solid[edge] = max(solid[edge], finderScoreSolid(line))
                    timing[edge] = max(timing[edge], finderScoreTiming(line))
                }
            }

            for (startEdge in 0 until 4) {
                val opposite = (startEdge + 2) % 4
                val orientedSolid = min(solid[startEdge], solid[(startEdge + 1) % 4])
                val finderTiming = (timing[opposite] + timing[(opposite + 1) % 4]) / 2f
                // The weights sum to 1.0. Four start edges times two polarities are tried, and the
                // maximum is kept.
                val rotationalScore = 0.30f * orientedSolid + 0.18f * finderTiming +
                    0.28f * gridStructure + 0.12f * contrastScore + 0.12f * sizeScore
                best = max(best, rotationalScore)
            }
        }
        return best
    }

    /**
     * Counts the places where neighbouring samples differ.
     */
    private fun finderScoreTransitions(values: BooleanArray): Int =
        (1 until values.size).count { values[it] != values[it - 1] }

    private fun finderScoreSolid(values: BooleanArray): Float {
        val darkShare = values.count { it }.toFloat() / values.size
        // A dark share of 0.45 scores 0 and 0.85 scores 1, and 24 or more transitions zero the
        // cleanliness. For example, a share of 0.75 with 6 transitions gives 0.75 × 0.75 ≈ 0.56.
        val solid = ((darkShare - 0.45f) / 0.40f).coerceIn(0f, 1f)
        val clean = (1f - finderScoreTransitions(values) / 24f).coerceIn(0f, 1f)
        return solid * clean
    }

    private fun finderScoreTiming(values: BooleanArray): Float {
        val transitions = finderScoreTransitions(values)
        val darkShare = values.count { it }.toFloat() / values.size
        if (transitions < 3) return 0f
        // Runs are added only when the colour changes, so the final run is never added, and
        // drop(1) removes the first. Both partial end runs are therefore excluded.
        val runs = buildList {
            var current = 1
            for (offset in 1 until values.size) {
                if (values[offset] == values[offset - 1]) current++
                else {
                    add(current)
                    current = 1
                }
            }
        }.drop(1)
        if (runs.size < 2) return 0f
        val average = runs.average()
        val regular = runs.count { it.toDouble() in average * 0.4..average * 2.0 }
            .toFloat() / runs.size
        val balance = (min(darkShare, 1f - darkShare) / 0.30f).coerceIn(0f, 1f)
        // One minus the coefficient of variation of run lengths, scaled so that a variation of
        // 0.35 or less scores fully.
        val stability = ((1.0 - sqrt(runs.map { val d = it - average; d * d }.average()) / average) / 0.65)
            .coerceIn(0.0, 1.0).toFloat()
        // Eight or more transitions count fully. For example, 76 samples alternating every 4 give
        // 18 transitions and 17 equal runs, so the score is 1.
        val enoughTransitions = ((transitions - 2) / 6f).coerceIn(0f, 1f)
        return enoughTransitions * balance * regular * stability
    }

    // Среднее число переходов по пяти внутренним линиям — признак модульной структуры.
    private fun finderScoreStructure(
        values: IntArray,
        threshold: Int,
        horizontal: Boolean
    ): Float {
        // Interior lines at 24, 36, 48, 60 and 72. Two transitions score 0, and ten or more score
        // 1.
        return (24..72 step 12).map { position ->
            ((finderScoreTransitions(finderScoreLine(values, threshold, horizontal, position, false)) - 2) / 8f)
                .coerceIn(0f, 1f)
        }.average().toFloat()
    }
    private companion object {
        const val SIDE = 96
        const val LOST_MS = 450L
        /**
         * KEEP_SCORE is below SHOW_SCORE, so an established track survives weaker frames that
         * could not start a new one.
         */
        const val KEEP_SCORE = 0.55f
        const val SHOW_SCORE = 0.64f
        const val PENDING_GAP_MS = 400L
        const val CONFIRMATIONS = 3
        const val SWITCH_PAUSE_MS = 240L

        // Строка или столбец сетки без 10 крайних отсчётов с каждой стороны;
        // true — тёмный отсчёт, inverted меняет полярность.
        private fun finderScoreLine(
            values: IntArray,
            threshold: Int,
            horizontal: Boolean,
            position: Int,
            inverted: Boolean
        ): BooleanArray = BooleanArray(SIDE - 20) { offset ->
            val index = if (horizontal) position * SIDE + offset + 10 else (offset + 10) * SIDE + position
            (values[index] < threshold) != inverted
        }

        /**
         * Returns the first gray level at which the cumulative count reaches target, and 255 only
         * if the total never reaches it.
         */
        private fun finderScorePercentile(histogram: IntArray, target: Int): Int {
            var seen = 0
            for (value in histogram.indices) {
                seen += histogram[value]
                if (seen >= target) return value
            }
            return 255
        }
    }

}
