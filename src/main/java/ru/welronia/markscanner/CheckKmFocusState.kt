package ru.welronia.markscanner

// ── Проверка КМ: состояния наведения на код ──────────────────────────────────

enum class CheckKmFocusState(val label: String) {
    AIMING        ("Наведите на код"),
    /**
     * Same label as AIMING, so the prompt changes only at READY.
     */
    RECOGNIZING   ("Наведите на код"),
    READY         ("Код выбран — можно проверить")
}
