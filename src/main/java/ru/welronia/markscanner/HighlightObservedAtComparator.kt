/*
 * Orders highlights by their observedAt value, smallest first.
 */
package ru.welronia.markscanner

import kotlin.comparisons.compareValues

private class HighlightObservedAtComparator<T : DataMatrixHighlight> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.observedAt, b.observedAt)
}
