package ru.welronia.markscanner

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes every top-level field under its own property name and each overview field's rawValue
 * under "raw". collectionStoredInfo reads these same keys back. In org.json, putting a null value
 * removes the key, so null properties are left out of the string.
 */
fun CheckKmInfo.toCollectionStorage(): String = JSONObject().apply {
    put("productName", productName)
    put("gtin", gtin)
    put("status", status)
    put("ownerName", ownerName)
    put("ownerInn", ownerInn)
    put("photoUrl", photoUrl)
    put("sections", JSONArray().apply {
        overview.forEach { section ->
            put(JSONObject().apply {
                put("id", section.id)
                put("title", section.title)
                put("fields", JSONArray().apply {
                    section.fields.forEach { field ->
                        put(JSONObject().apply {
                            put("key", field.key)
                            put("label", field.label)
                            put("value", field.value)
                            put("raw", field.rawValue)
                        })
                    }
                })
            })
        }
    })
}.toString()

/**
 * Null input gives null. Any parse failure, such as malformed JSON or a non-object root, is caught
 * by runCatching and also gives null instead of throwing.
 */
fun collectionStoredInfo(value: String?): CheckKmInfo? {
    if (value == null) return null
    return runCatching {
        val root = JSONObject(value)
        // At most 5 sections with at most 100 fields each are restored
        val sections = buildList {
            // A missing or non-array "sections" value is treated as empty, so the result still has
            // its top-level fields and an empty overview.
            val sectionArray = root.optJSONArray("sections") ?: JSONArray()
            for (i in 0 until minOf(sectionArray.length(), 5)) {
                // Skipped entries still count toward the limit of 5. If entry 0 is a number, only
                // entries 1 to 4 can be restored.
                val section = sectionArray.optJSONObject(i) ?: continue
                // A section with no "fields" array is dropped completely, even if it has an id and
                // title.
                val fieldArray = section.optJSONArray("fields") ?: continue
                val fields = buildList {
                    for (j in 0 until minOf(fieldArray.length(), 100)) {
                        val field = fieldArray.optJSONObject(j) ?: continue
                        // The label must be a JSON string. A number or null label skips the field
                        // instead of being converted to text.
                        val label = field.opt("label") as? String ?: continue
                        val fieldValue = field.opt("value") as? String
                        // Fields with a blank label or a blank or missing value are dropped, so
                        // every restored field has visible text.
                        if (fieldValue != null && label.isNotBlank() && fieldValue.isNotBlank()) {
                            add(
                                CheckKmOverviewField(
                                    key = field.optString("key"),
                                    label = label,
                                    value = fieldValue,
                                    rawValue = field.opt("raw") as? String,
                                )
                            )
                        }
                    }
                }
                // A section whose fields were all rejected is left out, so the overview holds no
                // empty sections.
                if (fields.isNotEmpty()) {
                    add(
                        CheckKmOverviewSection(
                            id = section.optString("id"),
                            title = section.optString("title"),
                            fields = fields,
                        )
                    )
                }
            }
        }
        // Only non-blank JSON strings are kept. A missing, blank or non-string value becomes null.
        fun field(name: String): String? = (root.opt(name) as? String)?.takeIf { it.isNotBlank() }
        CheckKmInfo(
            productName = field("productName"),
            gtin = field("gtin"),
            status = field("status"),
            ownerName = field("ownerName"),
            ownerInn = field("ownerInn"),
            photoUrl = field("photoUrl"),
            overview = sections,
        )
    }.getOrNull()
}

/**
 * Only fields with key "permitDocument" inside sections with id "documents" are read. The field
 * label becomes the certificate type. The value is split into trimmed lines and searched for a
 * number line and a date line.
 */
fun CheckKmInfo.collectionCertificates(): List<ChzCertificate>? {
    val docs = overview
        .filter { it.id == "documents" }
        .flatMap { it.fields }
        .filter { it.key == "permitDocument" }
        .map { field ->
            val lines = field.value.lineSequence().map { it.trim() }.toList()
            // A line "№ 12-A" gives number "12-A". For the date, the text after the first colon is
            // used. A line with nothing after its marker, such as "№" alone, gives null through
            // ifEmpty.
            ChzCertificate(
                type = field.label,
                number = lines.firstOrNull { it.startsWith("№") }?.removePrefix("№")?.trim()?.ifEmpty { null },
                date = lines.firstOrNull { it.startsWith("Дата:") }?.substringAfter(':')?.trim()?.ifEmpty { null },
            )
        }
    // An empty result becomes null, so callers cannot tell "no documents section" from "no permit
    // fields".
    return docs.takeIf { it.isNotEmpty() }
}

