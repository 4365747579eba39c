package ru.welronia.markscanner

internal class ThenByIdDescending2(
    private val previous: Comparator<SessionSummary>
) : Comparator<SessionSummary> {
    /**
     * Falls back to the higher id only when the previous comparator reports a tie.
     */
    override fun compare(left: SessionSummary, right: SessionSummary): Int =
        previous.compare(left, right).takeIf { it != 0 } ?: compareValues(right.id, left.id)
}
