/*
 * Wraps a ScannerViewModel as a one-argument Boolean function whose invoke passes each value to
 * that receiver's setFramesEnabled.
 */
package ru.welronia.markscanner

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FramesEnabledSetter(
    receiver: ScannerViewModel
) : FunctionReferenceImpl(1, receiver, ScannerViewModel::class.java, "setFramesEnabled", "setFramesEnabled(Z)V", 0), (Boolean) -> Any? {

    override fun invoke(value: Boolean) {
        (receiver as ScannerViewModel).setFramesEnabled(value)
    }
}
