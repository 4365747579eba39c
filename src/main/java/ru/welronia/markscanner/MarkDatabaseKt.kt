@file:JvmName("MarkDatabaseKt")

package ru.welronia.markscanner

// Лимит КМ в одной коллекции.
const val MAX_CODES_PER_SESSION = 30_000L
