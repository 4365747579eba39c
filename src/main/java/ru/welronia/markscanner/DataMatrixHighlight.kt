package ru.welronia.markscanner

import android.os.SystemClock

import androidx.compose.ui.geometry.Offset

/**
 * Данные о подсветке обнаруженного кода.
 *
 * Мы храним:
 * - идентификатор (identityKey);
 * - координаты углов;
 * - отметку времени наблюдения.
 */
internal data class DataMatrixHighlight(
  /** Идентификатор объекта. */
  val identityKey: String?,
  /** Углы маркера. */
  val corners: List<Offset>,
  /** Когда подсветка была обновлена последний раз (elapsedRealtime). */
  val observedAt: Long = SystemClock.elapsedRealtime()
)
