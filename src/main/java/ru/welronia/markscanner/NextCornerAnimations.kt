/*
 * Moves each animated corner to the matching corner of the next highlight. It either snaps
 * instantly or eases over 70 ms, launching one coroutine per corner so all corners move at once.
 */
package ru.welronia.markscanner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.animateNextCorners(
    corners: List<Animatable<Offset, AnimationVector2D>>,
    snap: Boolean,
    next: DataMatrixHighlight,
) {
    // Pairing is by index, so a next with fewer corners throws inside that corner's coroutine;
    // launches are not joined, so this returns before animations finish.
    corners.forEachIndexed { index, corner ->
        launch {
            if (snap) {
                corner.snapTo(next.corners[index])
            } else {
                corner.animateTo(
                    targetValue = next.corners[index],
                    animationSpec = tween(
                        durationMillis = 70,
                        easing = FastOutSlowInEasing,
                    ),
                )
            }
        }
    }
}
