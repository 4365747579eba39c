/*
 * Turns one marking-code lookup result (ChzCodeInfo) into three outputs: a compact summary block,
 * a plain-text report for the clipboard, and a structured detail overview. ChzCodeSummary renders
 * the product name, the status line, warnings and a refresh-error line. codeDetailsForClipboard
 * builds a list of lines in which empty strings become blank separators, then joins them with
 * newlines. ChzCodeDetails builds a CheckKmInfo through detailOverview, which merges fresh fields
 * with sections parsed from overviewJson by collectionStoredInfo, and passes it to
 * CheckKmOverview. All three share the same label helpers so that statuses, dates and document
 * groups read the same everywhere, and they branch on whether infoSource is "SERVICE" and whether
 * nkCardCount is set.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import ru.welronia.markscanner.ui.theme.TitaniumColors

/**
 * These output patterns are shared by dateLabel and detailOverviewTimestamp. DateTimeFormatter is
 * immutable, so top-level instances can be reused across calls.
 */
private val displayDate = DateTimeFormatter.ofPattern("dd.MM.yyyy")
private val displayTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
/**
 * Accepts an ISO local date-time followed by an offset written without a colon (+HHMM) or by Z.
 * ISO_OFFSET_DATE_TIME only takes the colon form. STRICT resolution rejects impossible field
 * values instead of adjusting them.
 */
private val compactOffsetDate = DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    .appendOffset("+HHMM", "Z")
    .toFormatter()
    .withResolverStyle(ResolverStyle.STRICT)
/**
 * Uses 'uuuu' (proleptic year) because under STRICT resolution a 'yyyy' year-of-era pattern needs
 * an era field and would fail to parse. STRICT also rejects a day that does not exist in its
 * month.
 */
private val dottedDate = DateTimeFormatter.ofPattern("uuuu.MM.dd")
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * Null, empty and whitespace-only values all become the placeholder. Any other value is returned
 * untrimmed.
 */
private fun orNoData(value: String?): String = value.takeUnless { it.isNullOrBlank() }
    ?: "Нет данных"

/**
 * An unmapped status is recognised when chzStatusLabel hands back its input unchanged; the raw
 * code is then shown in parentheses so it stays visible.
 */
private fun statusLabel(value: String?): String {
    if (value.isNullOrBlank()) return "Нет данных"
    return chzStatusLabel(value).takeUnless { it == value }
        ?: "Неизвестный статус ($value)"
}

/**
 * Returns null for null, blank or any-case "EMPTY", even with surrounding spaces. Otherwise it
 * returns the original value untrimmed, and specialStatusLabel matches that value exactly.
 */
private fun significantStatus(value: String?): String? = value
    ?.takeIf { it.isNotBlank() && !it.trim().equals("EMPTY", ignoreCase = true) }

/**
 * Unlisted codes are returned unchanged, so an unknown special state still shows its raw code.
 */
private fun specialStatusLabel(value: String): String = when (value) {
    "MOVING_BY_UD" -> "Отгружен"
    "WAIT_TRANSFER_TO_OWNER" -> "Ожидает передачу собственнику"
    "IN_GRAY_ZONE" -> "В серой зоне"
    "FTS_RESPOND_NOT_OK" -> "Отрицательное решение ФТС"
    "WAIT_SHIPMENT" -> "Ожидает приёмку товара"
    "FTS_RESPOND_WAITING" -> "Ожидает подтверждение ФТС"
    "EXPORTED" -> "Используется для документов экспорта"
    "LOST_INVENTORY" -> "Не найден по итогам инвентаризации"
    "FTS_CONTROL" -> "На контроле ФТС"
    "CONNECT_TAP" -> "Подключён к оборудованию для розлива"
    "EAS_RESPOND_NOT_OK" -> "Отрицательное решение ЕАЭС"
    "PRIM_RESPONSE_WAITING" -> "Обрабатывается"
    "INDIVIDUAL" -> "КиЗ индивидуализирован"
    "NON_INDIVIDUAL" -> "КиЗ не индивидуализирован"
    "WAIT_REMARK" -> "Ожидает перемаркировку"
    "RESERVED_NOT_USED" -> "Зарезервировано — не использовать"
    "EAS_RESPOND_WAITING" -> "Ожидает подтверждение ЕАЭС"
    "RETIRED_CANCELLATION" -> "Списан / аннулирован"
    "LOAN_RETIRED" -> "Выбыл по договору рассрочки"
    "REMARK_RETIRED" -> "Перемаркирован"
    else -> value
}

