/*
 * Holds per-category code totals, all defaulting to zero, and picks one of them for a given
 * filter.
 */
package ru.welronia.markscanner

data class CollectionFilterCounts(
    val total: Long = 0,
    val inCirculation: Long = 0,
    val problematic: Long = 0,
    val noData: Long = 0,
    val unchecked: Long = 0,
    val apiErrors: Long = 0,
) {
    /**
     * Each filter maps to exactly one field; unchecked and apiErrors are never returned here.
     */
    fun count(filter: CollectionCodeFilter): Long = when (filter) {
        CollectionCodeFilter.ALL -> total
        CollectionCodeFilter.IN_CIRCULATION -> inCirculation
        CollectionCodeFilter.PROBLEMATIC -> problematic
        CollectionCodeFilter.NO_DATA -> noData
    }
}
