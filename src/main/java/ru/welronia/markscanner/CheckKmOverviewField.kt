/*
 * One labeled entry of an overview section, keeping a display value and an optional raw value.
 */
package ru.welronia.markscanner

data class CheckKmOverviewField(
    val key: String,
    val label: String,
    val value: String,
    val rawValue: String?,
)