/**
 * Non-empty certDocs are returned as they are. Otherwise certificates are parsed again from
 * overviewJson, but only for records marked "SERVICE" as forCollection marks them. Any other
 * source with empty certDocs gives null.
 */
fun ChzCodeInfo.collectionExportCertificates(): List<ChzCertificate>? =
    certDocs?.takeIf { it.isNotEmpty() }
        ?: if (infoSource == "SERVICE") {
            collectionStoredInfo(overviewJson)?.collectionCertificates()
        } else {
            null
        }

/**
 * The first field in overview order whose key appears anywhere in keys wins, so the order of the
 * keys argument has no effect on priority. rawValue is preferred over value. A blank match gives
 * null; the search does not move on to a later matching field.
 */
private fun CheckKmInfo.sourceField(vararg keys: String): String? =
    overview.asSequence()
        .flatMap { it.fields.asSequence() }
        .firstOrNull { it.key in keys }
        ?.let { field -> field.rawValue ?: field.value }
        ?.takeIf { it.isNotBlank() }

/**
 * Maps one check result to a stored record. Only productName, status, ownerName, ownerInn and gtin
 * have typed properties. Every other attribute comes only from the overview. checkedAt always sets
 * lastAttemptAt but sets lastSuccessAt only on success.
 */
fun CheckKmResult.forCollection(
    code: ScannedCode,
    fullCode: String?,
    checkedAt: Long,
): ChzCodeInfo {
    // The local copy lets the compiler smart-cast info after the null check below.
    val info = info
    // Success needs both no error and some info. Failure gives errorCode "DEMO_" plus httpStatus,
    // for example "DEMO_404", or "DEMO_ERROR" when there is no status. It also sets a fixed
    // message when there is neither an error nor info.
    val success = error == null && info != null
    // Typed properties come first. The overview lookup is used only when they are null. If
    // chzIdentificationCode throws or returns null, requestedCis is fullCode up to the first group
    // separator (U+001D).
    return ChzCodeInfo(
        codeId = code.id,
        requestedCis = runCatching { code.chzIdentificationCode() }.getOrNull() ?: fullCode?.substringBefore('\u001D'),
        productName = info?.productName ?: info?.sourceField("productName", "good_name", "product_name", "fullName", "name"),
        status = info?.status ?: info?.sourceField("outerStatus", "cisStatus", "status"),
        ownerName = info?.ownerName ?: info?.sourceField("ownerName"),
        ownerInn = info?.ownerInn ?: info?.sourceField("ownerInn"),
        gtin = info?.gtin ?: info?.sourceField("gtin"),
        tnVedEaes = info?.sourceField("tnVedCode10", "tnvd", "tnved", "tnvedCode", "tnVedCode"),
        brand = info?.sourceField("brand", "brand_name", "brandName"),
        productGroup = info?.sourceField("category", "codeCategory", "categoryName", "cat_name"),
        producerName = info?.sourceField("producerName", "producer_name"),
        producerInn = info?.sourceField("producerInn", "producer_inn"),
        manufacturerName = info?.sourceField("manufacturerName"),
        manufacturerInn = info?.sourceField("manufacturerInn"),
        importerName = info?.sourceField("importerName", "importer_name"),
        importerInn = info?.sourceField("importerInn", "importer_inn"),
        applicationDate = info?.sourceField("applicationDate", "appliedDate"),
        producedDate = info?.sourceField("productionDate", "manufactureDate", "manufacturingDate", "producedDate"),
        introducedDate = info?.sourceField("introducedDate", "introductionDate"),
        expirationDate = info?.sourceField("expirationDate", "expireDate"),
        withdrawReason = info?.sourceField("withdrawReason"),
        lastSuccessAt = checkedAt.takeIf { success },
        errorCode = if (success) null else "DEMO_${httpStatus ?: "ERROR"}",
        errorMessage = error ?: if (info == null) "Сервис не вернул сведения о КМ." else null,
        lastAttemptAt = checkedAt,
        certDocs = info?.collectionCertificates(),
        infoSource = "SERVICE",
        overviewJson = info?.toCollectionStorage(),
    )
}

