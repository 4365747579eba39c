package ru.welronia.markscanner

/** Сводка по всем коллекциям: число сессий и число кодов. */
data class HomeStatistics(
    val sessionCount: Long = 0,
    val codeCount: Long = 0,
)
