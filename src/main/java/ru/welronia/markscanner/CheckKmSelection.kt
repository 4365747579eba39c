/*
 * Holds a focus state and a code; readyCode yields the code only when the state is READY.
 */
package ru.welronia.markscanner

data class CheckKmSelection(
        val state: CheckKmFocusState = CheckKmFocusState.AIMING,
        val code: String? = null
) {
    val readyCode: String?
        get() = code.takeIf { state == CheckKmFocusState.READY }
}
