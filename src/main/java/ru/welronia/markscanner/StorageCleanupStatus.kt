/*
 * Cleanup state; defaults mean idle, with no message and no failure.
 */
package ru.welronia.markscanner

data class StorageCleanupStatus(
    val running: Boolean = false,
    val message: String? = null,
    val failed: Boolean = false
)