/**
 * Gathers optional product attributes from a JSON response into the same stored-overview format
 * that collectionStoredInfo reads.
 */
fun chzExtraOverview(json: JSONObject): String? {
    // Top-level properties are searched before the nested "productProperty" and "productInfo"
    // objects. listOfNotNull leaves out whichever nested object is missing.
    val sources = listOfNotNull(json, json.optJSONObject("productProperty"), json.optJSONObject("productInfo"))
    // Each row is a key, a display label and candidate JSON names. Strings count only when
    // non-blank. Numbers and booleans are turned into text with toString, so 2 gives "2" and true
    // gives "true". A row with no value anywhere is dropped.
    fun fields(rows: List<Triple<String, String, List<String>>>): List<CheckKmOverviewField> =
        rows.mapNotNull { (key, label, names) ->
            // First usable value: sources in order, then names within each source
            val value = sources.firstNotNullOfOrNull { source ->
                names.firstNotNullOfOrNull { name ->
                    source.opt(name)
                        ?.takeIf { (it is String && it.isNotBlank()) || it is Number || it is Boolean }
                        ?.toString()
                }
            } ?: return@mapNotNull null
            // value holds the text shown to the user, while rawValue keeps the source text, which
            // sourceField prefers when reading back.
            CheckKmOverviewField(
                key = key,
                label = label,
                value = when {
                    // Only the three listed gender codes are translated. Any other value passes
                    // through unchanged.
                    key == "gender" -> when (value) {
                        "MALE" -> "Мужской"
                        "FEMALE" -> "Женский"
                        "UNISEX" -> "Унисекс"
                        else -> value
                    }
                    // The country row checks countryName, productionCountry and country before
                    // countryAlpha2. So "RU" is translated only when it is the first value found.
                    key == "country" && value == "RU" -> "Россия"
                    else -> value
                },
                rawValue = value,
            )
        }
    // There are always three fixed sections, and the filter removes those that found nothing. The
    // "documents" section holds only okpd2Group, so collectionCertificates finds no permits in
    // this output.
    val sections = listOf(
        CheckKmOverviewSection(
            id = "characteristics",
            title = "Характеристики",
            fields = fields(listOf(
                Triple("model", "Артикул / модель", listOf("model", "article")),
                Triple("size", "Размер", listOf("size")),
                Triple("color", "Цвет", listOf("color")),
                Triple("gender", "Пол", listOf("gender")),
                Triple("minAgeChild", "Возраст", listOf("minAgeChild")),
                Triple("structure", "Состав", listOf("structure", "productComposition")),
                Triple("productMaterial", "Материал", listOf("productMaterial", "compositionOrMaterial")),
                Triple("productPurpose", "Назначение", listOf("productPurpose")),
                Triple("nominalQuantity", "Объём / масса", listOf("nominalQuantity", "volumeWeight", "unitVolumeWeight", "volume")),
                Triple("quantityInPack", "Количество в упаковке", listOf("quantityInPack")),
                Triple("packType", "Тип упаковки", listOf("packType")),
                Triple("packMaterial", "Материал упаковки", listOf("packMaterial")),
                Triple("completeness", "Комплектность", listOf("completeness")),
                Triple("gearType", "Тип привода", listOf("gearType")),
                Triple("fat", "Жирность", listOf("fat")),
                Triple("storageConditions", "Условия хранения", listOf("storageConditions")),
                Triple("releaseForm", "Форма выпуска", listOf("releaseForm")),
            )),
        ),
        CheckKmOverviewSection(
            id = "production",
            title = "Производство",
            fields = fields(listOf(Triple("country", "Страна производства", listOf("countryName", "productionCountry", "country", "countryAlpha2")))),
        ),
        CheckKmOverviewSection(
            id = "documents",
            title = "Документы",
            fields = fields(listOf(Triple("okpd2Group", "Код ОКПД 2", listOf("okpd2Group", "okpd2")))),
        ),
    ).filter { it.fields.isNotEmpty() }
    // Null means none of the rows matched in any source.
    if (sections.isEmpty()) return null
    return CheckKmInfo(
        productName = null,
        gtin = null,
        status = null,
        ownerName = null,
        ownerInn = null,
        overview = sections,
    ).toCollectionStorage()
}
