/*
 * Sends a scanned marking code as a JSON POST to the code-info endpoint and turns the HTTP status
 * and body into a CheckKmResult of info, error text and status. The status first picks a fallback
 * message and decides whether a body is read at all. The body is read in chunks under a size cap
 * with cancellation checks, parsed as JSON, filtered into bounded overview sections and then split
 * into info and error text. The connection is disconnected on every exit path.
 */
package ru.welronia.markscanner

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

// ── HTTP-клиент ───────────────────────────────────────────────────────────────

/**
 * Scheme and host of the servers the app calls: realHost, or the Java system property
 * ru.welronia.markscanner.serverBase when it is set (the stand-ins in stubs/, README).
 */
internal fun serverBase(realHost: String): String = System.getProperty("ru.welronia.markscanner.serverBase") ?: realHost

suspend fun requestKmInfo(code: String): CheckKmResult {
    // Строка по ключу, если она есть и не пустая; иначе null
    fun JSONObject.optNonBlankString(key: String): String? {
        val value = opt(key) as? String
        return if (value != null && value.isNotBlank()) value else null
    }

    val conn = URL(serverBase("https://scanner.example") + "/api/code-info")
        .openConnection() as HttpsURLConnection
    try {
        conn.apply {
            requestMethod = "POST"
            // With redirects off, a 3xx status comes back as itself and ends in the generic error
            // branch.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
        }
        val body = JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8)
        // Fixed-length mode must be set before outputStream is opened; it sends Content-Length
        // instead of buffering the body.
        conn.setFixedLengthStreamingMode(body.size)
        // If the coroutine is already cancelled, this throws before any bytes go out, and finally
        // still disconnects.
        coroutineContext.ensureActive()
        conn.outputStream.use { it.write(body) }

        val status = conn.responseCode
        // Only 200 maps to null, so a null fallback means the request succeeded at the HTTP level.
        val statusFallback = when (status) {
            200 -> null
            400 -> "Некорректный КМ. Отсканируйте полный код."
            404 -> "Код не найден в системе маркировки."
            422 -> "Код не прошёл проверку в системе маркировки."
            429 -> "Слишком много запросов. Повторите позже."
            502 -> "Сервис проверки временно недоступен. Повторите позже."
            else -> "Ошибка сервиса (HTTP $status). Повторите попытку."
        }

        // Тело читается только для 200 (inputStream) и 404/422 (errorStream).
        val responseStream = when (status) {
            200 -> conn.inputStream
            // For 404 and 422 the body comes from errorStream, because HttpURLConnection throws on
            // inputStream for statuses of 400 and above; any other status returns at once without
            // reading.
            404, 422 -> conn.errorStream
            else -> return CheckKmResult(null, statusFallback, status)
        }
        // errorStream can be null when there is no body; for 200 the fallback is null, so the
        // empty-response text is used.
        if (responseStream == null) return CheckKmResult(
            null,
            statusFallback ?: "Пустой ответ сервиса.",
            status
        )

        val buf = ByteArrayOutputStream()
        responseStream.use { s ->
            val chunk = ByteArray(4_096)
            while (true) {
                coroutineContext.ensureActive()
                val n = s.read(chunk)
                if (n < 0) break
                // The check runs before write, so the buffer never passes 2 MiB: 2,095,000
                // buffered plus a 4,096-byte chunk is 2,099,096, which is over 2,097,152 and
                // returns an error.
                if (buf.size() + n > 2_097_152) return CheckKmResult(
                    null,
                    "Слишком большой ответ сервиса.",
                    status
                )
                buf.write(chunk, 0, n)
            }
        }

        val json = try {
            JSONObject(buf.toString("UTF-8"))
        } catch (e: Exception) {
            // A 200 with unparseable JSON has no fallback, so it gets the generic bad-response
            // text.
            return CheckKmResult(
                null,
                statusFallback ?: "Сервис вернул некорректный ответ.",
                status
            )
        }

        // overview: максимум 5 секций, id каждой — из разрешённого списка
        val allowedSectionIds = listOf("product", "check", "characteristics", "production", "documents")
        val sections = mutableListOf<CheckKmOverviewSection>()
        json.optJSONArray("overview")?.let { secArr ->
            for (i in 0 until minOf(secArr.length(), 5)) {
                val s = secArr.optJSONObject(i) ?: continue
                val sId = s.opt("id") as? String ?: continue
                if (sId !in allowedSectionIds) continue
                val sTitle = s.opt("title") as? String ?: continue
                val fieldsArr = s.optJSONArray("fields") ?: continue
                val fields = mutableListOf<CheckKmOverviewField>()
                for (j in 0 until minOf(fieldsArr.length(), 100)) {
                    val f = fieldsArr.optJSONObject(j) ?: continue
                    val label = f.opt("label") as? String ?: continue
                    val value = f.opt("value") as? String ?: continue
                    if (label.isBlank() || value.isBlank()) continue
                    val rawValue = f.opt("raw_value")
                    fields += CheckKmOverviewField(
                        key = f.optString("key"),
                        label = label,
                        value = value,
                        rawValue = if (rawValue is String || rawValue is Number || rawValue is Boolean)
                            rawValue.toString() else null
                    )
                }
                if (fields.isNotEmpty()) sections += CheckKmOverviewSection(sId, sTitle, fields)
            }
        }

        // Only a JSON boolean true counts; a string "true" does not.
        val isSuccess = status == 200 && json.opt("success") == true
        // For 404 or 422, info is still built when valid sections arrived, so partial details
        // accompany the error.
        val info = if (isSuccess || sections.isNotEmpty()) {
            CheckKmInfo(
                productName = json.optNonBlankString("product_name"),
                gtin = json.optNonBlankString("gtin"),
                status = json.optNonBlankString("status"),
                ownerName = json.optNonBlankString("owner_name"),
                ownerInn = json.optNonBlankString("owner_inn"),
                overview = sections,
                photoUrl = json.optNonBlankString("photo_url")
            )
        } else null

        // The error text is the server's "error" field, else the status fallback, else the generic
        // message.
        val errorText = if (isSuccess) null
            else json.optNonBlankString("error") ?: statusFallback
            ?: "Не удалось получить сведения о КМ. Повторите попытку."

        return CheckKmResult(info, errorText, status)

    } finally {
        conn.disconnect()
    }
}
