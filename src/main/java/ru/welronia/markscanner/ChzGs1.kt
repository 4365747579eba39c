/*
 * Extracts a GTIN-plus-serial identification code from a scanned GS1 code and maps status codes to
 * Russian display labels. Input with an unsupported structure fails with an
 * IllegalArgumentException carrying a message to show.
 */
package ru.welronia.markscanner

internal fun ScannedCode.chzIdentificationCode(): String {
    // Raw bytes win when present; otherwise the text value is used, and the export bytes only when
    // that is null. If the chosen source yields no text, the call throws.
    val source = (if (rawBytes != null) rawBytes.strictUtf8() else rawValue ?: exportBytes.strictUtf8())
        ?: throw IllegalArgumentException("Требует проверки: код не представлен текстом UTF-8.")
    // Only one leading group separator is stripped, so the AI checks below start at index 0.
    val normalized = source.removePrefix("$GS")
    require(
        normalized.startsWith("01") &&
            normalized.length >= 19 &&
            normalized.substring(2, 16).all { it in '0'..'9' } &&
            normalized.substring(16, 18) == "21",
    ) { "Требует проверки: поддерживается структура AI 01 + GTIN + AI 21." }
    // A GS after the serial ends it. For example, 01, 14 digits, 21ABC, GS, 93xyz gives serial
    // ABC; with no GS, the serial runs to the end.
    val terminator = normalized.indexOf(GS, startIndex = 18)
    val serial = if (terminator >= 0) normalized.substring(18, terminator)
    else normalized.substring(18)
    // An empty serial (GS right at index 18), more than 20 characters, or any character outside
    // printable ASCII is rejected as ambiguous.
    require(
        serial.length in 1..20 && serial.all { it.code in 32..126 },
    ) { "Требует проверки: неоднозначная граница или формат серийного номера." }
    // Everything after the serial is dropped, leaving only AI 01, the GTIN, AI 21 and the serial.
    return normalized.substring(0, 18) + serial
}

// GS1 group separator
private const val GS = '\u001D'

/**
 * Any unknown non-null code is returned unchanged as its own label.
 */
internal fun chzStatusLabel(value: String?): String = when (value) {
    null -> "Нет сведений о статусе"
    "EMITTED" -> "Эмитирован"
    "INTRODUCED" -> "В обороте"
    "DISAGGREGATED", "DISAGGREGATION" -> "Расформирован"
    "WITHDRAWN", "RETIRED" -> "Выбыл"
    "APPLIED" -> "Нанесён"
    "APPLIED_NOT_PAID" -> "Не оплачен"
    "WRITTEN_OFF" -> "Списан"
    else -> value
}
