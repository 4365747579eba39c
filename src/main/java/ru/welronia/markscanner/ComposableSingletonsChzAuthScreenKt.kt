/*
 * Holds ten composable lambdas, each built once through b.b with a key equal to the number in its
 * field name, whose bodies pass fixed Russian label strings to s0.b. Nine take a g0 receiver and
 * lambda$-1132471063 takes none. Every body follows one path. It calls i.d, then tests bits of
 * $changed through $composer.D. When D returns true it makes the label calls, with i.h before and
 * i.g after, each run only when i.c() is true. Otherwise it calls $composer.A() instead of the
 * body.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.g0
import androidx.compose.material3.s0
import androidx.compose.material3.x
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.ui.h

internal object `ComposableSingletons$ChzAuthScreenKt` {

    /**
     * Label "Назад" (Back). The receiver is never read, and unlike lambda$238613434 no receiver
     * bits are merged into $changed.
     */
    internal var `lambda$-181352168`: Function3<g0, g, Int, Unit> = b.b(
        -181352168,
        false
    ) { `$this$TextButton`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C166@7072L13:ChzAuthScreen.kt#vupo9x")
        // Worked mask: with $changed = 16, 16 and 17 gives 16, so D's first argument is false.
        // With 0 or 17 it is true. Bit 0 is passed on separately as the second argument.
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                // i.h receives this lambda's own key and the current $changed, and only when i.c()
                // is true. The matching i.g below is guarded by the same check.
                i.h(-181352168, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$-181352168.<anonymous> (ChzAuthScreen.kt:166)")
            }
            // In 262142 every bit value from 2 to 131072 is set. Calls that fill more value slots
            // clear matching bits, as lambda$-1951330597 and lambda$238613434 show. Bit value 1 is
            // clear in every mask, and the label always fills the first slot.
            s0.b("Назад", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142
            )
            if (i.c()) {
                i.g()
            }
        } else {
            // Reached when D returns false. The label call and both i.c() checks are bypassed.
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        /**
         * Private setter: the field can be read within the module, but only this object may
         * reassign it.
         */
        private set

    /**
     * Same body and label "Назад" as lambda$-181352168, but under its own key, so the two are
     * separate instances.
     */
    internal var `lambda$-1482020049`: Function3<g0, g, Int, Unit> = b.b(
        -1482020049,
        false
    ) { `$this$TextButton`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C187@8133L13:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(-1482020049, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$-1482020049.<anonymous> (ChzAuthScreen.kt:187)")
            }
            s0.b("Назад", null, 0L, null, 0L,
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

    /**
     * Label "Заменить авторизацию" (replace authorization). It has the same checks as the other g0
     * lambdas.
     */
    internal var `lambda$1273356854`: Function3<g0, g, Int, Unit> = b.b(
        1273356854,
        false
    ) { `$this$Button`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C254@12065L28:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(1273356854, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$1273356854.<anonymous> (ChzAuthScreen.kt:254)")
            }
            s0.b("Заменить авторизацию", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        private set

    /**
     * Label "Сканировать QR-код" (scan QR code).
     */
    internal var `lambda$1248371213`: Function3<g0, g, Int, Unit> = b.b(
        1248371213,
        false
    ) { `$this$Button`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C273@13283L26:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(1248371213, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$1248371213.<anonymous> (ChzAuthScreen.kt:273)")
            }
            s0.b("Сканировать QR-код", null, 0L, null, 0L,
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

    /**
     * Label "Вставить из буфера" (paste from clipboard), on a receiver named for an outlined
     * button.
     */
    internal var `lambda$958639801`: Function3<g0, g, Int, Unit> = b.b(
        958639801,
        false
    ) { `$this$OutlinedButton`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C290@14368L26:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(958639801, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$958639801.<anonymous> (ChzAuthScreen.kt:290)")
            }
            s0.b("Вставить из буфера", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        private set

    /**
     * The only lambda without a receiver, so it is typed Function2. Label "Пакет авторизации /
     * токен" (authorization package / token).
     */
    internal var `lambda$-1132471063`: Function2<g, Int, Unit> = b.b(
        -1132471063,
        false
    ) { `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C294@14582L33:ChzAuthScreen.kt#vupo9x")
        // With no receiver the mask is 3. $changed = 2 gives 2 and 3 = 2, making D's first
        // argument false. 0, 1 or 3 make it true.
        if (`$composer`.D(`$changed` and 3 != 2, `$changed` and 1)) {
            if (i.c()) {
                i.h(-1132471063, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$-1132471063.<anonymous> (ChzAuthScreen.kt:294)")
            }
            s0.b("Пакет авторизации / токен", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function2<g, Int, Unit>
        private set

    /**
     * Label "Сохранить авторизацию" (save authorization).
     */
    internal var `lambda$-191488842`: Function3<g0, g, Int, Unit> = b.b(
        -191488842,
        false
    ) { `$this$Button`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C311@15429L29:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(-191488842, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$-191488842.<anonymous> (ChzAuthScreen.kt:311)")
            }
            s0.b("Сохранить авторизацию", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        private set

    /**
     * Label "Отменить замену" (cancel replacement).
     */
    internal var `lambda$-1329105576`: Function3<g0, g, Int, Unit> = b.b(
        -1329105576,
        false
    ) { `$this$TextButton`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C315@15704L23:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(-1329105576, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$-1329105576.<anonymous> (ChzAuthScreen.kt:315)")
            }
            s0.b("Отменить замену", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        private set

    /**
     * Label "Удалить авторизацию" (delete authorization). It is the one single-label call that
     * also fills the third argument.
     */
    internal var `lambda$-1951330597`: Function3<g0, g, Int, Unit> = b.b(
        -1951330597,
        false
    ) { `$this$TextButton`: g0, `$composer`: g, `$changed`: Int ->
        i.d(`$composer`, "C321@16128L11,321@16078L68:ChzAuthScreen.kt#vupo9x")
        if (`$composer`.D(`$changed` and 17 != 16, `$changed` and 1)) {
            if (i.c()) {
                i.h(-1951330597, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$-1951330597.<anonymous> (ChzAuthScreen.kt:321)")
            }
            // The third argument is read through x.a.a with the composer and x.b. To match, the
            // last int is 262138, which is 262142 with bit value 4 cleared.
            s0.b("Удалить авторизацию", null,
                x.a.a(`$composer`, x.b).b(), null, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, null,
                `$composer`, 6, 0, 262138)
            if (i.c()) {
                i.g()
            }
        } else {
            `$composer`.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>
        private set

    /**
     * The only lambda that reads its receiver. It builds a modifier from the receiver and passes
     * two labels: the link text and "Скопировать" (copy).
     */
    internal var `lambda$238613434`: Function3<g0, g, Int, Unit> = b.b(
        238613434,
        false
    ) { `$this$OutlinedButton`: g0, `$composer`: g, `$changed`: Int ->
        var `$changed` = `$changed`
        i.d(`$composer`, "C337@16604L10,338@16661L11,335@16503L187,340@16741L10,340@16699L64:ChzAuthScreen.kt#vupo9x")
        // The receiver is checked with V only when bit values 2 and 4 are both clear. True sets 4
        // and false sets 2. Example: 0 becomes 2 or 4, while an incoming 2 or 4 is kept.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or
                    (if (`$composer`.V(`$this$OutlinedButton`)) 4 else 2)
        }
        // Mask 19 covers bit values 1, 2 and 16. Example: 18 and 19 = 18, so D's first argument is
        // false. A $changed of 2 from the step above gives 2, so it is true.
        if (`$composer`.D(`$changed` and 19 != 18, `$changed` and 1)) {
            if (i.c()) {
                i.h(238613434, `$changed`, -1, "ru.welronia.markscanner.ComposableSingletons\$ChzAuthScreenKt.lambda\$238613434.<anonymous> (ChzAuthScreen.kt:335)")
            }
            // Built from the receiver together with h.a_3 and 1.0f, so the receiver bits merged
            // into $changed above must be current.
            val weightModifier = g0.b(`$this$OutlinedButton`, h.a_3, 1.0f, false, 2, null)
            val linkStyle = x.a.d(`$composer`, x.b).b()
            // Fills the second, third and last value slots. 131064 is 262142 with bit values 2, 4
            // and 131072 cleared, one per filled slot.
            s0.b("auth-portal.example/auth", weightModifier, x.a.a(`$composer`, x.b).k(), null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, linkStyle,
                `$composer`, 6, 0, 131064)
            // Fills only the last value slot, read through x.a.d(...).f(). Its 131070 is 262142
            // with only bit value 131072 cleared.
            s0.b("Скопировать", null, 0L, null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, x.a.d(
                    `$composer`,
                    x.b
                ).f(),
                `$composer`, 6, 0, 131070)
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
