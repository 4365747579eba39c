/*
 * Holds eight text-only Compose content lambdas as fields of a singleton object. Each is created
 * once through b.b with a fixed key that matches its field name and false in the tracked slot.
 * Each takes one path: it records a source string with i.d and tests the changed bits through
 * composer.D. It then either emits a single s0.b text call between a guarded i.h and i.g pair or
 * calls composer.A() instead. Five lambdas take a g0 scope first and test changed with mask 0x11;
 * three take only the composer and use mask 3.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.g0
import androidx.compose.material3.s0
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

internal object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Key 714605194 repeats the number in the field name and in the trace string below, and the
   * three stay equal.
   */
  internal val `lambda$714605194`: Function3<g0, g, Int, Unit> =
      b.b(
      714605194, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C69@2956L13:SettingsScreen.kt#vupo9x")
        // With a g0 parameter, changed is masked with 0x11. changed = 0x10 gives 16 and a false
        // first argument; changed = 0x11 gives 17 and true.
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                714605194,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$714605194.<anonymous> (SettingsScreen.kt:69)"
            )
          }
          // Shows «Назад» (Back) as plain text. Like every label in this object, it passes null as
          // the eighteenth argument and 262142 as the last one.
          s0.b(
              "Назад", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
          // Taken when composer.D returned false; the s0.b call above is then skipped.
          composer.A()
        }
      }
  ) as Function3<g0, g, Int, Unit>
  internal val `lambda$2129777215`: Function3<g0, g, Int, Unit> =
      b.b(
      2129777215, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C149@7301L18:SettingsScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                2129777215,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$2129777215.<anonymous> (SettingsScreen.kt:149)"
            )
          }
          // The arrow in «Telegram ↗» is part of the literal itself, not added by any argument.
          s0.b(
              "Telegram ↗", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
  internal val `lambda$753846059`: Function3<g0, g, Int, Unit> =
      b.b(
      753846059, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C187@9229L18:SettingsScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                753846059,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$753846059.<anonymous> (SettingsScreen.kt:187)"
            )
          }
          // The text «Продолжить» (Continue) is the only thing this lambda emits, with the same
          // fixed argument list as the other labels.
          s0.b(
              "Продолжить", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
  internal val `lambda$-1994096750`: Function3<g0, g, Int, Unit> =
      b.b(
      -1994096750, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C202@9918L14:SettingsScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                -1994096750,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$-1994096750.<anonymous> (SettingsScreen.kt:202)"
            )
          }
          // «Отмена» (Cancel); the argument list differs from the other labels only in the string.
          s0.b(
              "Отмена", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
   * This lambda has no g0 parameter, so it is a Function2 and tests changed with mask 3 rather
   * than 0x11.
   */
  internal val `lambda$-1646592582`: Function2<g, Int, Unit> =
      b.b(
      -1646592582, /* key */
      false, /* tracked */
      { composer: g, changed: Int ->
        i.d(composer, "C177@8806L34:SettingsScreen.kt#vupo9x")
        // changed = 2 masks to 2 and makes the first argument false; changed = 0, 1 or 3 give
        // true.
        if (composer.D((changed and 3) != 2, changed and 1)) {
          if (i.c()) {
            i.h(
                -1646592582,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$-1646592582.<anonymous> (SettingsScreen.kt:177)"
            )
          }
          // The expected word «удалить» is fixed inside this literal, which reads as a message
          // that the word «удалить» is expected.
          s0.b(
              "Ожидается слово «удалить».", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
  ) as Function2<g, Int, Unit>
  internal val `lambda$-336880871`: Function2<g, Int, Unit> =
      b.b(
      -336880871, /* key */
      false, /* tracked */
      { composer: g, changed: Int ->
        i.d(composer, "C175@8632L27:SettingsScreen.kt#vupo9x")
        if (composer.D((changed and 3) != 2, changed and 1)) {
          if (i.c()) {
            i.h(
                -336880871,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$-336880871.<anonymous> (SettingsScreen.kt:175)"
            )
          }
          // «Слово подтверждения» (confirmation word) is another composer-only lambda, with the
          // same mask 3 test as the message above.
          s0.b(
              "Слово подтверждения", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
  ) as Function2<g, Int, Unit>
  internal val `lambda$-1776369607`: Function3<g0, g, Int, Unit> =
      b.b(
      -1776369607, /* key */
      false, /* tracked */
      { rowScope: g0, composer: g, changed: Int ->
        i.d(composer, "C232@11223L15:SettingsScreen.kt#vupo9x")
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
          if (i.c()) {
            i.h(
                -1776369607,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$-1776369607.<anonymous> (SettingsScreen.kt:232)"
            )
          }
          // «Закрыть» (Close) is row-scoped, so its test above uses 0x11.
          s0.b(
              "Закрыть", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
  internal val `lambda$-952487104`: Function2<g, Int, Unit> =
      b.b(
      -952487104, /* key */
      false, /* tracked */
      { composer: g, changed: Int ->
        i.d(composer, "C209@10094L28:SettingsScreen.kt#vupo9x")
        if (composer.D((changed and 3) != 2, changed and 1)) {
          if (i.c()) {
            i.h(
                -952487104,
                changed,
                -1,
                "ru.welronia.markscanner.ComposableSingletons${'$'}SettingsScreenKt.lambda\$-952487104.<anonymous> (SettingsScreen.kt:209)"
            )
          }
          // «Начальный зум камеры» (initial camera zoom) is emitted as text from a Function2
          // lambda that uses mask 3.
          s0.b(
              "Начальный зум камеры", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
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
          // As in every lambda here, composer.A() runs in place of the text call whenever
          // composer.D returns false.
          composer.A()
        }
      }
  ) as Function2<g, Int, Unit>
}
