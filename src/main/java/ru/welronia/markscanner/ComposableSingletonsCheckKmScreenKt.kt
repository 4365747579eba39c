/*
 * Holds seven composable lambdas as properties of one Kotlin object, keyed by the source markers
 * to CheckKmScreen.kt. They fill slots with the following content: a back glyph; button labels for
 * allowing the camera, checking, scanning the next item and repeating the check; a card with a
 * progress indicator beside a title and subtitle; and a box centring an alert glyph. Each property
 * is built once, by passing a fixed integer key and a lambda to b.b, and every read returns that
 * same instance. Every lambda follows one order: record a marker with i.d, test the changed bits,
 * optionally call i.h, emit content, call i.g, and otherwise call composer.A().
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.b0
import androidx.compose.foundation.layout.e0
import androidx.compose.foundation.layout.g0
import androidx.compose.foundation.layout.h0
import androidx.compose.foundation.layout.j0
import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.n
import androidx.compose.foundation.layout.o
import androidx.compose.foundation.layout.p
import androidx.compose.foundation.layout.r
import androidx.compose.foundation.layout.s
import androidx.compose.material3.c0
import androidx.compose.material3.s0
import androidx.compose.material3.x
import androidx.compose.runtime.a
import androidx.compose.runtime.d0
import androidx.compose.runtime.e
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.runtime.m
import androidx.compose.ui.h
import androidx.compose.ui.layout.d
import androidx.compose.ui.node.j

/**
 * Kotlin initializes these vals once, on first access to the object, so every caller shares one
 * lambda instance per slot instead of allocating a new one on each pass.
 */
