/*
 * Holds one composable lambda, which is tied by its source marker to ChzAuthQrCamera.kt, is
 * created once on first use of the object and is reused on every read. When the changed-bit test
 * passes, it fills a button slot with a single default-styled label.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.g0
import androidx.compose.material3.s0
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

object `ComposableSingletons$ChzAuthQrCameraKt` {
    // --- App slots used in ChzAuthQrCamera.kt ---
    @get:JvmName("getLambda\$_1416886360\$app")
    val lambdaMinus1416886360App: Function3<g0, g, Int, Unit> = b.b(
        -1416886360,
        false,
    ) { textButtonScope: g0, composer: g, changed: Int ->
        i.d(composer, "C149@6587L17:ChzAuthQrCamera.kt#vupo9x")
        // Same mask as the other scoped slots. For example, changed = 16 gives false, so only
        // composer.A() runs, while changed = 17 gives true.
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(
                    -1416886360,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$ChzAuthQrCameraKt.lambda\$-1416886360.<anonymous> (ChzAuthQrCamera.kt:149)",
                )
            }
            // The label reads "Повторить" (retry), with every styling argument left at its default
            // zero or null.
            s0.b(
                "Повторить",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                6,
                0,
                262142,
            )
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
}
