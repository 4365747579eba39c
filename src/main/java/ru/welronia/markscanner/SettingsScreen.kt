/*
 * Renders the settings screen as a scrolling column of four cards, plus two dialogs composed
 * outside the Scaffold: the initial zoom picker and a two-step storage cleanup confirmation. Every
 * control reads its value from the passed ScanSettings and writes changes straight to a view model
 * setter. The screen's own state is limited to dialog visibility, the cleanup step, the typed
 * confirmation text and the chat error flag. The cleanup state, busy and chzProgress flows are
 * collected as Compose state, and together they decide whether cleanup can be started or finished.
 * While settings is null, only the back button, the error text and a spinner appear.
 */
package ru.welronia.markscanner

import android.content.Intent
import android.net.Uri

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.welronia.markscanner.ui.theme.TitaniumCard
import ru.welronia.markscanner.ui.theme.TitaniumTextField

// ============================================================================
// SettingsScreen.kt — экран настроек + попап выбора зума + управление хранилищем
// ============================================================================
@Composable
fun SettingsScreen(
    settings: ScanSettings?,
    viewModel: ScannerViewModel,
    errorMessage: String?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The version is remembered per context, so the package manager is queried once and not on
    // every recomposition. runCatching turns a failed lookup into null, and that null or a null
    // versionName falls back to a dash.
    val appVersion = remember(context) {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }
    // The zoom button sets this flag. Dismissing the dialog, pressing Done or picking an option
    // clears it.
    var showZoomDialog by remember { mutableStateOf(false) }
    // This holds the result of the last chat click, so a later successful click resets it to false
    // and hides the error text.
    var chatOpenFailed by remember { mutableStateOf(false) }

    // ─── управление хранилищем: 0 — не в работе, 1 — подтверждение, 2 — финальное подтверждение
    var cleanupStep by remember { mutableStateOf(0) }
    // This is the text typed in step 2. It is cleared when the flow starts and after deletion, but
    // not on cancel. Because the next start clears it anyway, stale input never carries over.
    var cleanupConfirmText by remember { mutableStateOf("") }
    // collectAsState re-reads the view model flows on each emission. The running, message and
    // failed fields of cleanupState drive the storage card below.
    val cleanupState by viewModel.getStorageCleanup().collectAsState()
    val busy by viewModel.getBusy().collectAsState()
    val chzProgress by viewModel.getChzProgress().collectAsState()
    // Cleanup is blocked while the view model reports busy or chzProgress is running. The same
    // flag gates the dialog's Continue and Delete buttons, so a job that starts while the dialog
    // is open also blocks confirmation.
    val cleanupEnabled = !busy && !chzProgress.running

    Scaffold(
        modifier = Modifier.fillMaxSize()
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Zero content padding lines the button text up with the column's 16dp edge.
            TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
                Text("Назад")
            }

            // ---- сообщение об ошибке
            AnimatedVisibility(visible = errorMessage != null) {
                // The fallback to an empty string keeps Text non-null during the exit animation,
                // which still composes the content after errorMessage turns null.
                Text(
                    text = errorMessage ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Settings arrive asynchronously, so the cards are not built until a ScanSettings
            // value exists.
            if (settings == null) {
                CircularProgressIndicator()
                // This returns only from the Column content lambda. The dialog blocks after the
                // Scaffold are still evaluated, which is why the zoom dialog checks settings for
                // null itself.
                return@Column
            }

            // ============================================================
            // Карточка 1: Камера
            // ============================================================
            Text("Камера", style = MaterialTheme.typography.titleMedium)
            TitaniumCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ┄ Начальный зум: текущее значение + кнопка открытия попапа
                    Text("Начальный зум", style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = "Применяется при открытии камеры. Если зум недоступен, используется ближайшее допустимое значение.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The button label is the current zoom formatted by zoomLabel, for example
                    // 2.0f shows as "2×". Tapping it only opens the picker.
                    TextButton(onClick = { showZoomDialog = true }) {
                        Text(zoomLabel(settings.initialZoom))
                    }
                }
                // The switch row sits outside the padded Column because SettingSwitch supplies its
                // own padding and full-width touch target.
                SettingSwitch(
                    title = "Динамические рамки DataMatrix",
                    checked = settings.framesEnabled,
                    onCheckedChange = viewModel::setFramesEnabled
                )
            }

            // ============================================================
            // Карточка 2: Обратная связь
            // ============================================================
            Text("Обратная связь", style = MaterialTheme.typography.titleMedium)
            TitaniumCard(modifier = Modifier.fillMaxWidth()) {
                // Each toggle passes the view model setter directly. The switch state changes only
                // when new settings flow back in.
                SettingSwitch(
                    title = "Звук",
                    checked = settings.soundEnabled,
                    onCheckedChange = viewModel::setSoundEnabled
                )
                SettingSwitch(
                    title = "Вибрация при сканировании",
                    checked = settings.vibrationEnabled,
                    onCheckedChange = viewModel::setVibrationEnabled
                )
                // The hint has no top padding because the switch row above already pads its bottom
                // by 12dp.
                Text(
                    text = "Для работы вибрации включите тактильный отклик в настройках телефона",
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // ============================================================
            // Карточка 3: Хранилище
            // ============================================================
            Text("Хранилище", style = MaterialTheme.typography.titleMedium)
            TitaniumCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Удаляет все сборки, коды, сведения о них и временные файлы.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "Авторизация и настройки сохранятся.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Starting the flow wipes any leftover confirmation text and opens step 1.
                    // Nothing is deleted here.
                    TextButton(
                        onClick = { cleanupConfirmText = ""; cleanupStep = 1 },
                        enabled = cleanupEnabled
                    ) {
                        // The label switches to the progress text while cleanupState.running is
                        // true. The colour turns muted whenever cleanupEnabled is false, because a
                        // disabled TextButton does not recolour an explicit text colour.
                        Text(
                            text = if (cleanupState.running) "Очистка…" else "Удалить все сборки",
                            color = if (cleanupEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // A null message hides the line. A message is shown in the error colour only
                    // when cleanupState.failed is set.
                    cleanupState.message?.let { message ->
                        Text(
                            text = message,
                            color = if (cleanupState.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // ============================================================
            // Карточка 4: О приложении
            // ============================================================
            Text("О приложении", style = MaterialTheme.typography.titleMedium)
            TitaniumCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "DMXScan",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = "Версия $appVersion",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // runCatching absorbs the exception startActivity throws when no installed app
                    // can handle the VIEW intent. isFailure then turns on the hint below, and a
                    // success turns it off.
                    TextButton(
                        onClick = {
                            chatOpenFailed = runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_feedback"))
                                )
                            }.isFailure
                        }
                    ) {
                        Text("Открыть чат")
                    }
                    if (chatOpenFailed) {
                        Text(
                            text = "Не удалось открыть чат. Проверьте наличие Telegram или браузера.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────
    // ПОПАП УПРАВЛЕНИЯ ХРАНИЛИЩЕМ: двухшаговое подтверждение
    // ──────────────────────────────────────────────────────────
    if (cleanupStep != 0) {
        // Recomputed on every recomposition as the user types. The check trims and ignores case,
        // so " удалить " and "УДАЛИТЬ" both pass, while an empty field never does.
        val confirmed = cleanupConfirmText.trim().equals("удалить", ignoreCase = true)
        val deleteEnabled = cleanupEnabled && confirmed
        // One dialog serves both steps, and cleanupStep picks its button, title and body.
        // Dismissing from outside returns to step 0 from either step.
        AlertDialog(
            onDismissRequest = { cleanupStep = 0 },
            confirmButton = {
                if (cleanupStep == 1) {
                    // Step 1 only advances to step 2. It still honours cleanupEnabled, so the flow
                    // cannot proceed while another job runs.
                    TextButton(
                        onClick = { cleanupStep = 2 },
                        enabled = cleanupEnabled
                    ) {
                        Text("Продолжить")
                    }
                } else {
                    // In one click this closes the dialog, clears the text and then calls
                    // clearCollectionStorage. Progress and the outcome are reported only through
                    // cleanupState on the storage card.
                    TextButton(
                        onClick = {
                            cleanupStep = 0
                            cleanupConfirmText = ""
                            viewModel.clearCollectionStorage()
                        },
                        enabled = deleteEnabled
                    ) {
                        // An explicit colour is needed for the disabled look, so onSurface at 38%
                        // alpha mimics the standard disabled text.
                        Text(
                            text = "Удалить всё",
                            color = if (deleteEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { cleanupStep = 0 }) {
                    // Cancel resets only the step. The typed text is left in place until the next
                    // start clears it.
                    Text("Отмена")
                }
            },
            title = {
                Text(if (cleanupStep == 1) "Удалить все сборки?" else "Подтвердите удаление")
            },
            text = {
                if (cleanupStep == 1) {
                    // Step 1 only explains the consequences. The typed confirmation is required
                    // only in step 2.
                    Text("Исчезнут все сборки, полные КМ, результаты проверок и временные копии экспорта. Авторизация, настройки и файлы, уже сохранённые вне приложения, останутся.")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Удаление нельзя отменить. Введите УДАЛИТЬ, чтобы продолжить.")
                        // Typing updates cleanupConfirmText, which recomputes confirmed and
                        // deleteEnabled on the next recomposition.
                        TitaniumTextField(
                            value = cleanupConfirmText,
                            onValueChange = { cleanupConfirmText = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("УДАЛИТЬ") },
                            trailingIcon = if (cleanupConfirmText.isNotBlank() && !confirmed) {
                                {
                                    // The warning icon appears only when something is typed and it
                                    // does not match. A blank field shows no icon, so the user is
                                    // not warned before typing.
                                    Icon(
                                        Icons.Filled.Warning,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.error
                                    )
                                }
                            } else {
                                // A null trailingIcon removes the icon slot entirely instead of
                                // leaving an empty space.
                                null
                            },
                            singleLine = true
                        )
                    }
                }
            }
        )
    }

    // ──────────────────────────────────────────────────────────
    // ПОПАП ВЫБОРА НАЧАЛЬНОГО ЗУМА
    // ──────────────────────────────────────────────────────────
    if (showZoomDialog && settings != null) {
        // This dialog reads settings.initialZoom live, so the radio selection follows the saved
        // value rather than local state.
        AlertDialog(
            onDismissRequest = { showZoomDialog = false },
            confirmButton = {
                TextButton(onClick = { showZoomDialog = false }) {
                    Text("Готово")
                }
            },
            title = { Text("Начальный зум") },
            text = {
                Column {
                    // One row is built per entry of initialZoomOptions, in list order. The saved
                    // value is marked only if it equals an entry exactly.
                    for (zoom in initialZoomOptions) {
                        // The whole row, at least 48dp tall, is one selectable target with the
                        // RadioButton role. A pick saves through setInitialZoom and closes at
                        // once, so Done only closes the dialog without a change.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = settings.initialZoom == zoom,
                                    role = Role.RadioButton,
                                    onClick = {
                                        viewModel.setInitialZoom(zoom)
                                        showZoomDialog = false
                                    }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onClick leaves all click handling to the row's selectable, so
                            // a tap is not consumed twice.
                            RadioButton(selected = settings.initialZoom == zoom, onClick = null)
                            Text(
                                text = zoomLabel(zoom),
                                modifier = Modifier.padding(start = 12.dp)
                            )
                        }
                    }
                }
            }
        )
    }
}

/** Подпись зума: целые значения без дробной части, с суффиксом «×». */
private fun zoomLabel(zoom: Float): String {
    // toInt truncates toward zero. For 1.0f, whole is 1 and matches, giving "1×". For 1.5f, whole
    // is 1 and does not match, so the float text gives "1.5×".
    val whole = zoom.toInt()
    return (if (zoom == whole.toFloat()) whole.toString() else zoom.toString()) + "×"
}

/** Строка-переключатель: label слева, Switch справа. */
@Composable
private fun SettingSwitch(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The toggleable modifier comes before padding, so the padded area is also part of the toggle
    // target. A tap anywhere on the row calls onCheckedChange with the inverted value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the remaining width, which pins the Switch to the right
        // edge and wraps long titles.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        // The Switch only displays the checked value it is given, so it flips only after the
        // caller passes a new value.
        Switch(
            checked = checked,
            onCheckedChange = null // управляет Row через toggleable
        )
    }
}
