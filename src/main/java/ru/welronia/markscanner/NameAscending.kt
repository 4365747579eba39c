/*
 * Comparator that orders session summaries by name alphabetically, with upper and lower case
 * treated alike.
 */
package ru.welronia.markscanner

internal class NameAscending : Comparator<SessionSummary> {
    /**
     * Alphabetical by name, ignoring case.
     */
    override fun compare(left: SessionSummary, right: SessionSummary): Int = left.name.compareTo(right.name, ignoreCase = true)
}