object `ComposableSingletons$CheckKmScreenKt` {
    // --- App slots used in CheckKmScreen.kt ---
    @get:JvmName("getLambda\$576732542\$app")
    val lambda576732542App: Function2<g, Int, Unit> = b.b(
        576732542,
        false,
    ) { composer: g, changed: Int ->
        i.d(composer, "C100@4431L20:CheckKmScreen.kt#vupo9x")
        // The first argument is false only when the low two bits of changed equal 2. For example,
        // changed = 2 gives 2 and 3 = 2, which is false, while changed = 0 or 3 gives true. The
        // second argument is bit 0 of changed. When D returns false, only composer.A() runs and
        // nothing is emitted.
        if (composer.D((changed and 3) != 2, 1 and changed)) {
            // i.h runs only when i.c() is true, and the same test guards i.g after the content, so
            // each i.h call gets exactly one i.g.
            if (i.c()) {
                i.h(
                    576732542,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$576732542.<anonymous> (CheckKmScreen.kt:100)",
                )
            }
            // The whole content of this slot is one glyph call with the name "back" and null in
            // the second argument.
            CheckKmVisualsKt.CheckKmGlyph("back", null, composer, 6, 2)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
        Unit
    } as Function2<g, Int, Unit>

    /**
     * JvmName fixes the getter's JVM name to this exact string, so renaming the Kotlin property
     * leaves that name unchanged for callers that link to it.
     */
    @get:JvmName("getLambda\$487902083\$app")
    val lambda487902083App: Function3<g0, g, Int, Unit> = b.b(
        487902083,
        false,
    ) { buttonScope: g0, composer: g, changed: Int ->
        i.d(composer, "C152@7832L24:CheckKmScreen.kt#vupo9x")
        // Lambdas that take a scope test mask 0x11 instead of 3. For example, changed = 16 gives
        // 16 and 17 = 16, so the first argument is false, while changed = 17 gives 17 and changed
        // = 0 gives 0, both true.
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(
                    487902083,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$487902083.<anonymous> (CheckKmScreen.kt:152)",
                )
            }
            // The label reads "Разрешить камеру" (allow camera), and every other argument before
            // composer is a default zero or null, including the style slot.
            s0.b(
                "Разрешить камеру",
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

    @get:JvmName("getLambda\$833131916\$app")
    val lambda833131916App: Function3<g0, g, Int, Unit> = b.b(
        833131916,
        false,
    ) { buttonScope: g0, composer: g, changed: Int ->
        i.d(composer, "C181@9919L21,182@9977L28,183@10082L10,183@10042L62:CheckKmScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(
                    833131916,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$833131916.<anonymous> (CheckKmScreen.kt:181)",
                )
            }
            // The check and scan-next buttons use the same sequence of glyph, then k0.a with an
            // 8.0f modifier, then a styled label, so a change to the gap or style here should be
            // mirrored in the other.
            CheckKmVisualsKt.CheckKmGlyph("check", null, composer, 6, 2)
            k0.a(j0.o(h.a_3, androidx.compose.ui.unit.b.b(8.0f)), composer, 6)
            // The label reads "Проверить" (check). Its style is looked up through composer with
            // x.a.d(composer, x.b).d() each time this body runs, rather than being fixed once.
            s0.b(
                "Проверить",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                x.a.d(composer, x.b).d(),
                composer,
                6,
                0,
                131070,
            )
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>

    @get:JvmName("getLambda\$1004983695\$app")
    val lambda1004983695App: Function3<g0, g, Int, Unit> = b.b(
        1004983695,
        false,
    ) { buttonScope: g0, composer: g, changed: Int ->
        i.d(composer, "C244@13994L20,245@14039L28,246@14144L10,246@14092L74:CheckKmScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(
                    1004983695,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$1004983695.<anonymous> (CheckKmScreen.kt:244)",
                )
            }
            // This mirrors the check button, with the glyph "scan" and the label "Сканировать
            // следующий" (scan next).
            CheckKmVisualsKt.CheckKmGlyph("scan", null, composer, 6, 2)
            k0.a(j0.o(h.a_3, androidx.compose.ui.unit.b.b(8.0f)), composer, 6)
            s0.b(
                "Сканировать следующий",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                x.a.d(composer, x.b).d(),
                composer,
                6,
                0,
                131070,
            )
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
        Unit
    } as Function3<g0, g, Int, Unit>

    /**
     * The underscore in the getter name takes the place of the minus sign in key -510910765, and
     * the same holds for the other negative keys below.
     */
    @get:JvmName("getLambda\$_510910765\$app")
    val lambdaMinus510910765App: Function3<r, g, Int, Unit> = b.b(
        -510910765,
        false,
    ) { cardScope: r, composer: g, changed: Int ->
        i.d(composer, "C195@10609L806:CheckKmScreen.kt#vupo9x")
        // When the test passes, this lambda emits a row that holds the c0.a call and a column of
        // two texts, nested by hand rather than through a single call.
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(
                    -510910765,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$-510910765.<anonymous> (CheckKmScreen.kt:195)",
                )
            }
            // Row: progress indicator next to a column of texts
            val rowModifier = b0.h(h.a_3, androidx.compose.ui.unit.b.b(20.0f))
            val verticalAlignment = androidx.compose.ui.b.a_3.d()
            // Sets a 16.0f gap between the row's two children.
            val horizontalArrangement = androidx.compose.foundation.layout.g.a.j(
                androidx.compose.ui.unit.b.b(16.0f),
            ) as androidx.compose.foundation.layout.g.a
            // From here on, each i.f call is matched by exactly one i.e call near the end of this
            // lambda, in reverse order. There are ten such pairs, so adding or removing a group
            // start requires its matching end.
            i.f(
                composer,
                844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo",
            )
            val rowMeasurePolicy: d = e0.a(horizontalArrangement, verticalAlignment, composer, 54)
            i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            // The hash taken here is written into the node by the d0.b call below.
            val rowHash = e.b(composer, 0).hashCode()
            val rowLocals: m = composer.H()
            val rowMaterialized = androidx.compose.ui.g.c(composer, rowModifier)
            val rowFactory: Function0<j> = j.e_2.b()
            i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            // The column and the box below repeat this same check, composer.s(), choice between
            // factory and J, and the five d0 writes. The composer.s() here is matched by the
            // second composer.T() in the closing run.
            if (composer.v() !is a) {
                e.d()
            }
            composer.s()
            // composer.x(rowFactory) runs only when composer.m() is true. Otherwise composer.J()
            // runs and the factory is not used on that pass.
            if (composer.m()) {
                composer.x(rowFactory)
            } else {
                composer.J()
            }
            // The five d0 calls write the measure policy, the locals from composer.H(), the hash,
            // an entry keyed by j.e_2.a() and the materialized modifier, each paired with its own
            // j.e_2 key. The column and the box use the same order.
            val rowUpdater: g = d0.a(composer)
            d0.d(rowUpdater, rowMeasurePolicy, j.e_2.d())
            d0.d(rowUpdater, rowLocals, j.e_2.f())
            d0.b(rowUpdater, rowHash, j.e_2.c())
            d0.c(rowUpdater, j.e_2.a())
            d0.d(rowUpdater, rowMaterialized, j.e_2.e())
            i.f(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope: g0 = h0.a
            i.f(composer, 1285974364, "C197@10797L67,198@10893L496:CheckKmScreen.kt#vupo9x")
            // The row's first child is c0.a, called with a j0.k modifier of 26.0f and 2.0f as its
            // third argument.
            c0.a(
                j0.k(h.a_3, androidx.compose.ui.unit.b.b(26.0f)),
                0L,
                androidx.compose.ui.unit.b.b(2.0f),
                0L,
                0,
                0.0f,
                composer,
                390,
                58,
            )
            // Column: title and subtitle
            val columnArrangement = androidx.compose.foundation.layout.g.a.j(
                androidx.compose.ui.unit.b.b(4.0f),
            ) as androidx.compose.foundation.layout.g.c
            i.f(
                composer,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
            )
            val columnModifier: h = h.a_3
            // The column uses 4.0f spacing and androidx.compose.ui.b.a_3.f() for horizontal
            // placement. Its modifier is plain h.a_3, while the row gets b0.h with 20.0f.
            val columnMeasurePolicy: d = p.a(columnArrangement, androidx.compose.ui.b.a_3.f(), composer, 6)
            i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val columnHash = e.b(composer, 0).hashCode()
            val columnLocals: m = composer.H()
            val columnMaterialized = androidx.compose.ui.g.c(composer, columnModifier)
            val columnFactory: Function0<j> = j.e_2.b()
            i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.v() !is a) {
                e.d()
            }
            composer.s()
            if (composer.m()) {
                composer.x(columnFactory)
            } else {
                composer.J()
            }
            val columnUpdater: g = d0.a(composer)
            d0.d(columnUpdater, columnMeasurePolicy, j.e_2.d())
            d0.d(columnUpdater, columnLocals, j.e_2.f())
            d0.b(columnUpdater, columnHash, j.e_2.c())
            d0.c(columnUpdater, j.e_2.a())
            d0.d(columnUpdater, columnMaterialized, j.e_2.e())
            i.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScope: r = s.a
            i.f(
                composer,
                1680127455,
                "C199@11027L10,199@10984L136,202@11250L10,203@11330L11,201@11153L206:CheckKmScreen.kt#vupo9x",
            )
            val titleStyle = x.a.d(composer, x.b).h()
            // The title reads "Проверяем КМ" (checking КМ), with
            // androidx.compose.ui.text.font.g.i.d() in the seventh argument and titleStyle as the
            // style.
            s0.b(
                "Проверяем КМ",
                null, 0L, null, 0L, null,
                androidx.compose.ui.text.font.g.i.d(),
                null, 0L, null, null, 0L, 0, false, 0, 0, null,
                titleStyle,
                composer,
                1572870,
                0,
                131006,
            )
            val subtitleStyle = x.a.d(composer, x.b).c()
            // The subtitle reads "Получаем сведения о маркировке" (getting marking information),
            // with a colour from x.a.a(composer, x.b).i() and the smaller style read just above.
            s0.b(
                "Получаем сведения о маркировке",
                null,
                x.a.a(composer, x.b).i(),
                null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                subtitleStyle,
                composer,
                6,
                0,
                131066,
            )
            // The closing run goes in this order: two i.e calls for the column content groups,
            // then composer.T() for the column node, then three i.e calls for the column's node,
            // Layout and Column groups. After that come two i.e calls for the row content groups,
            // composer.T() for the row node, and three i.e calls for the row's node, Layout and
            // Row groups.
            i.e(composer)
            i.e(composer)
            composer.T()
            i.e(composer)
            i.e(composer)
            i.e(composer)
            i.e(composer)
            i.e(composer)
            composer.T()
            i.e(composer)
            i.e(composer)
            i.e(composer)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
        Unit
    } as Function3<r, g, Int, Unit>

