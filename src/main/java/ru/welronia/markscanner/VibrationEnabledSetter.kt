/*
 * Wraps a ScannerViewModel as a one-argument Boolean function; each invoke forwards its value to
 * setVibrationEnabled on the same receiver.
 */
package ru.welronia.markscanner

import kotlin.jvm.internal.FunctionReferenceImpl

internal class VibrationEnabledSetter(
    receiver: ScannerViewModel
) : FunctionReferenceImpl(1, receiver, ScannerViewModel::class.java, "setVibrationEnabled", "setVibrationEnabled(Z)V", 0), (Boolean) -> Any? {

    override fun invoke(value: Boolean) {
        (receiver as ScannerViewModel).setVibrationEnabled(value)
    }
}
