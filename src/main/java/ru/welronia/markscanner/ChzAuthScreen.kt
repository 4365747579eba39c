/*
 * Renders the token setup screen as a Compose function that reads ChzAuthViewModel.state and sends
 * user actions back through saveQr, saveManual, deleteToken and clearError. Screen-local state
 * (typed text, paste mode, QR mode, a pending-save flag and a local error) sits beside the view
 * model state, and a LaunchedEffect resets it once a pending save finishes without error. A
 * once-a-second ticker, active while the lifecycle is at least STARTED, drives the countdown and
 * the expired flag. That flag, together with hasToken and storageError, picks the status icon, the
 * wording and which controls appear. While the screen is composed, the window carries FLAG_SECURE,
 * and stopping or leaving the screen wipes the typed text.
 */
package ru.welronia.markscanner

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welronia.markscanner.ui.theme.TitaniumButton
import ru.welronia.markscanner.ui.theme.TitaniumCard
import ru.welronia.markscanner.ui.theme.TitaniumColors
import ru.welronia.markscanner.ui.theme.TitaniumSecondaryButton
import ru.welronia.markscanner.ui.theme.TitaniumSnackbarHost
import ru.welronia.markscanner.ui.theme.TitaniumTextField

/**
 * Экран подключения Честного ЗНАКа: статус токена, ссылка на сайт авторизации,
 * сканирование QR, вставка пакета авторизации и удаление токена.
 *
 * @param lifecycleOwner владелец жизненного цикла: тикер времени и сброс ввода при остановке.
 * @param viewModel ViewModel фичи авторизации ЧЗ.
 * @param onBack обработчик возврата назад.
 */