    /**
     * This slot takes no scope, so it uses the two-bit mask test like the back glyph.
     */
    @get:JvmName("getLambda\$_532647591\$app")
    val lambdaMinus532647591App: Function2<g, Int, Unit> = b.b(
        -532647591,
        false,
    ) { composer: g, changed: Int ->
        i.d(composer, "C215@12165L172:CheckKmScreen.kt#vupo9x")
        if (composer.D((changed and 3) != 2, 1 and changed)) {
            if (i.c()) {
                i.h(
                    -532647591,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$-532647591.<anonymous> (CheckKmScreen.kt:215)",
                )
            }
            // Box centering the alert glyph
            val boxModifier = j0.k(h.a_3, androidx.compose.ui.unit.b.b(40.0f))
            // The box has a 40.0f modifier from j0.k, and its measure policy comes from m.c with
            // this alignment and false.
            val contentAlignment = androidx.compose.ui.b.a_3.a()
            i.f(
                composer,
                1042775818,
                "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo",
            )
            val boxMeasurePolicy: d = androidx.compose.foundation.layout.m.c(contentAlignment, false)
            i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val boxHash = e.b(composer, 0).hashCode()
            val boxLocals: m = composer.H()
            val boxMaterialized = androidx.compose.ui.g.c(composer, boxModifier)
            val boxFactory: Function0<j> = j.e_2.b()
            i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.v() !is a) {
                e.d()
            }
            composer.s()
            if (composer.m()) {
                composer.x(boxFactory)
            } else {
                composer.J()
            }
            val boxUpdater: g = d0.a(composer)
            d0.d(boxUpdater, boxMeasurePolicy, j.e_2.d())
            d0.d(boxUpdater, boxLocals, j.e_2.f())
            d0.b(boxUpdater, boxHash, j.e_2.c())
            d0.c(boxUpdater, j.e_2.a())
            d0.d(boxUpdater, boxMaterialized, j.e_2.e())
            i.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            val boxScope: n = o.a
            i.f(composer, 990848143, "C216@12274L21:CheckKmScreen.kt#vupo9x")
            // The alert glyph is the only child of the box.
            CheckKmVisualsKt.CheckKmGlyph("alert", null, composer, 6, 2)
            // The five i.f calls opened for the box close here with five i.e calls, and its single
            // composer.s() closes with the one composer.T() between the second and third i.e.
            i.e(composer)
            i.e(composer)
            composer.T()
            i.e(composer)
            i.e(composer)
            i.e(composer)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
        Unit
    } as Function2<g, Int, Unit>

    @get:JvmName("getLambda\$_940369151\$app")
    val lambdaMinus940369151App: Function3<g0, g, Int, Unit> = b.b(
        -940369151,
        false,
    ) { secondaryButtonScope: g0, composer: g, changed: Int ->
        i.d(composer, "C229@13279L26:CheckKmScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(
                    -940369151,
                    changed,
                    -1,
                    "ru.welronia.markscanner.ComposableSingletons\$CheckKmScreenKt.lambda\$-940369151.<anonymous> (CheckKmScreen.kt:229)",
                )
            }
            // The label reads "Повторить проверку" (repeat check), with all styling left at
            // defaults, like the camera button label.
            s0.b(
                "Повторить проверку",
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
