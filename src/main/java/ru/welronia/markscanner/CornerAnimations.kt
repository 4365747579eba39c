/*
 * Moves each animated corner of a highlight overlay to the matching corner of a detected code. It
 * either jumps instantly or eases over 40 ms, with each corner in its own coroutine so all move
 * together.
 */
package ru.welronia.markscanner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.animateCorners(
    positions: List<Animatable<Offset, AnimationVector2D>>,
    snap: Boolean,
    detected: DataMatrixHighlight,
) {
    // Corners pair up by index, so detected.corners needs at least as many entries as positions;
    // the function returns without waiting for the launched animations.
    positions.forEachIndexed { index, position ->
        launch {
            if (snap) {
                position.snapTo(detected.corners[index])
            } else {
                position.animateTo(
                    targetValue = detected.corners[index],
                    animationSpec = tween(
                        durationMillis = 40,
                        easing = FastOutSlowInEasing,
                    ),
                )
            }
        }
    }
}
