/*
 * Tears down the authorization effect: it empties the entered token, detaches the lifecycle
 * observer, and clears FLAG_SECURE only when the window was not secure beforehand, so a window
 * that was already protected stays protected.
 */
package ru.welronia.markscanner

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleEventObserver

internal class ChzAuthDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val alreadySecure: Boolean,
    private val window: Window?,
    private val tokenText: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        tokenText.value = ""
        lifecycleOwner.lifecycle.removeObserver(observer)
        if (!alreadySecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