@Composable
fun ChzAuthScreen(
    lifecycleOwner: LifecycleOwner,
    viewModel: ChzAuthViewModel,
    onBack: () -> Unit
) {
    // Used for the Activity window, the clipboard service and the camera permission check.
    val context = LocalContext.current
    // Every flag read below (loading, busy, hasToken, storageError, error, expireDate) comes from
    // this snapshot, and each new emission recomposes the screen.
    val state by viewModel.state.collectAsState()
    // Remembered so the Scaffold's snackbar host and copyAuthLink work on the same instance across
    // recompositions.
    val snackbar = remember { SnackbarHostState() }
    // Scope bound to this composition; copyAuthLink launches its snackbar calls here, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Текущее время обновляется, пока экран не ниже STARTED.
    val now by produceState(Instant.now(), lifecycleOwner) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and restarts
        // it on return, so the first value after returning jumps straight to the current time.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The loop never ends by itself; only cancellation of the coroutine stops it.
            while (true) {
                value = Instant.now()
                // A one-second step matches the seconds shown in the countdown text.
                delay(1000)
            }
        }
    }
    // Keyed on expireDate, so parsing runs only when the date changes, not on every tick.
    // runCatching turns a throwing chzExpireInstant into null, which the card shows as an unknown
    // expiry and which counts as not expired.
    val expireAt = remember(state.expireDate) { state.expireDate?.let { runCatching { chzExpireInstant(it) }.getOrNull() } }
    // True once now equals or passes expireAt: with expireAt at 12:00:00, a tick at exactly
    // 12:00:00 already marks the token expired. A null expireAt gives false.
    val expired = expireAt?.let { !now.isBefore(it) } ?: false
    // A stored token counts as valid only if it has not passed its expiry and storage reported no
    // error.
    val hasValidToken = state.hasToken && !expired && !state.storageError
    val statusColor = if (hasValidToken) TitaniumColors.Success else MaterialTheme.colorScheme.onSurfaceVariant
    // Prints day.month.year, 24-hour time and a zone offset such as +03:00. An Instant has no
    // calendar fields, so withZone is what lets the formatter print them, here in the device time
    // zone.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss XXX").withZone(ZoneId.systemDefault()) }
    // Holds the typed or pasted token in memory only. It is cleared on stop, on dispose, on a
    // successful save and right after a manual save is sent.
    val tokenText = remember { mutableStateOf("") }
    // Режим замены уже сохранённого токена.
    val pasteMode = remember { mutableStateOf(false) }
    // When true, the whole content is replaced by the camera view.
    val qrMode = remember { mutableStateOf(false) }
    // Set just before saveQr or saveManual, so the effect below reacts only to the end of a save
    // and not to other busy changes such as a delete.
    val awaitingSave = remember { mutableStateOf(false) }
    // Error raised by this screen itself, such as a denied permission or an unreadable clipboard;
    // it is shown instead of state.error when both are present.
    val error = remember { mutableStateOf<String?>(null) }
    // Запрос runtime-разрешения на камеру для сканирования QR.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Permission granted from the system dialog, so the camera view opens at once.
            qrMode.value = true
        } else {
            // Denial keeps the main view and explains why scanning did not start.
            error.value = "Для сканирования QR разрешите доступ к камере."
        }
    }
    // Запрет скриншотов, пока открыт экран; при остановке введённые данные сбрасываются.
    DisposableEffect(lifecycleOwner) {
        // If the context is not an Activity, window is null and every flag change below is skipped
        // through the safe calls.
        val window = (context as? Activity)?.window
        // Records whether the window was already secure, so dispose removes only a flag this
        // screen added. For example, an Activity that set FLAG_SECURE itself stays secure after
        // the screen closes.
        val alreadySecure = window?.attributes?.flags?.and(
            WindowManager.LayoutParams.FLAG_SECURE
        ) == WindowManager.LayoutParams.FLAG_SECURE
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // On ON_STOP the text and both modes are reset, but error and awaitingSave are kept, so
        // returning shows the main view with an empty field.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                tokenText.value = ""
                pasteMode.value = false
                qrMode.value = false
            }
        }
        // Registered per lifecycleOwner; a new owner disposes this effect and registers again on
        // the new lifecycle.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs when the screen leaves composition or the lifecycleOwner key changes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (!alreadySecure) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            // Clears the text here as well, because leaving composition does not always pass
            // through ON_STOP.
            tokenText.value = ""
        }
    }
    // После завершения сохранения: при успехе очищаем ввод и закрываем режимы.
    LaunchedEffect(state.busy, state.hasToken, state.error, awaitingSave.value) {
        // Acts only when a save is pending and busy has dropped. While busy is still true, the
        // rerun does nothing, and the key change when busy clears triggers the check again.
        if (awaitingSave.value && !state.busy) {
            awaitingSave.value = false
            // Success means a token now exists and no error came back. On failure, the modes stay
            // as they are so the user can retry.
            if (state.hasToken && state.error == null) {
                tokenText.value = ""
                pasteMode.value = false
                qrMode.value = false
            }
        }
    }

    // «Назад» сначала закрывает QR-сканер.
    BackHandler {
        // While busy, Back does nothing, so the user cannot leave in the middle of an operation.
        if (!state.busy) {
            if (qrMode.value) {
                qrMode.value = false
            } else {
                onBack()
            }
        }
    }
    // imePadding lifts the content above the soft keyboard so the token field stays visible.
    Scaffold(modifier = Modifier.fillMaxSize().imePadding(), snackbarHost = { TitaniumSnackbarHost(snackbar) }) { padding ->
        if (qrMode.value) {
            // This column does not scroll, so weight can hand the camera box all the height left
            // over after the texts.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Closes the scanner without starting a save; typed text is left untouched.
                TextButton(
                    onClick = { qrMode.value = false },
                    contentPadding = PaddingValues(0.dp)
                ) { Text("Отмена") }
                Text(
                    text = "Наведите камеру на QR-код авторизации.",
                    style = MaterialTheme.typography.titleMedium
                )
                // The link button is offered here too, so the user can still get the link while
                // the camera is open.
                AuthSiteLink(
                    enabled = !state.busy,
                    onClick = { copyAuthLink(context, scope, snackbar) }
                )
                // weight(1f) gives the camera whatever height remains after the fixed texts above
                // and below it.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The first decoded QR closes the scanner, clears any typed text, marks a save
                    // as pending and passes the raw string to saveQr. The outcome then appears in
                    // the main view through state.
                    ChzAuthQrCamera(
                        lifecycleOwner = lifecycleOwner,
                        modifier = Modifier.fillMaxSize(),
                        onQr = { qr ->
                            qrMode.value = false
                            tokenText.value = ""
                            awaitingSave.value = true
                            viewModel.saveQr(qr)
                        }
                    )
                }
                // Notice only; the scanned value goes to saveQr and nowhere else on this screen.
                Text(
                    text = "Этот QR не добавляется в сборку.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // The main column scrolls because the card, the steps and the text field together can
            // be taller than the screen when the keyboard is open.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Unlike system Back, this button is simply disabled while busy.
                TextButton(
                    onClick = onBack,
                    enabled = !state.busy,
                    contentPadding = PaddingValues(0.dp)
                ) { Text("Назад") }
                // While the initial state is loading, a spinner replaces the whole card and every
                // control below it.
                if (state.loading) {
                    CircularProgressIndicator()
                } else {
                    TitaniumCard(
                        modifier = Modifier.fillMaxWidth().animateContentSize(animationSpec = tween(180)),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        ),
                        content = {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Status summary
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // Verified means a valid token. A shield with nothing expired
                                    // and no storage error can only mean there is no token yet. A
                                    // warning covers an expired token or a storage error.
                                    val painter = painterResource(
                                        when {
                                            hasValidToken -> R.drawable.ic_chz_verified
                                            !expired && !state.storageError -> R.drawable.ic_chz_shield
                                            else -> R.drawable.ic_chz_warning
                                        }
                                    )
                                    Icon(
                                        painter = painter,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = statusColor
                                    )
                                    // Shares its wording with other screens through
                                    // chzAuthStatusText, and is tinted green only when the token
                                    // is valid.
                                    Text(
                                        text = chzAuthStatusText(state, expired),
                                        style = MaterialTheme.typography.titleMedium,
                                        color = statusColor
                                    )
                                }
                                // Expiry details appear only when a token is stored.
                                if (state.hasToken) {
                                    // A null value covers both a missing expireDate and one that
                                    // failed to parse.
                                    if (expireAt == null) {
                                        Text(
                                            text = "Срок действия неизвестен",
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    } else {
                                        // Остаток до истечения, не меньше нуля.
                                        val durationUntilExpire = Duration
                                            .between(now, expireAt)
                                        // Clamped at zero, so an expired token shows 0 ч 0 мин 0 с
                                        // instead of negative numbers. For example, 3725 s gives 1
                                        // h, 2 min and 5 s. Hours are not wrapped at 24, so 90000
                                        // s shows as 25 h.
                                        val reference = durationUntilExpire.seconds
                                            .coerceAtLeast(0)
                                        val hours = reference / 3600
                                        val minutes = (reference / 60) % 60
                                        val seconds = reference % 60
                                        Text(
                                            text = "Осталось: ${hours} ч ${minutes} мин ${seconds} с",
                                            style = MaterialTheme.typography.titleSmall
                                        )
                                        // Shows the same instant in the device zone, labelled as
                                        // past or future depending on expired.
                                        Text(
                                            text = "${if (expired) "Истёк" else "Действует до"}: ${dateFormatter.format(expireAt)}",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                                // Expired is checked first, so an expired token always shows the
                                // renewal hint in the error colour. Any remaining case, such as no
                                // token or a storage error, gets the default text.
                                Text(
                                    text = when {
                                        expired -> "Получите новую авторизацию на сайте и добавьте её в приложение."
                                        hasValidToken -> "Можно получать сведения о кодах маркировки в сборках."
                                        else -> "Подключение позволит получать название товара, статус и владельца кодов."
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (expired) {
                                        MaterialTheme.colorScheme.error
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    }
                                )
                            }
                        }
                    )

                    // Локальная ошибка экрана важнее ошибки из состояния.
                    val shownError = error.value ?: state.error
                    // Shown whichever source supplied the message.
                    if (shownError != null) {
                        Text(
                            text = shownError,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // Shown alongside the controls, which are all disabled by enabled =
                    // !state.busy during the operation.
                    if (state.busy) {
                        CircularProgressIndicator()
                    }

                    // With an unexpired token and no replacement in progress, only the change
                    // button is offered. This check does not look at storageError, so it applies
                    // even when storage reported an error.
                    if (state.hasToken && !expired && !pasteMode.value) {
                        // Переход к замене токена
                        TitaniumButton(
                            onClick = {
                                pasteMode.value = true
                                tokenText.value = ""
                                error.value = null
                                viewModel.clearError()
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) { Text("Изменить токен") }
                    } else {
                        // 1. Авторизация на сайте
                        Text(
                            text = "1. Получите авторизацию",
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Instruction only; the link itself is copied by the button that follows.
                        Text(
                            text = "Откройте сайт на компьютере и получите QR-код или скопируйте пакет авторизации.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Copies the link and reports the result in a snackbar.
                        AuthSiteLink(
                            enabled = !state.busy,
                            onClick = { copyAuthLink(context, scope, snackbar) }
                        )

                        // 2. Добавление пакета: QR-камера (с запросом разрешения) или ручной ввод.
                        Text(
                            text = "2. Добавьте в приложение",
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Checks permission at click time. If it is already granted, the camera
                        // opens directly; otherwise the system request is launched and its
                        // callback above decides.
                        TitaniumButton(
                            onClick = {
                                error.value = null
                                viewModel.clearError()
                                val hasCameraPermission = ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED
                                if (hasCameraPermission) qrMode.value = true else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) { Text("Сканировать QR-код") }

                        // Introduces the two manual paths: paste from the clipboard or type into
                        // the field.
                        Text(
                            text = "Или вставьте пакет авторизации / токен:",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Replaces the field with the text of the first clip item rather than
                        // appending to it.
                        TitaniumSecondaryButton(
                            onClick = {
                                error.value = null
                                try {
                                    // Any failure here, including the cast, becomes a local error
                                    // message.
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    // Null when the clipboard holds nothing.
                                    val clip = clipboard.primaryClip
                                    val clipText = if (clip != null && clip.itemCount > 0) {
                                        // An item without text gives null here, which leads to the
                                        // no-text message below.
                                        clip.getItemAt(0).text?.toString()
                                    } else {
                                        null
                                    }
                                    if (clipText == null) {
                                        error.value = "В буфере обмена нет текста."
                                    } else {
                                        // Fills the field only; nothing is saved until the Save
                                        // button is pressed.
                                        tokenText.value = clipText
                                    }
                                } catch (e: Exception) {
                                    // Any failure while reading ends up in the local error rather
                                    // than crashing the screen.
                                    error.value = "Не удалось прочитать буфер обмена."
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy
                        ) { Text("Вставить из буфера обмена") }

                        // Manual paste fallback
                        TitaniumTextField(
                            value = tokenText.value,
                            onValueChange = {
                                tokenText.value = it
                                error.value = null
                            },
                            label = { Text("Пакет авторизации / токен") },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Ascii
                            ),
                            maxLines = 5,
                            minLines = 2
                        )
                        // Enabled only for non-blank text. The field is cleared right after the
                        // text is handed to saveManual, so it is already empty if that save fails.
                        TitaniumButton(
                            onClick = {
                                error.value = null
                                awaitingSave.value = true
                                viewModel.saveManual(tokenText.value)
                                tokenText.value = ""
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy && tokenText.value.isNotBlank()
                        ) { Text("Сохранить токен") }

                        // Cancel appears only while replacing an unexpired token, and leads back
                        // to the single change button.
                        if (state.hasToken && !expired) {
                            // Отмена замены действующего токена
                            TextButton(
                                onClick = {
                                    tokenText.value = ""
                                    pasteMode.value = false
                                    error.value = null
                                    viewModel.clearError()
                                },
                                enabled = !state.busy
                            ) { Text("Отмена") }
                        }
                    }

                    // Удаление токена, в том числе после ошибки хранилища.
                    if (state.hasToken || state.storageError) {
                        // Offered with a stored token or after a storage error, so a token that
                        // cannot be read can still be removed. The result arrives through state.
                        TextButton(
                            onClick = {
                                tokenText.value = ""
                                error.value = null
                                pasteMode.value = false
                                viewModel.deleteToken()
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) { Text("Удалить токен") }
                    }
                }
            }
        }
    }
}

/** The token status in words, as this screen and Home show it. */
internal fun chzAuthStatusText(state: ChzAuthState, expired: Boolean): String = when {
    // Order matters: a storage error outranks expiry, and expiry outranks a present token, so an
    // expired token that also failed to load shows the reconnect text.
    state.storageError -> "Подключите ЧЗ заново"
    expired -> "Токен истёк"
    // Reached only when nothing is wrong with a stored token.
    state.hasToken -> "ЧЗ подключён"
    else -> "Подключите Честный ЗНАК"
}

// Кнопка, копирующая ссылку на сайт авторизации.
@Composable
private fun AuthSiteLink(enabled: Boolean, onClick: () -> Unit) {
    // The same button serves both the scanner view and the main view.
    TitaniumSecondaryButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // The label is fixed, while the click action comes from the caller.
        Text("Скопировать ссылку для авторизации")
    }
}

// Копирует ссылку на сайт авторизации в буфер обмена и показывает снек с результатом.
private fun copyAuthLink(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState) {
    // A failed cast or clipboard call is caught and reported by the failure snackbar below.
    try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is the clip label, and the second is the text placed on the
        // clipboard.
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Авторизация ЧЗ", "https://auth.example/auth")
        )
        // showSnackbar suspends and queues, so dismissing the current snackbar first lets a
        // repeated tap show its message at once instead of waiting in line.
        scope.launch {
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar("Ссылка скопирована в буфер")
        }
    } catch (e: Exception) {
        // Reports failure on the same snackbar host.
        scope.launch { snackbar.showSnackbar("Не удалось скопировать ссылку") }
    }
}
