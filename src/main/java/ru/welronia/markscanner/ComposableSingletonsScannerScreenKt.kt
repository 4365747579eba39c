/*
 * Keeps four ready-made Compose content lambdas as fields of a singleton object, so each is built
 * once, on first access to the object, and then reused. Each is created through b.b with a fixed
 * integer key equal to the number in its field name and false in the slot labelled tracked. Every
 * lambda takes the same path: it records a source string with i.d and tests the changed bits
 * through composer.D. It then either emits its content between a guarded i.h and i.g pair or calls
 * composer.A() instead. Three lambdas take a g0 scope before the composer; the Flash one does not.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.g0
import androidx.compose.foundation.layout.j0
import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.p
import androidx.compose.foundation.layout.r
import androidx.compose.foundation.layout.s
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

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

internal object `ComposableSingletons$ScannerScreenKt` {
  internal val `lambda$-277938984`: Function3<g0, g, Int, Unit> =
      b.b(
      -277938984, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C411@20363L37,412@20429L28,413@20522L10,413@20486L58:ScannerScreen.kt#vupo9x")
        // Only bits 0 and 4 of changed are tested. changed = 0x10 masks to 16 and makes the first
        // argument false, while 0x11, 0x01 or 0 give true. Bit 0 alone is passed as the second
        // argument.
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            // i.h runs only when i.c() is true, and the i.g at the end of this branch sits behind
            // the same check, so the two calls must stay paired.
            i.h(
                -277938984,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}ScannerScreenKt.lambda\$-277938984.<anonymous> (ScannerScreen.kt:411)"
            )
          }
          CameraControlIcon(CameraControl.Back, composer, 6)
          k0.a(
              j0.o(
                  h.a_3,
                  androidx.compose.ui.unit.b.b(4.0f)
              ),
              composer,
              6
          )
          // The label reads «Назад» (Back). Its eighteenth argument comes from x.a.d(composer,
          // x.b).d(), and the last argument is 131070 here. Calls that pass null in that slot use
          // 262142 instead.
          s0.b(
              "Назад", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
              x.a.d(composer, x.b).d(),
              composer,
              6,
              0,
              131070
          )
          if (i.c()) {
            i.g()
          }
        } else {
          // Reached only when composer.D returned false, for example with changed = 0x10; none of
          // the content calls above run then.
          composer.A()
        }
      }
  ) as Function3<g0, g, Int, Unit>
  /**
   * This lambda has no g0 parameter, unlike its neighbours, so the changed bits are tested with
   * mask 3 instead of 0x11.
   */
  internal val `lambda$700596866`: Function2<g, Int, Unit> =
      b.b(
      700596866, /* key */
      false, /* tracked */
      { composer: g, changed: Int ->
        i.d(composer, "C443@22385L38:ScannerScreen.kt#vupo9x")
        // changed = 2 masks to 2 and gives false; changed = 0, 1 or 3 give true.
        if (composer.D((changed and 3) != 2, changed and 1)) {
          if (i.c()) {
            i.h(
                700596866,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}ScannerScreenKt.lambda\$700596866.<anonymous> (ScannerScreen.kt:443)"
            )
          }
          CameraControlIcon(CameraControl.Flash, composer, 6)
          if (i.c()) {
            i.g()
          }
        } else {
          composer.A()
        }
      }
  ) as Function2<g, Int, Unit>
  internal val `lambda$271887014`: Function3<g0, g, Int, Unit> =
      b.b(
      271887014, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C461@23497L17:ScannerScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                271887014,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}ScannerScreenKt.lambda\$271887014.<anonymous> (ScannerScreen.kt:461)"
            )
          }
          // Only the text «Повторить» (Retry) is emitted. The eighteenth argument is null, paired
          // with 262142 as the last argument.
          s0.b(
              "Повторить", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
              null,
              composer,
              6,
              0,
              262142
          )
          if (i.c()) {
            i.g()
          }
        } else {
          composer.A()
        }
      }
  ) as Function3<g0, g, Int, Unit>
  /**
   * The icon for CameraControl.Done and the label «Готово» (Done) are placed inside a layout node
   * that this lambda builds itself, not directly in the g0 scope.
   */
  internal val `lambda$1121209834`: Function3<g0, g, Int, Unit> =
      b.b(
      1121209834, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C538@27546L372:ScannerScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                1121209834,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}ScannerScreenKt.lambda\$1121209834.<anonymous> (ScannerScreen.kt:538)"
            )
          }
          // Column with centered items spaced by 2dp, laid out inline
          val horizontalAlignment = androidx.compose.ui.b.a_3.c()
          val verticalArrangement = androidx.compose.foundation.layout.g.a.j(androidx.compose.ui.unit.b.b(2.0f))
          // Five nested groups open here and at the i.f calls for Layout, ReusableComposeNode and
          // the two content strings. The five i.e calls at the end close them in reverse order.
          i.f(
              composer,
              1341605231,
              "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
          )
          val modifier: h = h.a_3
          val measurePolicy: d = p.a(verticalArrangement, horizontalAlignment, composer, 54)
          i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
          val compositeKeyHash = e.b(composer, 0).hashCode()
          val localMap: m = composer.H()
          val materializedModifier: h = androidx.compose.ui.g.c(composer, modifier)
          val factory: Function0<j> = j.e_2.b()
          i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
          if (composer.v() !is a) {
            e.d()
          }
          composer.s()
          // composer.m() chooses the path: when it is true, factory is handed to composer.x;
          // otherwise composer.J() runs instead.
          if (composer.m()) {
            composer.x(factory)
          } else {
            composer.J()
          }
          // The updater writes measurePolicy, localMap, compositeKeyHash, a value-less d0.c step
          // and the materialized modifier, each against its own j.e_2 member. Keep every value
          // next to the member it is written with.
          val updater: g = d0.a(composer)
          d0.d(updater, measurePolicy, j.e_2.d())
          d0.d(updater, localMap, j.e_2.f())
          d0.b(updater, compositeKeyHash, j.e_2.c())
          d0.c(updater, j.e_2.a())
          d0.d(updater, materializedModifier, j.e_2.e())
          i.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
          val columnScope: r = s.a
          i.f(composer, 205210502, "C542@27767L37,543@27870L10,543@27833L59:ScannerScreen.kt#vupo9x")
          CameraControlIcon(CameraControl.Done, composer, 6)
          s0.b(
              "Готово", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
              x.a.d(composer, x.b).f(),
              composer,
              6,
              0,
              131070
          )
          // Closing runs last-opened-first. The two content groups close first, then composer.T()
          // matches composer.s() above, then the ReusableComposeNode, Layout and Column groups
          // close.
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
      }
  ) as Function3<g0, g, Int, Unit>
}
