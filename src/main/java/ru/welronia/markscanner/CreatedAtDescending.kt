/*
 * Orders summaries newest createdAt first by comparing right before left.
 */
package ru.welronia.markscanner

internal class CreatedAtDescending : Comparator<SessionSummary> {
    override fun compare(left: SessionSummary, right: SessionSummary): Int = compareValues(right.createdAt, left.createdAt)
}
