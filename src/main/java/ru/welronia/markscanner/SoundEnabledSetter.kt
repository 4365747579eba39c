/*
 * Exposes a ScannerViewModel as a one-argument Boolean function; invoking it calls setSoundEnabled
 * on that receiver with the value.
 */
package ru.welronia.markscanner

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SoundEnabledSetter(
    receiver: ScannerViewModel
) : FunctionReferenceImpl(1, receiver, ScannerViewModel::class.java, "setSoundEnabled", "setSoundEnabled(Z)V", 0), (Boolean) -> Any? {

    override fun invoke(value: Boolean) {
        (receiver as ScannerViewModel).setSoundEnabled(value)
    }
}
