/*
 * Runs a code check and turns any failure other than cancellation into an error result.
 */
package ru.welronia.markscanner

import java.util.concurrent.CancellationException

internal suspend fun checkKmCode(codeToCheck: String): CheckKmResult {
    return try {
        requestKmInfo(codeToCheck)
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a
        // network error.
        throw error
    } catch (error: Exception) {
        // Only the user-facing message is set here; info and httpStatus stay null.
        CheckKmResult(error = "Ошибка сети. Проверьте подключение и повторите попытку.")
    }
}
