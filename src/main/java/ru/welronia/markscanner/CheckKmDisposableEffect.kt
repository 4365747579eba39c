/*
 * Removes a lifecycle observer from its owner when a Compose effect is disposed.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class CheckKmDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Stops the owner from delivering further lifecycle events to this observer once the effect
     * leaves composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
