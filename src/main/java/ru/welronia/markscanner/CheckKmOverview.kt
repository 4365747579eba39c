/*
 * Renders the result of checking a marking code as a stack of cards, one per overview section,
 * plus an optional collapsible card that holds the full code. CheckKmOverview uses the
 * server-provided sections or builds a product section from basic fields, and appends a "check"
 * section when asked. For each card it lifts the product name into the header and the status into
 * a badge, then lays out the remaining fields through OverviewField, which colors values via
 * overviewValueColor. CheckKmFullCode shows the code with its group separators marked and copies
 * it to the clipboard. The product photo is loaded on Dispatchers.IO, and loadOverviewImage
 * performs a size-capped HTTPS download followed by a downsampled decode.
 */
package ru.welronia.markscanner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.welronia.markscanner.ui.theme.TitaniumCard
import ru.welronia.markscanner.ui.theme.TitaniumColors

/**
 * The `code` argument keys each card's expanded state, so a new code resets every card to its
 * default: the check card collapsed and all others expanded.
 */
@Composable
fun CheckKmOverview(
    info: CheckKmInfo,
    code: String,
    includeCheckCode: Boolean = true,
) {
    // Without a server-provided overview, build a product section from the basic fields
    val sections =
        info.overview.ifEmpty {
            // Fields with a null or blank value are dropped; if none survive, the list stays empty
            // and only the check card (when includeCheckCode is set) is drawn.
            buildList {
                // The key stays in rawValue unchanged while value holds the display text. Status
                // "INTRODUCED" gets a localized label, but its rawValue stays "INTRODUCED", so
                // overviewValueColor and OverviewStatus still match it.
                val fields =
                    listOf(
                        Triple("product_name", "Наименование товара", info.productName),
                        Triple("status", "Статус кода", info.status),
                        Triple("owner_name", "Текущий владелец", info.ownerName),
                        Triple("owner_inn", "ИНН владельца", info.ownerInn),
                        Triple("gtin", "GTIN", info.gtin),
                    ).mapNotNull { (key, label, value) ->
                        value?.takeIf { it.isNotBlank() }?.let { text ->
                            CheckKmOverviewField(
                                key = key,
                                label = label,
                                value = if (key == "status" && text == "INTRODUCED") "В обороте" else text,
                                rawValue = text,
                            )
                        }
                    }
                if (fields.isNotEmpty()) add(CheckKmOverviewSection("product", "Товар", fields))
            }
        }
    // The added check section has no fields, so its body comes only from CheckKmFullCode. With
    // includeCheckCode false, a server-sent "check" section is still drawn, but without the code.
    val allSections =
        if (includeCheckCode && sections.none { it.id == "check" }) {
            sections + CheckKmOverviewSection("check", "Проверка", emptyList())
        } else {
            sections
        }
    allSections.forEach { section ->
        var expanded by remember(code, section.id) { mutableStateOf(section.id != "check") }
        // The name is matched by label, accepting either spelling, so server sections whose keys
        // differ from "product_name" are also recognized.
        val productName =
            section.fields.firstOrNull {
                it.label == "Наименование товара" || it.label == "Название товара"
            }?.value
        // Only the first field with one of the three status keys counts; that same object is later
        // excluded from displayFields by identity.
        val status = section.fields.firstOrNull {
            it.key == "status" || it.key == "cisStatus" || it.key == "outerStatus"
        }
        // checked_ki and checked_km are hidden in every section. In the product section, the name
        // fields are hidden only when productName was found, and the status field is hidden
        // because it appears as a badge instead. In other sections the status stays a plain row.
        val displayFields = section.fields.filter {
            it.key !in listOf("checked_ki", "checked_km")
                && !(
                    section.id == "product" && (
                        (productName != null && it.label in listOf("Наименование товара", "Название товара"))
                            || it === status
                        )
                    )
        }
        TitaniumCard(
            Modifier.fillMaxWidth(),
            MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the check card's header toggles, and it reports its expanded or collapsed
                // state to accessibility services.
                Row(
                    modifier = (if (section.id == "check") {
                        Modifier
                            .fillMaxWidth()
                            .semantics {
                                stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
                            }
                            .clickable(role = Role.Button) {
                                expanded = !expanded
                            }
                    } else {
                        Modifier.fillMaxWidth()
                    }),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ) {
                        Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                            CheckKmGlyph(section.id, Modifier.size(16.dp))
                        }
                    }
                    // For the product card the title falls back from the field's name, to
                    // info.productName, to the section title.
                    Text(
                        text = if (section.id == "product") productName ?: info.productName ?: section.title
                        else section.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (section.id == "check") {
                        // The "back" glyph is rotated 90° or -90° to act as the expand/collapse
                        // chevron.
                        CheckKmGlyph(
                            "back",
                            Modifier.size(18.dp).rotate(if (expanded) 90f else -90f),
                        )
                    }
                }
                // A collapsed card shows only its header row.
                if (expanded) {
                    if (section.id == "product") {
                        status?.let { OverviewStatus(it) }
                        info.photoUrl?.let { ProductOverviewImage(it) }
                    }
                    if (section.id == "check" && includeCheckCode) {
                        CheckKmFullCode(code)
                    }
                    if (displayFields.isNotEmpty()) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        displayFields.forEachIndexed { index, field ->
                            OverviewField(field, document = section.id == "documents")
                            // Dividers separate consecutive fields, but none is drawn after the
                            // last field or before an rdStatus field, because that field draws its
                            // own bordered box.
                            if (index != displayFields.lastIndex && displayFields[index + 1].key != "rdStatus") {
                                HorizontalDivider(
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun CheckKmFullCode(code: String) {
    val context = LocalContext.current
    val separatorColor = MaterialTheme.colorScheme.primary
    val separatorBackground = MaterialTheme.colorScheme.primaryContainer
    // Group separators (GS) are shown as a highlighted "<GS>" marker
    val highlightedCode = remember(code, separatorColor, separatorBackground) {
        buildAnnotatedString {
            code.forEach { char ->
                if (char == '\u001D') {
                    withStyle(
                        SpanStyle(
                            color = separatorColor,
                            fontWeight = FontWeight.SemiBold,
                            background = separatorBackground,
                        ),
                    ) {
                        append("<GS>")
                    }
                } else {
                    append(char)
                }
            }
        }
    }
    // Both flags reset when the code changes.
    var copied by remember(code) { mutableStateOf(false) }
    var copyFailed by remember(code) { mutableStateOf(false) }
    // The effect restarts only when copied changes. A tap while it is already true leaves it true,
    // so the 1.5 s timer is not extended.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Полный КМ",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            IconButton(
                onClick = {
                    copyFailed =
                        try {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Полный КМ", code))
                            false
                        } catch (_: Throwable) {
                            true
                        }
                    copied = !copyFailed
                },
                modifier = Modifier
                    .size(48.dp)
                    .semantics {
                        contentDescription = if (copied) "КМ скопирован" else "Скопировать полный КМ"
                    },
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                CheckKmGlyph(if (copied) "ready" else "copy")
            }
        }
        Text(
            text = highlightedCode,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
        if (copyFailed) {
            Text(
                text = "Не удалось скопировать КМ. Повторите нажатие.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun overviewValueColor(field: CheckKmOverviewField) = run {
    val raw = field.rawValue?.uppercase()
    when {
        field.key == "crypto_check" || field.value == "Не проверена" -> TitaniumColors.Warning
        field.rawValue == "false" && field.key in listOf("valid", "isValid", "found", "codeFounded", "verified", "checkResult") ||
            field.key in listOf("status", "cisStatus", "outerStatus") && (
                raw in listOf("RETIRED", "WITHDRAWN", "WITHDRAWN_FROM_CIRCULATION", "WITHDRAWN_FROM_TURNOVER", "DISPOSED", "BLOCKED", "DESTROYED", "CANCELLED", "CANCELED", "WRITTEN_OFF")
                ) -> MaterialTheme.colorScheme.error
        field.rawValue == "true" && field.key in listOf("valid", "isValid", "found", "codeFounded", "verified", "checkResult") ||
            field.key in listOf("status", "cisStatus", "outerStatus") && raw in listOf("INTRODUCED", "IN_CIRCULATION", "IN_CIRCULATON") -> {
            TitaniumColors.Success
        }
        field.key in listOf("warning", "error", "errorMessage", "errorDescription") -> TitaniumColors.Warning
        else -> MaterialTheme.colorScheme.onSurface
    }
}

@Composable
private fun OverviewStatus(field: CheckKmOverviewField) {
    // The badge tints background and border with the value color at low alpha and draws the text
    // in full color.
    val color = overviewValueColor(field)
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.09f),
        contentColor = color,
        border = BorderStroke(1.dp, color.copy(alpha = 0.18f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ready glyph appears only for in-circulation raw statuses; every other status
            // shows the product glyph.
            CheckKmGlyph(
                if (field.rawValue?.uppercase() in listOf("INTRODUCED", "IN_CIRCULATION", "IN_CIRCULATON")) "ready" else "product",
                Modifier.size(18.dp),
            )
            Text(field.value, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun OverviewField(field: CheckKmOverviewField, document: Boolean) {
    // rdStatus is drawn as one full-width tinted line and returns early, skipping the layout
    // below. The color comes from the numeric rawValue: "12" gives Warning, "17" gives error, and
    // a non-numeric or unlisted value gives onSurfaceVariant.
    if (field.key == "rdStatus") {
        val code = field.rawValue?.toLongOrNull()
        val color = when (code) {
            1L, 4L, 6L -> TitaniumColors.Success
            in 26L..30L -> TitaniumColors.Success
            2L, 5L, 7L, 9L -> TitaniumColors.Warning
            in 11L..15L -> TitaniumColors.Warning
            in 21L..25L -> TitaniumColors.Warning
            3L, in 16L..20L -> MaterialTheme.colorScheme.error
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = color.copy(alpha = 0.09f),
            contentColor = color,
            border = BorderStroke(1.dp, color.copy(alpha = 0.18f)),
        ) {
            CheckKmSelectableText(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Text(
                    "${field.label}: ${field.value}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        return
    }
    val valueColor = overviewValueColor(field)
    // Keyed on the field, so a different field starts collapsed.
    var expanded by remember(field) { mutableStateOf(false) }
    // A value is inline only outside documents, at 70 characters or fewer and without a newline; a
    // 71-character value is stacked.
    val inlineValue = !document && field.value.length <= 70 && '\n' !in field.value
    val monospaceValue = field.key in listOf("gtin", "ownerInn", "owner_inn", "producerInn", "importerInn", "checked_ki")
    val valueStyle = MaterialTheme.typography.bodySmall
    if (inlineValue) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label and value split the row 43/57, with the value right-aligned.
            Text(
                field.label,
                modifier = Modifier.weight(0.43f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            CheckKmSelectableText(Modifier.weight(0.57f)) {
                Text(
                    text = field.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = valueColor,
                    fontWeight = FontWeight.Medium,
                    fontFamily = if (monospaceValue) FontFamily.Monospace else null,
                    textAlign = TextAlign.End,
                    style = valueStyle,
                )
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                field.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            CheckKmSelectableText {
                Text(
                    text = field.value,
                    color = valueColor,
                    fontFamily = if (monospaceValue) FontFamily.Monospace else null,
                    maxLines = if (!expanded && field.value.length > 220) 4 else Int.MAX_VALUE,
                    style = valueStyle,
                )
            }
            if (field.value.length > 220) {
                TextButton(onClick = { expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                    Text(if (expanded) "Свернуть" else "Показать полностью")
                }
            }
        }
    }
}

@Composable
private fun ProductOverviewImage(url: String) {
    // Keyed on url. The value is reset to null first so a previous URL's image is not shown while
    // the new one loads, and the download runs on Dispatchers.IO.
    val image by produceState<Bitmap?>(null, url) {
        value = null
        value = withContext(Dispatchers.IO) { loadProductBitmap(url) }
    }
    // A null bitmap renders nothing at all, not even the placeholder surface.
    image?.let {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Фото товара",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .padding(8.dp)
                    .clip(MaterialTheme.shapes.small),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// Downloads an HTTPS image of at most 4 MiB and decodes it scaled down to at most 1024 px per side
internal suspend fun loadOverviewImage(url: String): Bitmap? {
    val imageUrl = URL(url)
    // Only HTTPS URLs with a host are fetched. An unparseable string makes URL throw; that
    // exception, like a failed request, is caught by the caller, loadProductBitmap.
    if (imageUrl.protocol != "https" || imageUrl.host.isBlank()) return null
    val connection = imageUrl.openConnection() as HttpsURLConnection
    try {
        // Redirects are not followed, so a 3xx response fails the 200 check below and yields null.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // contentLengthLong is -1 when the server sends no length, which passes this check; the
        // read loop then enforces the same cap.
        if (connection.responseCode != 200 || connection.contentLengthLong > 4_194_304L) return null
        val downloaded = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buf = ByteArray(8192)
            while (true) {
                // Checking between reads lets cancellation, for instance produceState leaving
                // composition, abort the download with a CancellationException; the finally block
                // still disconnects.
                currentCoroutineContext().ensureActive()
                val read = input.read(buf)
                if (read < 0) break
                // The check runs before writing, so the buffer never grows past 4,194,304 bytes.
                if (downloaded.size() + read > 4_194_304) return null
                downloaded.write(buf, 0, read)
            }
        }
        val bytes = downloaded.toByteArray()
        // A bounds-only decode reads the dimensions without allocating pixels; non-positive sizes
        // mean the bytes are not a decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Doubling until both scaled sides are at most 1024 keeps the sample size a power of two.
        // For 3000×2000: 1 gives 3000, 2 gives 1500, and 4 gives 750×500, so inSampleSize is 4.
        while (bounds.outWidth / options.inSampleSize > 1024 || bounds.outHeight / options.inSampleSize > 1024) {
            options.inSampleSize = options.inSampleSize shl 1
        }
        // This is the last cancellation point before the comparatively costly full decode.
        currentCoroutineContext().ensureActive()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } finally {
        // Runs on every exit path, including the early null returns inside the try.
        connection.disconnect()
    }
}
