/*
 * Holds one composable lambda, built once through b.b with key 1332661202. Its body passes the
 * fixed label "Сохранить" (save) to s0.b, on a receiver named for a button that it never reads. It
 * makes the same $changed test through D, runs i.h and i.g only when i.c() is true, and calls A()
 * when D returns false.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.g0
import androidx.compose.material3.s0
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

internal object `ComposableSingletons$PdfImportScreenKt` {

    internal var `lambda$1332661202`: Function3<g0, g, Int, Unit> = b.b(
        1332661202,
        false
    ) { `$this$TitaniumButton`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C110@5196L17:PdfImportScreen.kt#vupo9x")
        // Worked mask: $changed = 16 gives 16 and 17 = 16, so D's first argument is false and the
        // else branch runs. 0 or 17 give true.
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(1332661202, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$PdfImportScreenKt.lambda\$1332661202.<anonymous> (PdfImportScreen.kt:110)")
            }
            s0.b("Сохранить", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142
            )
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        private set
}
