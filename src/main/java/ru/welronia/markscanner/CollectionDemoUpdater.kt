/*
 * Runs a demo check of the codes reserved for one session and publishes progress after each code.
 * Stored info for all reserved ids is loaded once. Each code is then skipped, counted as already
 * received, or sent to requestKmInfo and recorded. The loop pauses between requests, may stop
 * early, and ends with a summary where running is false.
 */
package ru.welronia.markscanner

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class CollectionDemoUpdater(private val database: MarkDatabase) {
    suspend fun update(sessionId: Long, publish: (ChzUpdateProgress) -> Unit) {
        val chzDao = database.chzInfoDao()
        val reserved = chzDao.reserveDemoCodes(sessionId)
        var progress = ChzUpdateProgress(
            sessionId, running = true, total = reserved.size.toLong(),
            message = "Проверяем до 5 кодов…", demo = true
        )
        publish(progress)
        // One export call covers every reserved id, so the loop looks up info by code id without
        // another query.
        val infoMap = chzDao.exportForCodes(reserved.map { it.id }).associateBy { it.codeId }
        var error: String? = null
        for (code in reserved) {
            // Throws if the job was cancelled, so cancellation takes effect between codes.
            coroutineContext.ensureActive()
            val scanned = database.scannerDao().codesByIds(sessionId, listOf(code.id)).firstOrNull()
            if (scanned == null) {
                progress = progress.copy(processed = progress.processed + 1, errors = progress.errors + 1)
                publish(progress)
                continue
            }
            // Info counts as current if it came from CHZ with a success time or card count, or
            // from SERVICE with a success time and no error code.
            val hasCurrentInfo = infoMap[code.id]?.let { info ->
                when {
                    info.infoSource == "CHZ" && (info.lastSuccessAt != null || info.nkCardCount != null) -> true
                    info.infoSource == "SERVICE" && info.lastSuccessAt != null && info.errorCode == null -> true
                    else -> false
                }
            } == true
            if (hasCurrentInfo) {
                progress = progress.copy(processed = progress.processed + 1, received = progress.received + 1)
                publish(progress)
                continue
            }
            // The KM text falls back from raw bytes to the raw value and then to the export bytes.
            val km = code.rawBytes?.strictUtf8() ?: code.rawValue ?: code.exportBytes.strictUtf8()
            // A null or empty KM becomes a local 400 result, so the loop goes on.
            // CancellationException is rethrown rather than reported as a network error. Other
            // exceptions give a result with no HTTP status, which ends the loop.
            val result = if (km.isNullOrEmpty()) CheckKmResult(error = "КМ не удалось прочитать как текст; проверьте исходный код.", httpStatus = 400)
            else try { requestKmInfo(km) } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { CheckKmResult(error = "Ошибка сети. Проверьте подключение и повторите проверку.") }
            coroutineContext.ensureActive()
            val ok = chzDao.record(result.forCollection(code, km, System.currentTimeMillis()))
            // A code counts as received only if the record call returned true and the result has
            // no error; anything else counts as an error.
            progress = progress.copy(processed = progress.processed + 1, received = progress.received + if (ok && result.error == null) 1 else 0, errors = progress.errors + if (ok && result.error == null) 0 else 1)
            publish(progress)
            // Only a definite client-side answer lets the check go on; rate limits, server and network errors stop it.
            if (result.httpStatus != null && result.httpStatus != 429 && result.httpStatus < 500) delay(350)
            else {
                error = result.error
                break
            }
        }
        // An empty reservation gives the quota message. listOfNotNull drops a null error, and the
        // parts are joined with newlines.
        val summary = listOfNotNull(if (reserved.isEmpty()) "Лимит пяти кодов использован или выбранные коды удалены." else "Проверка завершена.", error, "Чтобы проверить всю сборку, авторизуйтесь в ЧЗ.").joinToString("\n")
        publish(progress.copy(running = false, message = summary))
    }
}
