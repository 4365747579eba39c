package ru.welronia.markscanner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun copyCodeDetails(
    context: Context,
    code: ScannedCode,
    original: String,
    chz: ChzCodeInfo,
    copyStatus: MutableState<String?>,
    copyInProgress: MutableState<Boolean>
) {
    try {
        // Builds the text on the IO dispatcher; only the clipboard write runs in the caller's
        // context.
        val details = withContext(Dispatchers.IO) {
            val gtin = gtinForDisplay(original)
            val result = codeDetailsForClipboard(code, original, chz, gtin)
            // Text longer than this is not put on the clipboard
            result.takeIf { it.length <= 131072 }
        }

        if (details == null) {
            copyStatus.value = "Слишком много данных для буфера. Используйте экспорт в Excel."
            return
        }

        // A missing service throws here and is reported by the generic failure branch.
        val clipboard = requireNotNull(context.getSystemService(ClipboardManager::class.java))
        clipboard.setPrimaryClip(ClipData.newPlainText("Сведения о коде", details))
        copyStatus.value = "Данные скопированы."
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        copyStatus.value = "Не удалось скопировать данные. Повторите попытку."
    } finally {
        // Runs on every path, including the early return and cancellation, so the busy flag never
        // sticks.
        copyInProgress.value = false
    }
}

/**
 * The GTIN read from the code itself, as the XLSX export reads it: a leading group separator is
 * skipped; AI "01" is followed by the 14-digit GTIN. Null when the code has none.
 */
internal fun gtinForDisplay(code: String): String? = code.removePrefix("\u001D")
    .takeIf { it.startsWith("01") && it.length >= 16 }
    ?.substring(2, 16)
    ?.takeIf { gtin -> gtin.all { it in '0'..'9' } }
