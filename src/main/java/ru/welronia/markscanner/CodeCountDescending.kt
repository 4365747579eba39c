/*
 * Orders summaries by codeCount, highest first, because right is compared before left.
 */
package ru.welronia.markscanner

internal class CodeCountDescending : Comparator<SessionSummary> {
    override fun compare(left: SessionSummary, right: SessionSummary): Int = compareValues(right.codeCount, left.codeCount)
}
