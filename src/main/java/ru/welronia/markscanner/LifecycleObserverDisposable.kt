/*
 * Result of a Compose disposable effect that, on disposal, stops observing the owner's lifecycle
 * and clears the view model's foreground flag.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleObserver,
    private val viewModel: ScannerViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.setForeground(false)
    }
}