/**
 * Yields at most two notices: the authority block first, then the special state. An empty list
 * tells ChzCodeSummary there is nothing to flag.
 */
private fun warnings(info: ChzCodeInfo): List<String> = buildList {
    info.ogvs?.takeIf { it.isNotEmpty() }?.let {
        add("Блокировка госорганов: ${it.joinToString(", ")}")
    }
    significantStatus(info.statusEx)?.let {
        add("Особое состояние: ${specialStatusLabel(it)}")
    }
}

@Composable
fun ChzCodeSummary(info: ChzCodeInfo) {
    // Keyed on info, so the notices are rebuilt only when a different or unequal info arrives, not
    // on every recomposition.
    val notices = remember(info) { warnings(info) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                orNoData(info.productName),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The asterisk marks SERVICE-sourced data. Its contentDescription gives screen readers
            // the meaning that the bare symbol lacks.
            if (info.infoSource == "SERVICE") {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "*",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = "Проверено без авторизации"
                    },
                )
            }
        }
        // When nkCardCount is set, the data came from catalog cards rather than a code status, so
        // the status line is left out. Green needs all three conditions: for example, INTRODUCED
        // with one ogvs entry stays grey, and the red notice line appears below it.
        if (info.nkCardCount == null) {
            Text(
                text = statusLabel(info.status),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth(),
                color = if (info.errorCode == null && info.status == "INTRODUCED" && notices.isEmpty()) {
                    TitaniumColors.Success
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Both notices share a single ellipsized line, separated by " · ".
        if (notices.isNotEmpty()) {
            Text(
                notices.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // An errorCode alone shows nothing here unless it is REVIEW_REQUIRED or earlier successful
        // data exists. REVIEW_REQUIRED is checked first, so it wins over the source-specific
        // wording.
        if (info.errorCode != null && (info.errorCode == "REVIEW_REQUIRED" || info.lastSuccessAt != null)) {
            Text(
                text = when {
                    info.errorCode == "REVIEW_REQUIRED" -> "Требует проверки"
                    info.infoSource == "SERVICE" -> "Ошибка обновления · прежние сведения"
                    else -> "Ошибка обновления ЧЗ · прежние сведения"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Tries the parsers from most to least specific and returns on the first success. Instant and
 * offset forms are converted to the device zone. A local date-time keeps its own wall-clock time.
 * Date-only forms drop the time. If nothing parses, the original string is returned as given,
 * without the trim.
 */
private fun dateLabel(value: String): String {
    val raw = value.trim()
    runCatching { Instant.parse(raw) }.getOrNull()?.let {
        return displayTime.withZone(ZoneId.systemDefault()).format(it)
    }
    // The two offset formatters differ only in the offset style: "+03:00" matches the first,
    // "+0300" the second. Either way, a time at +03:00 is shown shifted by three hours on a device
    // set to UTC.
    listOf(DateTimeFormatter.ISO_OFFSET_DATE_TIME, compactOffsetDate).forEach { formatter ->
        runCatching { OffsetDateTime.parse(raw, formatter) }.getOrNull()?.let {
            return displayTime.withZone(ZoneId.systemDefault()).format(it.toInstant())
        }
    }
    // The value has no zone information, so it is formatted as-is, with no conversion.
    runCatching { LocalDateTime.parse(raw) }.getOrNull()?.let {
        return displayTime.format(it)
    }
    listOf(DateTimeFormatter.ISO_LOCAL_DATE, dottedDate).forEach { formatter ->
        runCatching { LocalDate.parse(raw, formatter) }.getOrNull()?.let {
            return displayDate.format(it)
        }
    }
    return value
}

/**
 * A null optional value renders nothing. A required one renders the placeholder instead. A
 * non-null blank optional value still renders its label.
 */
@Composable
private fun InfoField(label: String, value: String?, required: Boolean = false) {
    if (value == null && !required) return
    Text("$label: ${if (required) orNoData(value) else value.orEmpty()}", style = MaterialTheme.typography.bodySmall)
}

/**
 * Unknown document types pass through unchanged.
 */
fun certificateType(value: String): String = when (value) {
    "CONFORMITY_CERTIFICATE" -> "Сертификат соответствия"
    "STATE_REGISTRATION_CERTIFICATE" -> "Свидетельство о государственной регистрации"
    "CONFORMITY_DECLARATION" -> "Декларация о соответствии"
    "REGISTRATION_VET_CERTIFICATE" -> "Регистрационное удостоверение ветпрепарата"
    "CONFORMITY_CERTIFICATE_OR_DECLARATION" -> "Сертификат или декларация соответствия"
    "REGISTRATION_CERTIFICATE" -> "Регистрационное удостоверение"
    else -> value
}

/**
 * The result always starts with the number and " — ". The clipboard report strips that prefix with
 * substringAfter, while the overview keeps it and copies only the number. Codes not listed here
 * (8, 10, 0, negatives, anything above 30) get the unknown-group text.
 */
private fun certificateStatusGroup(value: Long): String = "$value — " + when (value) {
    1L -> "Зелёная группа: действует, возобновлён, продлён или ожидает проверки оператора реестра"
    2L -> "Жёлтая группа: приостановлен, выдано предписание, уведомление о прекращении," +
        " прекращён не по решению КНО, переоформление, архив или отзыв заявителем"
    3L -> "Красная группа: недействителен, аннулирован КНО, прекращён по решению КНО " +
        "или архив после признания недействительным"
    4L -> "Неизвестный статус (зелёная группа)"
    5L -> "СГР РФ не найдено в реестре РПН (жёлтая группа, Amber)"
    6L -> "СГР ЕАЭС не найдено в реестре ЕЭК (зелёная группа)"
    7L -> "СС / ДС РФ не найден в реестре РА (жёлтая группа, Amber)"
    9L -> "СС / ДС ЕАЭС не найден в реестре ЕЭК (жёлтая группа, Amber)"
    11L -> "Истёк срок действия разрешительного документа (жёлтая группа, Sand)"
    12L -> "Аварийный статус (жёлтая группа, Sand)"
    // The branches do not overlap: 13–15 and 21–25 are yellow, 16–20 red and 26–30 green.
    13L, 14L, 15L, 21L, 22L, 23L, 24L, 25L ->
        "Аварийный статус (жёлтая группа, Yellow)"
    in 16L..20L -> "Аварийный статус (красная группа)"
    in 26L..30L -> "Аварийный статус (зелёная группа)"
    else -> "Неизвестная группа статусов"
}

/**
 * Has three branches: SERVICE-sourced info, any other non-null info, and no info at all. Each
 * branch ends with a blank line and the full code. Only the last two strip a leading
 * group-separator character (U+001D) from source.
 */
fun codeDetailsForClipboard(
    code: ScannedCode,
    source: String,
    info: ChzCodeInfo?,
    gtin: String?,
): String = buildList {
    addField("Товар", info?.productName)
    // An explicitly passed GTIN takes precedence over the one inside info.
    addField("GTIN", gtin ?: info?.gtin)
    // A blank requestedCis falls back to the code's own identification code. Any exception from
    // that call becomes null, so the field is simply skipped.
    addField("КИ", info?.requestedCis?.takeIf(String::isNotBlank) ?: runCatching { code.chzIdentificationCode() }.getOrNull())
    // The equality check with a non-null string also proves info non-null, so the branch can use
    // info directly.
    if (info?.infoSource == "SERVICE") {
        addField("Проверка", "Без авторизации")
        // Copies the stored sections but drops fields already printed above (the checked KI/KM
        // keys and the product name and GTIN labels). If there is no stored overview or it is
        // empty, the run block prints status and owner instead.
        collectionStoredInfo(info.overviewJson)?.takeIf { it.overview.isNotEmpty() }?.let { stored ->
            stored.overview.forEach { section ->
                addSection(
                    section.title,
                    section.fields
                        .filterNot {
                            it.key == "checked_ki" ||
                                it.key == "checked_km" ||
                                it.label in setOf("Наименование товара", "Название товара", "GTIN")
                        }
                        .map { "${it.label}: ${it.value}" },
                )
            }
        } ?: run {
            addField("Статус", info.status?.let(::statusLabel))
            addField("Владелец", info.ownerName)
            addField("ИНН владельца", info.ownerInn)
        }
        addField("Замечание к последнему запросу", info.errorMessage)
        // The epoch-millisecond timestamp is rendered in the device zone.
        info.lastSuccessAt?.let { addField("Сведения получены", detailOverviewTimestamp(it)) }
        add("")
        add("Полный КМ: $source")
    } else if (info != null) {
        // A card count means the data came from the catalog; the text states how many cards
        // matched and that only the first was used.
        info.nkCardCount?.let {
            addField(
                "Источник",
                "Национальный каталог: найдено карточек — $it; сведения взяты из первой.",
            )
        }
        info.status?.takeIf(String::isNotBlank)?.let { addField("Статус ЧЗ", statusLabel(it)) }
        significantStatus(info.statusEx)?.let { addField("Особое состояние", specialStatusLabel(it)) }
        addField("ТН ВЭД", info.tnVedEaes)
        // The group is printed only as a fallback when the exact code is missing.
        if (info.tnVedEaes.isNullOrBlank()) addField("Группа ТН ВЭД", info.tnVedEaesGroup)
        addField("Бренд", info.brand)
        addField("Товарная группа", info.productGroup)
        addField("Владелец", info.ownerName)
        addField("ИНН владельца", info.ownerInn)
        addField("Производитель / импортёр РФ", info.producerName)
        addField("ИНН производителя / импортёра РФ", info.producerInn)
        addField("Производитель", info.manufacturerName)
        addField("ИНН производителя", info.manufacturerInn)
        addField("Импортёр", info.importerName)
        addField("ИНН импортёра", info.importerInn)
        addDate("Дата нанесения", info.applicationDate)
        addDate("Дата производства", info.producedDate)
        addDate("Ввод в оборот", info.introducedDate)
        addDate("Дата эмиссии", info.emissionDate)
        (listOfNotNull(info.expirationDate) + info.expirationDates.orEmpty())
            .filter(String::isNotBlank)
            .distinct()
            .forEach { addDate("Срок годности", it) }
        // Only "OTHER" is translated; every other reason is printed raw.
        addField("Причина выбытия", info.withdrawReason?.let { if (it == "OTHER") "Другое" else it })
        addField("Описание причины выбытия", info.withdrawReasonOther)
        addField("Блокировка госорганов", info.ogvs?.filter(String::isNotBlank)?.joinToString(", "))
        // If every partial-sale value is missing, the list stays empty and addSection omits the
        // whole section, title included.
        val partialSale = buildList {
            info.partialInnerUnitCount?.takeIf(String::isNotBlank)?.let { add("Исходное количество / объём: $it") }
            info.partialSoldUnitCount?.takeIf(String::isNotBlank)?.let { add("Выбыло: $it") }
            info.partialRest?.takeIf(String::isNotBlank)?.let { add("Остаток: $it") }
            info.partialCorrectRest?.let { add("Корректный остаток: ${if (it) "Да" else "Нет"}") }
        }
        addSection("Частичное выбытие", partialSale)
        // Each document gets its own titled section. The status group is shown without its numeric
        // prefix.
        info.certDocs.orEmpty().forEach { cert ->
            addSection(
                "Разрешительный документ",
                buildList {
                    cert.type?.takeIf(String::isNotBlank)?.let { add("Тип: ${certificateType(it)}") }
                    cert.number?.takeIf(String::isNotBlank)?.let { add("Номер: $it") }
                    cert.date?.takeIf(String::isNotBlank)?.let { add("Дата: ${dateLabel(it)}") }
                    cert.statusGroup?.let { add("Статус РД: ${certificateStatusGroup(it).substringAfter(" — ")}") }
                    cert.model?.takeIf(String::isNotBlank)?.let { add("Модель: $it") }
                    cert.wellNumber?.takeIf(String::isNotBlank)?.let { add("Номер скважины: $it") }
                },
            )
        }
        // Unlike the SERVICE branch, stored sections are appended here unfiltered.
        collectionStoredInfo(info.overviewJson)?.overview?.forEach { section ->
            addSection(section.title, section.fields.map { "${it.label}: ${it.value}" })
        }
        // The closing note depends on two facts: whether an error was recorded, and whether
        // earlier data exists. With no error and no past success it reports that nothing was
        // received.
        if (info.errorCode != null || info.errorMessage != null) {
            add(
                if (info.lastSuccessAt != null) {
                    "Последнее обновление ЧЗ не удалось. Выше приведены ранее сохранённые сведения."
                } else {
                    "Не удалось получить сведения ЧЗ."
                },
            )
        } else if (info.lastSuccessAt == null) {
            add("Сведения ЧЗ не получены.")
        }
        add("")
        add("Полный КМ: ${source.removePrefix("\u001d")}")
    } else {
        add("Сведения ЧЗ не получены.")
        add("")
        add("Полный КМ: ${source.removePrefix("\u001d")}")
    }
}.joinToString("\n")

/**
 * Folds a multi-line value into one line: each line is trimmed, empty lines are dropped, and the
 * rest are joined with spaces, so "A\n  B \n\n" becomes "label: A B". A null or all-blank value
 * adds nothing.
 */
private fun MutableList<String>.addField(label: String, value: String?) {
    value
        ?.lineSequence()
        ?.map(String::trim)
        ?.filter(String::isNotEmpty)
        ?.joinToString(" ")
        ?.takeIf(String::isNotBlank)
        ?.let { add("$label: $it") }
}

/**
 * Blank dates are skipped. Others go through dateLabel and then addField's line folding.
 */
private fun MutableList<String>.addDate(label: String, value: String?) {
    value?.takeIf(String::isNotBlank)?.let { addField(label, dateLabel(it)) }
}

/**
 * An empty section adds nothing at all. Otherwise a blank line comes first to separate it from the
 * preceding text.
 */
private fun MutableList<String>.addSection(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    add("")
    add(title)
    addAll(lines)
}

private fun detailOverviewSection(
    id: String,
    title: String,
    fill: MutableList<CheckKmOverviewField>.() -> Unit,
): CheckKmOverviewSection {
    // The section holds the list that fill populated.
    val fields = mutableListOf<CheckKmOverviewField>().apply(fill)
    return CheckKmOverviewSection(id, title, fields)
}

private fun MutableList<CheckKmOverviewField>.detailOverviewField(
    key: String,
    label: String,
    value: String?,
    copyValue: String? = value,
) {
    // Null or blank values are skipped. copyValue defaults to the shown text, and callers override
    // it to keep a raw code, as the status and document-group fields do.
    if (!value.isNullOrBlank()) add(CheckKmOverviewField(key, label, value, copyValue))
}

private fun MutableList<CheckKmOverviewField>.detailOverviewDate(label: String, value: String?) {
    // Every date field shares the key "date"; only the label tells them apart.
    detailOverviewField("date", label, value?.let(::dateLabel))
}

private fun detailOverviewTimestamp(millis: Long): String = displayTime
    .withZone(ZoneId.systemDefault())
    .format(Instant.ofEpochMilli(millis))

/**
 * Has two paths. SERVICE data with a non-empty saved overview keeps the saved sections and only
 * patches in a GTIN and any missing check fields. Every other case rebuilds the overview from info
 * and reuses only the saved characteristics, production and documents sections.
 */
private fun detailOverview(
    info: ChzCodeInfo,
    saved: CheckKmInfo?,
    scannedGtin: String?,
): CheckKmInfo {
    // The check section is built first because both paths use it.
    val check = detailOverviewSection("check", "Проверка") {
        checkFields(info)
    }
    if (info.infoSource == "SERVICE" && saved != null && saved.overview.isNotEmpty()) {
        val mergedOverview = saved.overview.toMutableList()
        (saved.gtin ?: info.gtin ?: scannedGtin)?.let { detectedGtin ->
            val gtinExists = mergedOverview.any { section ->
                section.fields.any { it.key == "gtin" || it.label.equals("GTIN", ignoreCase = true) }
            }
            if (!gtinExists) {
                val gtinField = CheckKmOverviewField("gtin", "GTIN", detectedGtin, detectedGtin)
                // The GTIN goes into the product section, which is created at the front when it is
                // missing.
                val productIndex = mergedOverview.indexOfFirst { it.id == "product" }
                if (productIndex < 0) {
                    mergedOverview.add(0, CheckKmOverviewSection("product", "Товар", listOf(gtinField)))
                } else {
                    val section = mergedOverview[productIndex]
                    mergedOverview[productIndex] = section.copy(fields = section.fields + gtinField)
                }
            }
        }
        // A missing check section is appended at the end, and only if it has fields. An existing
        // one gains only the fields whose label it lacks; matching is by label, not key, because
        // both warning fields share the key "warning".
        val checkIndex = mergedOverview.indexOfFirst { it.id == "check" }
        if (checkIndex < 0) {
            if (check.fields.isNotEmpty()) mergedOverview.add(check)
        } else {
            val section = mergedOverview[checkIndex]
            val missingFields = check.fields.filterNot { checkField -> section.fields.any { it.label == checkField.label } }
            mergedOverview[checkIndex] = section.copy(fields = section.fields + missingFields)
        }
        // The saved name, status and owner are kept as they were; only the sections change.
        return saved.copy(overview = mergedOverview)
    }
    // Saved sections with any other id are dropped on this path.
    val moreSections = saved?.overview ?: emptyList()
    val product = detailOverviewSection("product", "Товар") {
        productFields(info, saved, scannedGtin)
    }
    val production = detailOverviewSection("production", "Производство") {
        productionFields(info, moreSections)
    }
    val documents = detailOverviewSection("documents", "Документы") {
        documentFields(info, moreSections)
    }
    // The order is: product, check, saved characteristics, production, documents. Empty sections
    // are filtered out afterwards.
    val overview = listOf(product, check) +
        moreSections.filter { it.id == "characteristics" } +
        listOf(production, documents)
    return CheckKmInfo(
        productName = info.productName,
        gtin = info.gtin,
        status = info.status,
        ownerName = info.ownerName,
        ownerInn = info.ownerInn,
        overview = overview.filter { it.fields.isNotEmpty() },
        photoUrl = saved?.photoUrl,
    )
}

/**
 * Both the special state and the authority block use the key "warning". A lastAttemptAt of zero or
 * below counts as never attempted.
 */
private fun MutableList<CheckKmOverviewField>.checkFields(info: ChzCodeInfo) {
    detailOverviewField("requestedCis", "КИ запроса", info.requestedCis)
    detailOverviewField(
        "withdrawReason",
        "Причина выбытия",
        info.withdrawReason?.let { if (it == "OTHER") "Другое" else it },
    )
    detailOverviewField("withdrawReasonOther", "Описание причины выбытия", info.withdrawReasonOther)
    significantStatus(info.statusEx)?.let { detailOverviewField("warning", "Особое состояние", specialStatusLabel(it)) }
    detailOverviewField("warning", "Блокировка госорганов", info.ogvs?.joinToString(", "))
    detailOverviewField("partialInnerUnitCount", "Исходное количество / объём", info.partialInnerUnitCount)
    detailOverviewField("partialSoldUnitCount", "Выбыло", info.partialSoldUnitCount)
    detailOverviewField("partialRest", "Остаток", info.partialRest)
    detailOverviewField("partialCorrectRest", "Корректный остаток", info.partialCorrectRest?.let { if (it) "Да" else "Нет" })
    detailOverviewField("checkedAt", "Сведения получены", info.lastSuccessAt?.let(::detailOverviewTimestamp))
    detailOverviewField("attemptedAt", "Последний запрос", info.lastAttemptAt.takeIf { it > 0L }?.let(::detailOverviewTimestamp))
}

private fun MutableList<CheckKmOverviewField>.productFields(
    info: ChzCodeInfo,
    saved: CheckKmInfo?,
    scannedGtin: String?,
) {
    detailOverviewField("productName", "Наименование товара", info.productName)
    // Catalog-sourced data has no code status or owner, so a card-count note replaces those three
    // fields.
    if (info.nkCardCount == null) {
        detailOverviewField("status", "Статус кода", info.status?.let(::statusLabel), copyValue = info.status)
        detailOverviewField("ownerName", "Текущий владелец", info.ownerName)
        detailOverviewField("ownerInn", "ИНН владельца", info.ownerInn)
    } else {
        detailOverviewField("catalog", "Национальный каталог", "Карточек найдено: ${info.nkCardCount}. Сведения из первой карточки.")
    }
    // Uses the same GTIN preference as the SERVICE merge path in detailOverview.
    val gtin = saved?.gtin ?: info.gtin ?: scannedGtin
    detailOverviewField("gtin", "GTIN", gtin)
    detailOverviewField("brand", "Бренд", info.brand)
    // When the group name is missing, the numeric group id is shown as text.
    val productGroup = info.productGroup ?: info.productGroupId?.toString()
    detailOverviewField("productGroup", "Товарная группа", productGroup)
}

private fun MutableList<CheckKmOverviewField>.productionFields(
    info: ChzCodeInfo,
    moreSections: List<CheckKmOverviewSection>,
) {
    detailOverviewField("producerName", "Производитель / импортёр РФ", info.producerName)
    detailOverviewField("producerInn", "ИНН производителя / импортёра РФ", info.producerInn)
    detailOverviewField("manufacturerName", "Производитель", info.manufacturerName)
    detailOverviewField("manufacturerInn", "ИНН производителя", info.manufacturerInn)
    detailOverviewField("importerName", "Импортёр", info.importerName)
    detailOverviewField("importerInn", "ИНН импортёра", info.importerInn)
    detailOverviewDate("Дата нанесения", info.applicationDate)
    detailOverviewDate("Дата производства", info.producedDate)
    detailOverviewDate("Дата ввода в оборот", info.introducedDate)
    detailOverviewDate("Дата эмиссии", info.emissionDate)
    (listOfNotNull(info.expirationDate) + info.expirationDates.orEmpty()).distinct().forEach { date ->
        detailOverviewDate("Срок годности", date)
    }
    // Saved production fields follow the computed ones, with their keys unchanged.
    moreSections.filter { it.id == "production" }.flatMap { it.fields }.forEach(::add)
}

private fun MutableList<CheckKmOverviewField>.documentFields(
    info: ChzCodeInfo,
    moreSections: List<CheckKmOverviewSection>,
) {
    // Order: tariff code or its group, then saved document fields, then one field per permit
    // document.
    detailOverviewField("tnVedEaes", "Код ТН ВЭД", info.tnVedEaes)
    if (info.tnVedEaes.isNullOrBlank()) detailOverviewField("tnVedEaesGroup", "Группа ТН ВЭД", info.tnVedEaesGroup)
    moreSections.filter { it.id == "documents" }.flatMap { it.fields }.forEach(::add)
    // A document with no details still gets a placeholder line, so its field is never skipped as
    // blank. Its type, when known, becomes the field label.
    info.certDocs.orEmpty().forEach { cert ->
        val lines = listOfNotNull(
            cert.number?.let { "№ $it" },
            cert.date?.let { "Дата: ${dateLabel(it)}" },
            cert.model?.let { "Модель: $it" },
            cert.wellNumber?.let { "Номер скважины: $it" },
        ).ifEmpty { listOf("Реквизиты отсутствуют") }
        detailOverviewField(
            "permitDocument",
            cert.type?.let(::certificateType) ?: "Разрешительный документ",
            lines.joinToString("\n"),
        )
        cert.statusGroup?.let {
            // Shows the number with its meaning, but copies only the number.
            detailOverviewField("rdStatus", "Статус РД", certificateStatusGroup(it), copyValue = it.toString())
        }
    }
}

@Composable
fun ChzCodeDetails(info: ChzCodeInfo, fullCode: String?, scannedGtin: String?) {
    // Keyed on info and scannedGtin, so overviewJson is parsed again only when one of them
    // changes.
    val overviewData = remember(info, scannedGtin) {
        detailOverview(info, collectionStoredInfo(info.overviewJson), scannedGtin)
    }
    // The check-code row is requested only when a full code exists; otherwise an empty code is
    // passed.
    CheckKmOverview(overviewData, code = fullCode.orEmpty(), includeCheckCode = fullCode != null)
    // The error panel appears when either an error code or a message is present. Its heading says
    // whether earlier data is still shown.
    if (info.errorCode != null || info.errorMessage != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = if (info.lastSuccessAt != null) {
                        "Обновление не удалось. Показаны прежние сведения."
                    } else {
                        "Замечание к проверке"
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                // The error code row is hidden for SERVICE data, and InfoField renders nothing
                // when the code is null.
                if (info.infoSource != "SERVICE") InfoField("Код ошибки", info.errorCode)
                info.errorMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
