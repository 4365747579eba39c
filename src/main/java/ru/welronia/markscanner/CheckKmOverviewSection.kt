/*
 * Groups overview fields under a section with an id and a title.
 */
package ru.welronia.markscanner

data class CheckKmOverviewSection(
    val id: String,
    val title: String,
    val fields: List<CheckKmOverviewField>,
)
