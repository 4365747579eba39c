/*
 * Keeps the state of the code-collection screens and sends every change to the database through
 * one queue. Public methods check guards such as busy and the open session, set busy, and post an
 * Action to a bounded channel. A single coroutine started in init takes the actions one at a time,
 * runs the DAO or file work, and then updates the message, selection and other flows. The
 * saved-state keys sessionId and cameraOpen drive the derived flows, so the paged list, the counts
 * and the information flags follow whichever session is open. Scans skip the queue when the same
 * session and code were submitted within two seconds. Tone and vibration feedback runs beside the
 * loop and is gated by foreground state, settings and timestamps shared under one lock.
 */
package ru.welronia.markscanner

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Хранит состояние сборок и камеры.
 *
 * submit отбрасывает повтор того же кода в одной сборке в течение 2 секунд;
 * действия из очереди выполняются в одной корутине по очереди.
 */
class ScannerViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The same database object is handed to the information updater, the merge, export and
     * transaction helpers, and both DAOs below.
     */
    internal val database = MarkDatabase.get(application)
    internal val dao: ScannerDao = database.scannerDao()
    internal val chzDao: ChzInfoDao = database.chzInfoDao()
    private val chzUpdater = ChzInfoUpdater(application, database)
    /**
     * Holds the progress of an information refresh or clear. While running is true, a second
     * refresh or clear, a batch session change and storage cleanup all return without acting.
     */
    private val chzProgress = MutableStateFlow(ChzUpdateProgress())
    /**
     * Holds the single status line. Most queued actions and several direct calls overwrite it, so
     * it shows the latest outcome.
     */
    internal val message = MutableStateFlow("Выберите сессию или создайте новую.")
    /**
     * Each entry point that queues a long action sets this to true before it enqueues. The loop's
     * finally block sets it back to false. While it is true, most public methods return at once.
     */
    private val busy = MutableStateFlow(false)
    private val storageCleanup = MutableStateFlow(StorageCleanupStatus())
    /**
     * Decoded results are accepted only while this is true. It is forced to false when the open
     * session reaches the code limit or the camera closes.
     */
    private val scanning = MutableStateFlow(false)
    /**
     * Holds the outcome of the last processed scan in the open session. saved is false when the
     * DAO reported a duplicate.
     */
    private val scanFeedback = MutableStateFlow<ScanFeedback?>(null)
    /**
     * Backed by SavedStateHandle, so it is changed only by writing savedState["cameraOpen"] and
     * survives recreation of the view model.
     */
    private val cameraOpen = savedState.getStateFlow("cameraOpen", false)
    private val searchQuery = MutableStateFlow("")
    private val codeFilter = MutableStateFlow(CollectionCodeFilter.ALL)
    /**
     * Holds the codes the user picked. The CodeSelection carries its own sessionId, which the
     * delete, copy and export paths compare with the open session.
     */
    private val selectedCodes = MutableStateFlow(CodeSelection())
    /**
     * Holds the last exported file until shareConsumed or storage cleanup sets it back to null.
     */
    private val shareFile = MutableStateFlow<ExportFile?>(null)
    /**
     * Holds the open session, where 0 means none is open. Like cameraOpen, it is changed through
     * savedState so that the combined flows below react.
     */
    private val sessionId = savedState.getStateFlow("sessionId", 0L)
    internal val settingsStore = ScanSettingsStore(application)
    /**
     * Stays null until the settings store emits. Checks such as soundEnabled == true therefore
     * treat a null value as switched off.
     */
    private val settings = settingsStore.settings.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        null,
    )
    /**
     * runCatching turns a failing ToneGenerator constructor into null. Every later use goes
     * through ?. and so does nothing in that case.
     */
    internal val tones = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 75) }.getOrNull()

    /**
     * Maps a cooldown key "sessionId:identityKey" to the elapsedRealtime at which that scan was
     * queued. submit prunes entries older than DUPLICATE_COOLDOWN_MS. The loop removes a key
     * whenever its scan is dropped or fails, so the same code can be read again without waiting.
     */
    private val recentCodes = mutableMapOf<String, Long>()
    /**
     * Holds the sessions the DAO has confirmed as full. Deleting codes or sessions removes their
     * ids so scanning can resume.
     */
    private val fullSessions = mutableSetOf<Long>()
    /**
     * Maps a cooldown key to the time its last duplicate vibration started. It is read and written
     * only while holding vibrationGate.
     */
    private val duplicateVibrations = mutableMapOf<String, Long>()
    /**
     * The lock for duplicateVibrations and the three timestamps below. playScanVibration touches
     * them both from the caller's thread and from a coroutine on Dispatchers.Default.
     */
    private val vibrationGate = Any()
    /**
     * Claimed with compareAndSet before a vibration coroutine starts and released in that
     * coroutine's finally block, so at most one vibration coroutine runs at a time.
     */
    private val vibrationInFlight = AtomicBoolean(false)
    private var lastDuplicateVibrationAt: Long? = null
    private var lastVibrationStartedAt: Long? = null
    /**
     * Holds an elapsedRealtime deadline set by each duplicate vibration. New-code vibrations are
     * skipped until this time passes.
     */
    private var duplicatePriorityUntil = 0L
    /**
     * Volatile because the vibration coroutine on Dispatchers.Default reads it, while
     * setForeground writes it.
     */
    @Volatile private var foreground = false
    /**
     * Stays eagerly active because isAtLimit reads sessions.value even when no screen collects it.
     * A read error becomes an empty list plus a message. CancellationException is rethrown so that
     * cancellation still stops the collector.
     */
    private val sessions = dao.observeSessions()
        .catch { error ->
            if (error is CancellationException) throw error
            message.value = "Не удалось прочитать сессии: ${error.localizedMessage}"
            emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * WhileSubscribed(5_000) keeps the query alive for five seconds after the last collector
     * leaves, so a brief rotation does not restart it. Errors fall back to empty statistics
     * without a message.
     */
    private val homeStatistics = dao.observeHomeStatistics()
        .catch { error ->
            if (error is CancellationException) throw error
            emit(HomeStatistics())
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            HomeStatistics(),
        )
    /**
     * Emits a new request whenever the session, the query or the filter changes, for example on
     * every keystroke in search.
     */
    private val codeListRequests = combine(
        sessionId,
        searchQuery,
        codeFilter,
    ) { id, query, filter ->
        CodeListRequest(sessionId = id, query = query, filter = filter)
    }
    /**
     * flatMapLatest cancels the paging collection for the previous request when a new one arrives.
     * cachedIn keeps the loaded pages in viewModelScope so the UI can collect them again without
     * reloading.
     */
    private val codes = codeListRequests
        .flatMapLatest { request -> flow { collectCodeList(request, this@ScannerViewModel) } }
        .cachedIn(viewModelScope)
    /**
     * Recomputed for each new sessionId, with its own error handler, and defaults to false while
     * nothing has been read.
     */
    private val hasChzInformation = sessionId.flatMapLatest { id ->
        flow { collectHasInformation(id, this@ScannerViewModel) }
    }.catch { onHasChzInformationError(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    private val hasDemoInformation = sessionId.flatMapLatest { id ->
        flow { collectHasDemoInformation(id, this@ScannerViewModel) }
    }.catch { onHasDemoInformationError(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    /**
     * Depends only on the session and the query, not on codeFilter. The count for every filter
     * therefore stays the same while the user switches between filters.
     */
    private val filterCounts = combine(sessionId, searchQuery) { id, query ->
        id to query
    }.flatMapLatest { pair -> flow { collectFilterCounts(pair, this@ScannerViewModel) } }
        .catch { error ->
            if (error is CancellationException) throw error
            message.value = "Не удалось прочитать фильтры ЧЗ."
            emit(CollectionFilterCounts())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CollectionFilterCounts())
    /**
     * Counts the codes that match the search in the open session. A failure shows a message and
     * reports 0.
     */
    private val matchingCount = combine(sessionId, searchQuery) { id, query ->
        id to query
    }.flatMapLatest { pair -> flow { collectCodeCount(pair, this@ScannerViewModel) } }.catch {
        if (it is CancellationException) throw it
        message.value = "Не удалось выполнить поиск: ${it.localizedMessage}"
        emit(0L)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    /**
     * Bounded at 32 entries. enqueue uses trySend, so when the buffer is full the action is
     * rejected instead of suspending the caller.
     */
    private val actions = Channel<Action>(capacity = 32)
    /**
     * Null means there is no import dialog. Any non-null value blocks a new import and storage
     * cleanup.
     */
    internal val pdfImport = MutableStateFlow<PdfImportStatus?>(null)
    private var pdfJob: Job? = null
    /**
     * Holds the drafts from the last finished import. They stay until they are saved, the dialog
     * is dismissed, the import is cancelled or storage is cleared.
     */
    private var pdfDrafts: List<PdfDraft> = emptyList()

    /**
     * Each queued operation is one Action. Scan carries its cooldown key so the loop can free
     * exactly that key when the scan is dropped or fails.
     */
    internal sealed interface Action {
        data class Scan(
            val code: ScannedCode,
            val cooldownKey: String,
        ) : Action
        data class Delete(val code: ScannedCode) : Action
        data class SelectAll(
            val sessionId: Long,
            val query: String,
            val filter: CollectionCodeFilter,
        ) : Action
        data class DeleteSelected(val selection: CodeSelection) : Action
        data class CopySelected(val selection: CodeSelection) : Action
        data class Create(val name: String) : Action
        data class RenameSession(val id: Long, val name: String) : Action
        data class DeleteSession(val id: Long) : Action
        data class BatchSessions(val ids: List<Long>, val mergeName: String?) : Action
        data object ClearCollectionStorage : Action
        data class Export(
            val session: SessionSummary,
            val format: ExportFormat,
            val destination: Uri?,
            val selection: CodeSelection?,
        ) : Action
    }

    /**
     * Forms the combined key for the paged list. A new value in any field restarts the paged
     * query.
     */
    internal data class CodeListRequest(
        val sessionId: Long,
        val query: String,
        val filter: CollectionCodeFilter,
    )

    /**
     * Iterating the channel processes actions strictly in the order they were sent. Each action
     * has its own try block, so one failure reports a message and the loop moves on to the next
     * action.
     */
    init {
        viewModelScope.launch {
            for (action in actions) {
                try {
                    when (action) {
                        is Action.Scan -> {
                            // A scan for a session already known to be full is dropped without
                            // touching the DAO. Its key is freed so that no cooldown lingers.
                            if (action.code.sessionId in fullSessions) {
                                recentCodes.remove(action.cooldownKey)
                                continue
                            }
                            val result = dao.record(action.code)
                            // LIMIT_REACHED means the code was not stored. The session is marked
                            // as confirmed full, and scanning stops if that session is open.
                            if (result == CodeRecordResult.LIMIT_REACHED) {
                                recentCodes.remove(action.cooldownKey)
                                stopAtLimit(action.code.sessionId, confirmed = true)
                                continue
                            }
                            // added is true for every result except DUPLICATE, including
                            // ADDED_AT_LIMIT. The code that fills the session therefore still gets
                            // success feedback before stopAtLimit runs.
                            val added = result != CodeRecordResult.DUPLICATE
                            // A scan queued before the user switched sessions is still stored, but
                            // it produces no feedback, vibration or tone.
                            if (action.code.sessionId == sessionId.value) {
                                scanFeedback.value = ScanFeedback(
                                    sessionId = action.code.sessionId,
                                    identityKey = action.code.identityKey,
                                    saved = added,
                                )
                                playScanVibration(action.code, added)
                            }
                            if (added && action.code.sessionId == sessionId.value) {
                                if (foreground && settings.value?.soundEnabled == true) {
                                    runCatching { tones?.startTone(ToneGenerator.TONE_PROP_ACK, 120) }
                                }
                                message.value = "Код сохранён."
                            }
                            // ADDED_AT_LIMIT means the code was stored and the session is now
                            // full. The stop is applied after the feedback above.
                            if (result == CodeRecordResult.ADDED_AT_LIMIT) {
                                stopAtLimit(action.code.sessionId, confirmed = true)
                            }
                        }
                        is Action.Delete -> {
                            // deleteCode returns the number of rows removed. The selection and the
                            // full flag change only when a row was removed, but the cooldown key
                            // is always freed so the code can be scanned again at once.
                            val deleted = dao.deleteCode(action.code.id, action.code.sessionId)
                            if (deleted > 0) {
                                selectedCodes.value = selectedCodes.value.without(action.code)
                                fullSessions -= action.code.sessionId
                            }
                            recentCodes.remove(cooldownKey(action.code))
                            message.value = "Код удалён. Его можно отсканировать заново."
                        }
                        is Action.DeleteSelected -> {
                            val selection = action.selection
                            // The prefix test uses the trailing colon. For session 12 it removes
                            // "12:abc" but keeps "120:abc".
                            val deleted = withContext(Dispatchers.IO) { deleteSelection(selection) }
                            recentCodes.keys.removeAll { it.startsWith("${selection.sessionId}:") }
                            if (deleted > 0) fullSessions -= selection.sessionId
                            selectedCodes.value = CodeSelection()
                            message.value = "Удалено кодов: $deleted."
                        }
                        is Action.CopySelected -> {
                            // selectionClipText returns the clipboard text together with the
                            // number of codes it holds, and it runs on the IO dispatcher.
                            val (payload, count) = withContext(Dispatchers.IO) {
                                selectionClipText(action)
                            }
                            // If no clipboard service is available, requireNotNull throws
                            // IllegalArgumentException. The catch below turns that into an error
                            // message.
                            val clipboard = requireNotNull(
                                getApplication<Application>()
                                    .getSystemService(ClipboardManager::class.java)
                            )
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("Коды маркировки", payload)
                            )
                            message.value = "Скопировано кодов: $count."
                        }
                        is Action.SelectAll -> {
                            // If the user opened another session while the query ran, the
                            // resulting selection is discarded.
                            val selection = withContext(Dispatchers.IO) {
                                selectCodesInTransaction(action)
                            }
                            if (sessionId.value == action.sessionId) {
                                selectedCodes.value = selection
                                message.value = "Выделено кодов: ${selection.size}."
                            }
                        }
                        is Action.Create -> {
                            // The new session is opened at once: its id goes into saved state, the
                            // filter and query are reset, and the camera is closed.
                            val id = dao.createSession(ScanSession(name = action.name))
                            savedState["sessionId"] = id
                            codeFilter.value = CollectionCodeFilter.ALL
                            closeCamera()
                            searchQuery.value = ""
                            message.value = "Сборка создана."
                        }
                        is Action.RenameSession -> {
                            // check throws IllegalStateException with this text unless exactly one
                            // row was renamed. The generic catch then shows it after the "Ошибка:"
                            // prefix.
                            check(dao.renameSession(action.id, action.name) == 1) {
                                "Сборка не найдена."
                            }
                            message.value = "Название сборки изменено."
                        }
                        is Action.DeleteSession -> {
                            // In-memory limit and cooldown data for the removed session is
                            // dropped. If it was the open session, the screen returns to the
                            // no-session state.
                            dao.deleteSession(action.id)
                            fullSessions -= action.id
                            recentCodes.keys.removeAll { it.startsWith("${action.id}:") }
                            if (sessionId.value == action.id) {
                                closeCamera()
                                savedState["sessionId"] = 0L
                                selectedCodes.value = CodeSelection()
                                searchQuery.value = ""
                            }
                            message.value = "Сборка удалена."
                        }
                        is Action.BatchSessions -> {
                            val mergeName = action.mergeName
                            // With a merge name, the sessions are merged and the result gives the
                            // new session id and the number of duplicates removed. Without a name,
                            // the listed sessions are deleted inside one transaction.
                            val merged: CollectionMergeResult? = if (mergeName != null) {
                                mergeCollections(database, action.ids, mergeName)
                            } else {
                                database.withTransaction { deleteBatchSessions(action) }
                                null
                            }
                            action.ids.forEach { fullSessions -= it }
                            // Each key's session id is parsed from the text before the first
                            // colon, so "7:abc" yields 7. A key whose prefix is not a number
                            // yields null and is kept.
                            recentCodes.keys.removeAll {
                                it.substringBefore(':').toLongOrNull() in action.ids
                            }
                            if (merged != null) {
                                // showSession is called rather than openSession because busy is
                                // still true until the finally block, and openSession would
                                // refuse.
                                showSession(merged.sessionId)
                                message.value = "Сборки объединены. Удалено дублей: " +
                                    "${merged.duplicatesRemoved}."
                            } else {
                                message.value = "Удалено сборок: ${action.ids.size}."
                            }
                        }
                        Action.ClearCollectionStorage -> {
                            // Room rejects clearAllTables on the main thread. The tables are
                            // cleared before in-memory state is reset. If the file cleanup below
                            // throws, the catch reports failed.
                            withContext(Dispatchers.IO) { clearDatabase() }
                            closeCamera()
                            recentCodes.clear()
                            fullSessions.clear()
                            // Taken under vibrationGate because a running vibration coroutine may
                            // write this map at the same time.
                            synchronized(vibrationGate) { duplicateVibrations.clear() }
                            selectedCodes.value = CodeSelection()
                            searchQuery.value = ""
                            codeFilter.value = CollectionCodeFilter.ALL
                            scanFeedback.value = null
                            chzProgress.value = ChzUpdateProgress()
                            shareFile.value = null
                            pdfDrafts = emptyList()
                            message.value = "Выберите сессию или создайте новую."
                            // clearCache reports whether every file was removed. When it returns
                            // false, the database is already empty and only the file step is
                            // reported as failed.
                            val filesDeleted = withContext(Dispatchers.IO) { clearCache() }
                            storageCleanup.value = if (filesDeleted) {
                                StorageCleanupStatus(
                                    message = "Все сборки, коды, сведения и временные файлы удалены.",
                                )
                            } else {
                                StorageCleanupStatus(
                                    message = "Сборки удалены. Часть временных файлов удалить не удалось.",
                                    failed = true,
                                )
                            }
                        }
                        is Action.Export -> {
                            // A null destination produces a file for sharing. A given Uri receives
                            // the file directly, as the two messages below reflect.
                            val file = exportCodes(
                                getApplication<Application>(),
                                database,
                                action.session,
                                action.format,
                                action.destination,
                                action.selection,
                            )
                            shareFile.value = file
                            message.value = if (action.destination != null) {
                                "Файл сохранён."
                            } else {
                                "Файл готов к отправке."
                            }
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrowing cancellation lets the loop end when viewModelScope is cancelled,
                    // instead of the loop treating cancellation as a failed action.
                    throw cancelled
                } catch (error: Exception) {
                    // A failed scan frees its cooldown key so the same code can be retried
                    // immediately.
                    if (action is Action.Scan) recentCodes.remove(action.cooldownKey)
                    // Cleanup failures go to storageCleanup, which the cleanup screen watches.
                    // Every other failure goes to the shared message.
                    if (action == Action.ClearCollectionStorage) {
                        storageCleanup.value = StorageCleanupStatus(
                            message = "Не удалось завершить очистку. Проверьте список сборок и " +
                                "повторите при необходимости.",
                            failed = true,
                        )
                    } else {
                        message.value = "Ошибка: ${error.localizedMessage ?: "операция не выполнена"}"
                    }
                } finally {
                    // submit and delete never set busy. If Scan or Delete cleared it here, a
                    // finishing scan could end the busy state of a later queued action.
                    if (action !is Action.Scan && action !is Action.Delete) busy.value = false
                }
            }
        }
    }

    fun getChzProgress(): MutableStateFlow<ChzUpdateProgress> {
        return chzProgress
    }

    fun getMessage(): MutableStateFlow<String> {
        return message
    }

    fun getBusy(): MutableStateFlow<Boolean> {
        return busy
    }

    internal fun getStorageCleanup(): StateFlow<StorageCleanupStatus> {
        return storageCleanup
    }

    fun getScanning(): MutableStateFlow<Boolean> {
        return scanning
    }

    fun getScanFeedback(): MutableStateFlow<ScanFeedback?> {
        return scanFeedback
    }

    fun getCameraOpen(): StateFlow<Boolean> {
        return cameraOpen
    }

    fun getSearchQuery(): MutableStateFlow<String> {
        return searchQuery
    }

    fun getCodeFilter(): MutableStateFlow<CollectionCodeFilter> {
        return codeFilter
    }

    fun getSelectedCodes(): MutableStateFlow<CodeSelection> {
        return selectedCodes
    }

    fun getShareFile(): MutableStateFlow<ExportFile?> {
        return shareFile
    }

    fun getSessionId(): StateFlow<Long> {
        return sessionId
    }

    fun getSettings(): StateFlow<ScanSettings?> {
        return settings
    }

    fun getSessions(): StateFlow<List<SessionSummary>> {
        return sessions
    }

    fun getHomeStatistics(): StateFlow<HomeStatistics> {
        return homeStatistics
    }

    fun getCodes(): Flow<PagingData<CollectionCodeRow>> {
        return codes
    }

    /**
     * Each call builds a new flow for one code. A read error shows a message and emits null in
     * place of the information.
     */
    fun codeInformation(codeId: Long): Flow<ChzCodeInfo?> {
        return chzDao.observeCode(codeId).catch { error ->
            if (error is CancellationException) throw error
            message.value = "Не удалось прочитать сохранённые сведения ЧЗ."
            emit(null)
        }
    }

    fun getHasChzInformation(): StateFlow<Boolean> {
        return hasChzInformation
    }

    fun getHasDemoInformation(): StateFlow<Boolean> {
        return hasDemoInformation
    }

    fun getFilterCounts(): StateFlow<CollectionFilterCounts> {
        return filterCounts
    }

    fun setCodeFilter(filter: CollectionCodeFilter) {
        codeFilter.value = filter
    }

    fun consumeChzResult(result: ChzUpdateProgress) {
        // The message is cleared only if the state still equals the value the UI showed. A newer
        // progress value set in the meantime is left untouched.
        chzProgress.compareAndSet(result, result.copy(message = null))
    }

    fun clearChzInformation() {
        val id = sessionId.value
        // Only one information job runs at a time. Setting running to true before the launch makes
        // a second tap return here.
        if (id == 0L || busy.value || chzProgress.value.running) return
        chzProgress.value = ChzUpdateProgress(
            sessionId = id,
            running = true,
            message = "Сброс сведений…",
        )
        viewModelScope.launch {
            try {
                chzDao.clearInformation(id)
                // The filter is reset only when the same session is still open, so another
                // session's filter is not changed.
                if (sessionId.value == id) setCodeFilter(CollectionCodeFilter.ALL)
                chzProgress.value = ChzUpdateProgress(
                    sessionId = id,
                    message = "Сведения ЧЗ и НК сброшены. Коды сохранены.",
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                chzProgress.value = ChzUpdateProgress(
                    sessionId = id,
                    message = "Не удалось сбросить сведения. Повторите попытку.",
                )
            } finally {
                // Runs on success, failure and cancellation, so running never stays true and never
                // blocks later refreshes.
                chzProgress.value = chzProgress.value.copy(running = false)
            }
        }
    }

    fun refreshChzInfo() {
        val id = sessionId.value
        if (id == 0L || busy.value || chzProgress.value.running) return
        chzProgress.value = ChzUpdateProgress(
            sessionId = id,
            running = true,
            message = "Подготовка проверки…",
        )
        viewModelScope.launch {
            try {
                // The updater reports through this callback, and each report replaces the whole
                // progress state, including running and message.
                chzUpdater.update(id) { progress -> chzProgress.value = progress }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // The text of a ChzInfoException is shown as is. Any other exception gets a
                // generic text saying the earlier data was kept.
                chzProgress.value = chzProgress.value.copy(
                    running = false,
                    message = if (error is ChzInfoException) {
                        error.message
                    } else {
                        "Не удалось завершить обновление ЧЗ. Прежние сведения сохранены."
                    },
                )
            } finally {
                chzProgress.value = chzProgress.value.copy(running = false)
            }
        }
    }

    fun getMatchingCount(): StateFlow<Long> {
        return matchingCount
    }

    internal fun getPdfImport(): StateFlow<PdfImportStatus?> {
        return pdfImport
    }

    internal fun dismissPdfImport() {
        // Does nothing while saving. While an import is running, it cancels the job, and the job's
        // cancellation handler clears the state. After the import finishes, it drops the drafts
        // and closes the dialog.
        val status = pdfImport.value ?: return
        if (status.saving) return
        if (status.running) {
            pdfJob?.cancel()
        } else {
            pdfDrafts = emptyList()
            pdfImport.value = null
        }
    }

    internal fun startPdfImport(uris: List<Uri>, merge: Boolean) {
        // An empty list, a busy queue or an open import dialog makes the call a no-op.
        if (busy.value || pdfImport.value != null || uris.isEmpty()) return
        // Too many files produce a finished status with an error message and no job, so the dialog
        // opens only to show the limit.
        if (uris.size > PDF_FILE_LIMIT) {
            pdfImport.value = PdfImportStatus(
                totalFiles = uris.size,
                running = false,
                message = "Можно импортировать до 10 PDF-файлов. Выбрано: ${uris.size}.",
            )
            return
        }
        pdfImport.value = PdfImportStatus(totalFiles = uris.size)
        pdfJob = viewModelScope.launch {
            // elapsedRealtime is monotonic, so elapsedSeconds stays correct if the wall clock
            // changes during the import.
            val startedAt = SystemClock.elapsedRealtime()
            val timer = launch { runPdfImportTimer(this@ScannerViewModel, startedAt) }
            // statusMessage is null when drafts were found and holds an explanation otherwise. The
            // finally block stops the timer in every case.
            val statusMessage = try {
                pdfDrafts = importPdfBatch(
                    getApplication<Application>(),
                    uris,
                    merge,
                ) { status ->
                    pdfImport.value = status.copy(
                        elapsedSeconds = (SystemClock.elapsedRealtime() - startedAt) / 1_000,
                    )
                }
                if (pdfDrafts.isEmpty()) {
                    "Подходящих КМ для сохранения нет."
                } else null
            } catch (cancelled: CancellationException) {
                // On cancellation the dialog state and drafts are cleared and the exception is
                // rethrown, so the final update below never runs.
                pdfDrafts = emptyList()
                pdfImport.value = null
                throw cancelled
            } catch (error: OutOfMemoryError) {
                "Не хватило памяти для обработки PDF при 203 DPI."
            } catch (error: LinkageError) {
                "Не удалось загрузить декодер DataMatrix."
            } catch (error: Exception) {
                "Не удалось обработать PDF."
            } finally {
                timer.cancel()
            }
            // update keeps the last status reported by the import and adds the final fields. If
            // the status became null in the meantime, it stays null.
            pdfImport.update { status ->
                status?.copy(
                    elapsedSeconds = (SystemClock.elapsedRealtime() - startedAt) / 1_000,
                    running = false,
                    canSave = pdfDrafts.isNotEmpty(),
                    message = statusMessage,
                )
            }
        }
    }

    internal fun savePdfImport() {
        val status = pdfImport.value ?: return
        // Saving needs a finished import with drafts, no save already in progress and an idle
        // queue.
        if (status.running || status.saving || !status.canSave || busy.value ||
            pdfDrafts.isEmpty()
        ) {
            return
        }
        // The drafts are captured before the launch so the save works on the list that was
        // checked.
        val drafts = pdfDrafts
        pdfImport.value = status.copy(saving = true)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    CreateImportedSessions(this@ScannerViewModel, drafts)()
                }
                pdfDrafts = emptyList()
                // Each result pairs a created session id, as first, with further data. With
                // exactly one session the dialog closes and that session opens. With several, the
                // dialog stays open to list them.
                if (result.size == 1) {
                    pdfImport.value = null
                    openSession(result.single().first)
                } else {
                    pdfImport.value = status.copy(canSave = false, message = null, results = result)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // status was captured before saving was set to true, so this copy clears saving
                // and keeps canSave. The user can then try the save again.
                pdfImport.value = status.copy(
                    message = "Не удалось сохранить сборки.",
                )
            }
        }
    }

    fun openSession(id: Long) {
        // Public entry guarded by busy. Queued actions call showSession directly because busy is
        // still set while they run.
        if (!busy.value) showSession(id)
    }

    /**
     * Opening a session resets the filter, selection and search and closes the camera, so nothing
     * from the previous session carries over.
     */
    private fun showSession(id: Long) {
        codeFilter.value = CollectionCodeFilter.ALL
        selectedCodes.value = CodeSelection()
        savedState["sessionId"] = id
        closeCamera()
        searchQuery.value = ""
        message.value = "Сборка открыта."
    }

    fun closeSession() {
        if (busy.value) return
        selectedCodes.value = CodeSelection()
        closeCamera()
        savedState["sessionId"] = 0L
        searchQuery.value = ""
        message.value = "Выберите сессию или создайте новую."
    }

    fun startCamera() {
        if (busy.value || sessionId.value == 0L) return
        selectedCodes.value = CodeSelection()
        scanFeedback.value = null
        // The camera opens even at the limit, but scanning starts off and the limit message is
        // shown.
        scanning.value = !isAtLimit(sessionId.value)
        if (!scanning.value) stopAtLimit(sessionId.value, confirmed = false)
        savedState["cameraOpen"] = true
    }

    private fun isAtLimit(id: Long): Boolean {
        // Two sources decide the limit: sessions the DAO confirmed as full, and the observed
        // session list. For example, a codeCount of 30 000 already counts as full.
        return id in fullSessions ||
            sessions.value.any { it.id == id && it.codeCount >= CODE_LIMIT }
    }

    private fun stopAtLimit(id: Long, confirmed: Boolean = false) {
        // Only a DAO result marks a session in fullSessions. Guards from the session list pass
        // false and change only the screen state.
        if (confirmed) fullSessions += id
        if (sessionId.value == id) {
            scanning.value = false
            message.value = "Достигнут лимит 30 000 уникальных кодов. " +
                "Создайте новую сборку или удалите часть кодов."
        }
    }

    fun toggleScanning() {
        // At the limit, toggling can only stop scanning, never start it.
        if (isAtLimit(sessionId.value)) {
            stopAtLimit(sessionId.value, confirmed = false)
        } else scanning.value = !scanning.value
    }

    fun closeCamera() {
        savedState["cameraOpen"] = false
        scanning.value = false
    }

    fun search(query: String) {
        searchQuery.value = query
    }

    fun renameSession(id: Long, name: String) {
        // The name is trimmed, and a blank name is ignored. busy is set before enqueue and reset
        // if the queue rejects the action, so busy never stays true without an action to clear it.
        val clean = name.trim()
        if (clean.isEmpty() || busy.value) return
        busy.value = true
        if (!enqueue(Action.RenameSession(id, clean))) busy.value = false
    }

    internal fun clearCollectionStorage() {
        // Cleanup runs only from the session list, with no session open, no information job
        // running and no PDF dialog open.
        if (busy.value || chzProgress.value.running || pdfImport.value != null ||
            sessionId.value != 0L
        ) return
        busy.value = true
        storageCleanup.value = StorageCleanupStatus(running = true)
        if (!enqueue(Action.ClearCollectionStorage)) {
            busy.value = false
            storageCleanup.value = StorageCleanupStatus(
                message = "Очистка не запущена. Попробуйте ещё раз.",
                failed = true,
            )
        }
    }

    internal fun updateSelectedSessions(ids: List<Long>, mergeName: String? = null) {
        if (busy.value || chzProgress.value.running || sessionId.value != 0L || ids.isEmpty()) return
        val name = mergeName?.trim()
        // A merge needs a non-blank name and at least two ids. A null name means the listed
        // sessions are deleted. distinct removes repeated ids, so [3, 5, 3] becomes [3, 5].
        if (name != null && name.isEmpty() || name != null && ids.size < 2) return
        busy.value = true
        if (!enqueue(Action.BatchSessions(ids.distinct(), name))) busy.value = false
    }

    fun deleteSession(id: Long) {
        if (busy.value) return
        busy.value = true
        if (!enqueue(Action.DeleteSession(id))) busy.value = false
    }

    fun createSession(name: String) {
        val clean = name.trim()
        if (clean.isEmpty() || busy.value) return
        busy.value = true
        if (!enqueue(Action.Create(clean))) busy.value = false
    }

    /**
     * Проверяет сеанс до попадания в очередь и не ставит тот же код повторно,
     * пока не истекла пауза между считываниями.
     */
    fun submit(rawValue: String?, rawBytes: ByteArray?) {
        // A result is accepted only while the app is in the foreground, the camera is open,
        // scanning is on, the queue is idle and a session is open.
        if (!foreground || !cameraOpen.value || !scanning.value || busy.value ||
            sessionId.value == 0L
        ) return
        if (isAtLimit(sessionId.value)) {
            stopAtLimit(sessionId.value, confirmed = false)
            return
        }
        // makeScannedCode signals an empty or unusable result with IllegalArgumentException, which
        // is shown as the message.
        val code = try {
            makeScannedCode(sessionId.value, rawValue, rawBytes)
                .copy(decoder = "ZXing-C++ 3.1.1 / DataMatrix")
        } catch (error: IllegalArgumentException) {
            message.value = error.localizedMessage ?: "Пустой результат декодера."
            return
        }
        // The cooldown works like this: a code queued at t=1000 ms is ignored at 2500 ms, but at
        // 3000 ms its entry is pruned (3000 - 1000 >= 2000) and it is queued again. The key is
        // recorded only after enqueue accepts the scan, so a rejected scan can be retried at once.
        val now = SystemClock.elapsedRealtime()
        recentCodes.entries.removeAll { now - it.value >= DUPLICATE_COOLDOWN_MS }
        val key = cooldownKey(code)
        if (key !in recentCodes && enqueue(Action.Scan(code, key))) {
            recentCodes[key] = now
        }
    }

    fun delete(code: ScannedCode) {
        // Single deletes skip the busy flag, so they can be queued while scanning.
        if (!busy.value) enqueue(Action.Delete(code))
    }

    fun toggleCodeSelection(code: ScannedCode) {
        if (busy.value || code.sessionId != sessionId.value) return
        // If the current selection belongs to another session, a fresh selection for this session
        // is started.
        val current = selectedCodes.value.takeIf { it.sessionId == code.sessionId }
            ?: CodeSelection(sessionId = code.sessionId)
        selectedCodes.value = current.toggle(code)
    }

    fun selectAllCodes() {
        val id = sessionId.value
        // Not allowed while the camera is open. The query and filter are captured now, so later
        // typing does not change what gets selected.
        if (busy.value || id == 0L || cameraOpen.value) return
        busy.value = true
        if (!enqueue(Action.SelectAll(id, searchQuery.value, codeFilter.value))) busy.value = false
    }

    fun clearCodeSelection() {
        if (!busy.value) selectedCodes.value = CodeSelection()
    }

    fun deleteSelectedCodes() {
        if (busy.value) return
        val selection = selectedCodes.value
        // Only a non-empty selection that belongs to the open session is deleted.
        if (selection.isEmpty || selection.sessionId != sessionId.value) return
        busy.value = true
        if (!enqueue(Action.DeleteSelected(selection))) busy.value = false
    }

    fun copySelectedCodes() {
        val selection = selectedCodes.value
        if (busy.value || selection.isEmpty || selection.sessionId != sessionId.value) return
        busy.value = true
        if (!enqueue(Action.CopySelected(selection))) busy.value = false
    }

    fun export(
        session: SessionSummary,
        format: ExportFormat,
        destination: Uri? = null,
        selection: CodeSelection? = null,
    ) {
        if (busy.value) return
        // A null selection exports the whole session. A given selection must be non-empty and
        // belong to the exported session.
        if (selection != null && (selection.isEmpty || selection.sessionId != session.id)) {
            message.value = "Выберите хотя бы один код для экспорта."
            return
        }
        busy.value = true
        if (!enqueue(Action.Export(session, format, destination, selection))) busy.value = false
    }

    fun setForeground(active: Boolean) {
        foreground = active
        // Leaving the foreground stops a tone that is still playing.
        if (!active) tones?.stopTone()
    }

    internal fun scanVibrator(): Vibrator? {
        val application = getApplication<Application>()
        // On API 31 and newer, the VibratorManager default vibrator is preferred, falling back to
        // the Vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return application.getSystemService(VibratorManager::class.java)?.defaultVibrator
                ?: application.getSystemService(Vibrator::class.java)
        }
        return application.getSystemService(Vibrator::class.java)
    }

    /**
     * Вибрация повтора имеет приоритет над вибрацией нового кода; между
     * запусками выдерживается короткая пауза, одновременно идёт не больше одной.
     */
    private fun playScanVibration(code: ScannedCode, isNew: Boolean) {
        if (!foreground || settings.value?.vibrationEnabled != true) return
        val key = cooldownKey(code)
        // Under the lock, a duplicate is skipped if its own key or any duplicate vibrated within
        // two seconds, and otherwise it opens a priority window. For example, a duplicate at
        // t=1000 sets the deadline to 1150, so a new-code vibration at 1100 is skipped. Any
        // vibration must also be at least 150 ms after the last start.
        synchronized(vibrationGate) {
            val now = SystemClock.elapsedRealtime()
            duplicateVibrations.entries.removeAll { now - it.value >= DUPLICATE_COOLDOWN_MS }
            if (!isNew) {
                val lastForKey = duplicateVibrations[key]
                if (lastForKey != null && now - lastForKey < DUPLICATE_COOLDOWN_MS) return
                val lastDuplicate = lastDuplicateVibrationAt
                if (lastDuplicate != null && now - lastDuplicate < DUPLICATE_COOLDOWN_MS) return
                duplicatePriorityUntil = now + VIBRATION_GAP_MS
            } else if (now < duplicatePriorityUntil) {
                return
            }
            val lastStarted = lastVibrationStartedAt
            if (lastStarted != null && now - lastStarted < VIBRATION_GAP_MS) return
            // Claims the single in-flight slot. The finally block of the coroutine releases it.
            if (!vibrationInFlight.compareAndSet(false, true)) return
        }
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // These conditions are checked again after the switch to Dispatchers.Default,
                // because the camera, the session or the settings may have changed.
                if (!foreground || !cameraOpen.value || code.sessionId != sessionId.value) return@launch
                if (settings.value?.vibrationEnabled != true) return@launch
                val vibrator = scanVibrator() ?: return@launch
                if (!vibrator.hasVibrator()) return@launch
                val effect = if (isNew) {
                    VibrationEffect.createOneShot(70L, VibrationEffect.DEFAULT_AMPLITUDE)
                } else {
                    // The waveform has no initial delay, then 40 ms on, 70 ms off and 40 ms on.
                    // The -1 means it plays once without repeating.
                    VibrationEffect.createWaveform(longArrayOf(0L, 40L, 70L, 40L), -1)
                }
                // The priority and gap rules are checked again just before vibrating, because a
                // duplicate may have started its priority window since the first check.
                synchronized(vibrationGate) {
                    val now = SystemClock.elapsedRealtime()
                    if (isNew && now < duplicatePriorityUntil) return@launch
                    val lastStarted = lastVibrationStartedAt
                    if (lastStarted != null && now - lastStarted < VIBRATION_GAP_MS) return@launch
                }
                if (!foreground || settings.value?.vibrationEnabled != true) return@launch
                try {
                    vibrator.vibrate(effect)
                } finally {
                    // The timestamps are recorded even if vibrate throws, so the gap and cooldown
                    // rules still apply to the next attempt.
                    synchronized(vibrationGate) {
                        val now = SystemClock.elapsedRealtime()
                        lastVibrationStartedAt = now
                        if (!isNew) {
                            duplicateVibrations[key] = now
                            lastDuplicateVibrationAt = now
                        }
                    }
                }
            } catch (error: Exception) {
                // Only cancellation propagates. Any other failure simply ends this vibration.
                if (error is CancellationException) throw error
            } finally {
                vibrationInFlight.set(false)
            }
        }
    }

    private fun saveSetting(update: suspend (ScanSettingsStore) -> Unit) {
        // Each change runs in its own coroutine in viewModelScope, and the new values reach the UI
        // through settingsStore.settings.
        viewModelScope.launch { ApplySettingsUpdate(update, this@ScannerViewModel)() }
    }

    fun setDarkThemeEnabled(value: Boolean) {
        saveSetting { store -> store.setDarkThemeEnabled(value) }
    }

    fun setInitialZoom(value: Float) {
        saveSetting { store -> store.setInitialZoom(value) }
    }

    fun setFramesEnabled(value: Boolean) {
        saveSetting { store -> store.setFramesEnabled(value) }
    }

    fun setSoundEnabled(value: Boolean) {
        saveSetting { store ->
            store.setSoundEnabled(value)
            if (!value) tones?.stopTone()
        }
    }

    fun setVibrationEnabled(value: Boolean) {
        // Inside the lambda, this is the view model, which is passed to the store along with the
        // new value.
        saveSetting { store -> store.applyVibrationSetting(value, this) }
    }

    fun toggleSound() {
        saveSetting { store ->
            store.toggleSound()
            tones?.stopTone()
        }
    }

    fun shareConsumed() {
        shareFile.value = null
    }

    /**
     * Builds the key from the session and the code identity. For example, session 12 with
     * identityKey "X" gives "12:X", so the same code in different sessions never shares a
     * cooldown.
     */
    private fun cooldownKey(code: ScannedCode): String = "${code.sessionId}:${code.identityKey}"

    private fun enqueue(action: Action): Boolean {
        // trySend never suspends. It fails when 32 actions are already buffered or the channel has
        // been closed.
        val accepted = actions.trySend(action).isSuccess
        if (!accepted) {
            message.value = "Очередь заполнена. Приостановите наведение и повторите сканирование."
        }
        return accepted
    }

    override fun onCleared() {
        // Closing the channel makes later trySend calls fail and ends the loop's iteration. The
        // tone generator is then released.
        actions.close()
        tones?.release()
        super.onCleared()
    }

    private companion object {
        /**
         * Both the scan-queue cooldown and the duplicate vibration cooldown use
         * DUPLICATE_COOLDOWN_MS. VIBRATION_GAP_MS is the minimum time between vibration starts and
         * the length of the duplicate priority window. isAtLimit compares codeCount against
         * CODE_LIMIT.
         */
        const val DUPLICATE_COOLDOWN_MS = 2_000L
        const val VIBRATION_GAP_MS = 150L
        const val CODE_LIMIT = 30_000L
    }
}
