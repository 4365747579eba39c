/*
 * Looks up ЧЗ information for the scanned codes of one session and stores one ChzCodeInfo row per
 * code, working page by page through the DAO. update gets the token, or hands the whole run to
 * CollectionDemoUpdater when no usable token comes back. For each page it groups codes by
 * identification code and sends the distinct keys to the nested Client. It fills some 403/404/422
 * answers from NkProductClient, saves the page in one transaction and publishes progress. Client
 * keeps the throttle time, a per-page request budget and the unauthorized flag, which update
 * checks after each page to stop early.
 */
package ru.welronia.markscanner

import android.content.Context
import android.os.SystemClock
import androidx.room.withTransaction
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import org.json.JSONArray
import org.json.JSONObject

class ChzInfoUpdater(context: Context, private val database: MarkDatabase) {
    private val dao = database.chzInfoDao()
    private val tokenStore = ChzTokenStore(context)
    private val authChecks = ChzAuthChecks(context)

    /**
     * Runs on Dispatchers.IO; publish is called at the start, before each request stage, after
     * each saved page and once at the end with running = false.
     */
    suspend fun update(sessionId: Long, publish: (ChzUpdateProgress) -> Unit) = withContext(Dispatchers.IO) {
        // The elvis applies to the whole try expression. A null authorization, or a
        // ChzTokenExpiredException, switches to the demo updater; any other failure while reading
        // becomes a ChzInfoException.
        val authorization = try { tokenStore.authorizationForRequest() } catch (e: ChzTokenExpiredException) { null }
            catch (e: Exception) { throw ChzInfoException("Не удалось прочитать токен ЧЗ. Добавьте его заново в «Авторизация ЧЗ».") }
            ?: return@withContext CollectionDemoUpdater(database).update(sessionId, publish)
        val token = authorization.token
        // The token goes into the Authorization header, so only printable ASCII without spaces
        // (codes 33..126) is accepted.
        if (token.any { it.code !in 33..126 } || token.isEmpty()) {
            throw ChzInfoException("Неверный формат токена ЧЗ. Замените токен в настройках авторизации.")
        }

        // upperId is read once and passed to both count and page, so total and the pages share the
        // same bound.
        val upperId = dao.upperId(sessionId)
        val total = dao.count(sessionId, upperId)
        var progress = ChzUpdateProgress(sessionId, running = true, total = total)
        publish(progress)
        val tokenFingerprint = chzTokenFingerprint(token)
        // Each access result the client reports is recorded against the token fingerprint rather
        // than the token itself.
        val client = Client(token, authorization.expireDate) { authChecks.record(tokenFingerprint, it) }
        val catalogClient = NkProductClient(token, authorization.expireDate)
        var nkReceived = 0L
        // Keyset paging: each page asks for ids after the last id of the previous page, which is
        // set after the save.
        var lastId = 0L
        while (true) {
            coroutineContext.ensureActive()
            val codes = dao.page(sessionId, lastId, upperId)
            if (codes.isEmpty()) break
            val groups = LinkedHashMap<String, MutableList<ScannedCode>>()
            val finalInfos = ArrayList<ChzCodeInfo>()
            codes.forEach {
                try {
                    // Codes that share an identification code go into one group, so one request
                    // key serves all of them. Codes whose key cannot be built get a
                    // REVIEW_REQUIRED row and are never sent.
                    groups.getOrPut(it.chzIdentificationCode()) { ArrayList() }.add(it)
                } catch (error: IllegalArgumentException) {
                    finalInfos.add(ChzCodeInfo(
                        codeId = it.id,
                        errorCode = "REVIEW_REQUIRED",
                        errorMessage = error.message,
                        lastAttemptAt = System.currentTimeMillis(),
                    ))
                }
            }
            publish(progress.copy(message = "Запрос сведений ЧЗ…"))
            // The one-element array is a request budget of 32 for this page. The recursive splits
            // and 429 retries inside fetch all decrement the same counter.
            val byRequest = client.fetch(groups.keys.toList(), intArrayOf(32))
            val now = System.currentTimeMillis()
            groups.forEach { (requestedCis, items) ->
                val response = byRequest[requestedCis] ?: errorInfo(requestedCis, "MISSING_RESPONSE", "ЧЗ не вернул ответ для этого КИ.")
                // Only these three statuses trigger a catalog lookup; any other answer is stored
                // as it came back.
                val enriched = if (response.errorCode in setOf("403", "404", "422")) {
                    publish(progress.copy(message = "Получение названия и характеристик из НК…"))
                    // The GTIN sits right after the "01" application identifier.
                    val gtin = requestedCis.substring(2, 16)
                    // An expired token here ends the whole update with ChzInfoException instead of
                    // producing a per-code error.
                    val result = try {
                        catalogClient.find(gtin)
                    } catch (e: ChzTokenExpiredException) {
                        throw ChzInfoException("Токен истёк. Повторите авторизацию через chz-auth.example/auth.")
                    }
                    // A found product adds catalog fields but keeps the original errorCode. When
                    // no product is found, the НК error is appended on a new line after the
                    // existing message.
                    result.product?.let { product ->
                        response.copy(
                            productName = product.name,
                            gtin = gtin,
                            brand = product.brand,
                            tnVedEaes = product.tnVed,
                            manufacturerName = product.manufacturer,
                            nkCardCount = product.count,
                            nkCheckedAt = product.checkedAt,
                        )
                    } ?: response.copy(errorMessage = listOfNotNull(
                        response.errorMessage,
                        result.error?.let { "НК: $it" },
                    ).joinToString("\n"))
                } else response
                // Every scanned code in the group gets its own copy with its codeId. lastSuccessAt
                // is set only when there is no errorCode, while lastAttemptAt is always set.
                items.mapTo(finalInfos) {
                    enriched.copy(
                        codeId = it.id,
                        lastSuccessAt = if (enriched.errorCode == null) now else null,
                        lastAttemptAt = now,
                    )
                }
            }
            // Checked again before saving, so a cancelled run does not write the page it was
            // working on.
            coroutineContext.ensureActive()
            var pageReceived = 0L
            var pageErrors = 0L
            // Counts are taken from the rows being saved; a row with nkCheckedAt counts toward
            // nkReceived whatever its errorCode.
            database.withTransaction {
                dao.saveAll(finalInfos)
                finalInfos.forEach { info ->
                    if (info.errorCode == null) pageReceived++ else pageErrors++
                    if (info.nkCheckedAt != null) nkReceived++
                }
            }
            // processed grows by the whole page size, including the REVIEW_REQUIRED codes that
            // were never sent.
            lastId = codes.last().id
            progress = progress.copy(
                processed = progress.processed + codes.size,
                received = progress.received + pageReceived,
                errors = progress.errors + pageErrors,
            )
            publish(progress)
            // After a 401 the token is refused, so the remaining pages are not asked for.
            if (client.unauthorized) break
        }
        // Codes that were never processed count as errors.
        if (progress.processed < progress.total) {
            // Example: total 250, processed 100 and errors 5 become processed 250 and errors 155.
            progress = progress.copy(
                processed = progress.total,
                errors = progress.errors + progress.total - progress.processed,
            )
        }
        // The order matters. An empty session wins over a 401, and a 401 wins over the НК summary.
        publish(progress.copy(running = false, message = when {
            progress.total == 0L -> "В сборке нет кодов."
            client.unauthorized -> client.httpMessage(401)
            nkReceived > 0L -> "Обновление завершено. НК: получены сведения для $nkReceived кодов."
            else -> "Обновление завершено."
        }))
    }

    /**
     * Keeps state across pages of one update: when the next request may start, and whether the
     * token was refused.
     */
    private class Client(
        private val token: String,
        private val expireDate: String?,
        private val onAuthResult: (ChzApiAccess) -> Unit,
    ) {
        /**
         * elapsedRealtime timestamp before which the next request waits; 0 means no wait.
         */
        private var nextAt = 0L
        var unauthorized = false
            private set

        suspend fun fetch(
            keys: List<String>,
            budget: IntArray,
            inherited: Pair<String, String>? = null,
        ): Map<String, ChzCodeInfo> {
            if (keys.isEmpty()) return emptyMap()
            // After a 401, later batches make no network call and every key gets the 401 message.
            if (unauthorized) return keys.associateWith { errorInfo(it, "401", httpMessage(401)) }
            // Post-decrement: the check uses the value before it drops, so budget 1 still allows
            // this call. When the budget is spent, keys report the status they inherited from a
            // 429 retry or a split, otherwise REQUEST_LIMIT.
            if (budget[0]-- <= 0) return keys.associateWith {
                errorInfo(it, inherited?.first ?: "REQUEST_LIMIT", inherited?.second
                    ?: "Не удалось проверить пакет. Повторите обновление.")
            }
            coroutineContext.ensureActive()
            delay((nextAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
            // Cancellation is rethrown first so that it is not turned into a NETWORK error by the
            // generic catch below.
            val response = try { request(keys) } catch (error: CancellationException) { throw error }
                catch (e: ChzTokenExpiredException) { throw ChzInfoException("Токен истёк. Повторите авторизацию через chz-auth.example/auth.") }
                catch (e: Exception) {
                    // After a failed request the next one waits at least one second; the failed
                    // keys are not retried.
                    nextAt = SystemClock.elapsedRealtime() + 1_000L
                    return keys.associateWith { errorInfo(it, "NETWORK", "Нет ответа ЧЗ. Проверьте интернет и повторите обновление.") }
                }
            // After a 429 the wait is the server hint clamped to 1–60 s; after any other reply it
            // is 300 ms.
            nextAt = SystemClock.elapsedRealtime() + if (response.status == 429) {
                response.retryMs.coerceIn(1_000L, 60_000L)
            } else 300L
            coroutineContext.ensureActive()
            if (response.status == 401) unauthorized = true
            // Both 401 and 403 report the token as rejected, but only 401 stops further requests.
            if (response.status == 401 || response.status == 403) onAuthResult(ChzApiAccess.REJECTED)
            // A 429 asks for the same batch again once Retry-After (nextAt) has passed, while the
            // budget lasts.
            if (response.status == 429) return fetch(keys, budget, "429" to (response.message ?: httpMessage(429)))
            // Split the batch to isolate the codes the service rejects.
            if (response.status in setOf(400, 403, 404, 422) && keys.size > 1 && budget[0] > 1) {
                val status = response.status.toString()
                val message = response.message ?: httpMessage(response.status)
                val middle = keys.size / 2
                return fetch(keys.subList(0, middle), budget, status to message) +
                    fetch(keys.subList(middle, keys.size), budget, status to message)
            }
            // Covers 5xx and any status not handled above; every key in the batch gets the same
            // status and message.
            if (response.status != 200) return keys.associateWith {
                errorInfo(it, response.status.toString(), response.message ?: httpMessage(response.status))
            }
            // items is null when the 200 body was not a JSON array.
            val array = response.items ?: return keys.associateWith {
                errorInfo(it, "INVALID_RESPONSE", "Некорректный формат ответа ЧЗ.")
            }
            // Answers are matched by cisInfo.requestedCis. Entries without it, or for keys not in
            // this batch, are dropped.
            val grouped = LinkedHashMap<String, MutableList<JSONObject>>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val requestedCis = item.optJSONObject("cisInfo")?.field("requestedCis") ?: continue
                if (requestedCis in keys) grouped.getOrPut(requestedCis) { ArrayList() }.add(item)
            }
            // Exactly one answer is parsed. No answer gives MISSING_RESPONSE, and two or more give
            // AMBIGUOUS_RESPONSE.
            val result = keys.associateWith { grouped[it]?.singleOrNull()?.parse(it) ?: when {
                grouped[it].isNullOrEmpty() -> errorInfo(it, "MISSING_RESPONSE", "ЧЗ не вернул ответ для этого КИ.")
                else -> errorInfo(it, "AMBIGUOUS_RESPONSE", "Требует проверки: неоднозначный ответ ЧЗ.")
            } }
            // Here a 401 can only come from the per-item errorCode, so every item answering 401
            // also stops later requests.
            if (result.values.all { it.errorCode == "401" }) unauthorized = true
            // One success is enough to report VERIFIED. REJECTED is reported only when every key
            // failed with 401 or 403; mixed failures report nothing.
            when {
                result.values.any { it.errorCode == null } -> onAuthResult(ChzApiAccess.VERIFIED)
                result.isNotEmpty() && result.values.all { it.errorCode == "401" || it.errorCode == "403" } ->
                    onAuthResult(ChzApiAccess.REJECTED)
            }
            return result
        }

        /**
         * An item counts as an error when errorCode is neither missing, "0" nor "200", or when
         * errorMessage is present and is not "OK" in any case.
         */
        private fun JSONObject.parse(ki: String): ChzCodeInfo {
            val info = requireNotNull(optJSONObject("cisInfo"))
            val errorCode = if (isNull("errorCode")) null else opt("errorCode")?.toString()
            val errorMessage = field("errorMessage")
            if ((errorCode?.let { it != "0" && it != "200" }) == true || errorMessage?.equals("OK", ignoreCase = true) == false) {
                // A code containing the token, or not matching the short identifier pattern, is
                // stored as API_ERROR.
                val code = errorCode
                    ?.takeIf { !it.contains(token) && Regex("[A-Za-z0-9_-]{1,40}").matches(it) }
                    ?: "API_ERROR"
                // Masks the token, turns control characters into spaces and keeps at most 300
                // characters.
                val message = errorMessage?.replace(token, "[скрыто]")
                    ?.map { if (it.isISOControl()) ' ' else it }?.joinToString("")?.take(300)
                    ?: "Ошибка получения сведений ЧЗ."
                return errorInfo(ki, code, message)
            }
            // codeId 0 is a placeholder that update replaces for each scanned code.
            val parsed = ChzCodeInfo(
                codeId = 0L,
                requestedCis = ki,
                productName = info.field("productName"),
                status = info.field("status"),
                statusEx = info.field("statusEx"),
                ownerName = info.field("ownerName"),
                ownerInn = info.field("ownerInn"),
                gtin = info.field("gtin"),
                tnVedEaes = info.field("tnVedEaes"),
                tnVedEaesGroup = info.field("tnVedEaesGroup"),
                brand = info.field("brand"),
                productGroup = info.field("productGroup"),
                productGroupId = info.numericField("productGroupId")?.toLongOrNull(),
                producerName = info.field("producerName"),
                producerInn = info.field("producerInn"),
                manufacturerName = info.field("manufacturerName"),
                manufacturerInn = info.field("manufacturerInn"),
                importerName = info.field("importerName"),
                importerInn = info.field("importerInn"),
                applicationDate = info.field("applicationDate"),
                producedDate = info.field("producedDate") ?: info.field("productionDate"),
                introducedDate = info.field("introducedDate"),
                emissionDate = info.field("emissionDate"),
                expirationDate = info.field("expirationDate"),
                withdrawReason = info.field("withdrawReason"),
                withdrawReasonOther = info.field("withdrawReasonOther"),
                ogvs = info.stringArray("ogvs"),
                markWithdraw = info.opt("markWithdraw") as? Boolean,
                isMultipleSales = info.opt("isMultipleSales") as? Boolean,
                certDocs = info.optJSONArray("certDoc")?.toCertificates(),
                expirationDates = info.optJSONArray("expirations")?.let { array ->
                    (0 until array.length()).mapNotNull {
                        // Expiration entries without a usable expirationStorageDate are skipped
                        // rather than stored as null.
                        array.optJSONObject(it)?.field("expirationStorageDate")
                    }
                },
                partialInnerUnitCount = info.optJSONObject("partialSaleInfo")?.numericField("innerUnitCount"),
                partialSoldUnitCount = info.optJSONObject("partialSaleInfo")?.numericField("soldUnitCount"),
                partialRest = info.optJSONObject("partialSaleInfo")?.numericField("rest"),
                partialCorrectRest = info.optJSONObject("partialSaleInfo")?.opt("correctRest") as? Boolean,
                overviewJson = chzExtraOverview(info),
            )
            // A success needs at least one of name, status, owner name or owner INN. Failing that,
            // it needs a statusEx other than EMPTY or any further attribute; otherwise the answer
            // becomes NO_INFORMATION.
            if (listOf(parsed.productName, parsed.status, parsed.ownerName, parsed.ownerInn).any { it != null }) {
                return parsed
            }
            if (parsed.statusEx != null && parsed.statusEx != "EMPTY" || parsed.hasAdditionalInformation()) {
                return parsed
            }
            return errorInfo(ki, "NO_INFORMATION", "ЧЗ не вернул сведения о коде.")
        }

        /**
         * Only string values are read; numbers and booleans give null here. The token is masked,
         * and blank text or "-" gives null.
         */
        private fun JSONObject.field(name: String): String? =
            (opt(name) as? String)
                ?.replace(token, "[скрыто]")
                ?.takeIf { it.isNotBlank() && it != "-" }

        /**
         * Returns the raw text only when it parses as a number and does not contain the token. For
         * example, 12.5 gives "12.5" and "abc" gives null; the callers' toLongOrNull then turns
         * "12.5" into null.
         */
        private fun JSONObject.numericField(name: String): String? {
            val raw = when (val value = opt(name)) {
                is Number -> value.toString()
                is String -> value
                else -> return null
            }
            return raw.toBigDecimalOrNull()?.takeUnless { raw.contains(token) }?.let { raw }
        }

        /**
         * Non-string elements are dropped; an empty array yields an empty list, not null.
         */
        private fun JSONObject.stringArray(name: String): List<String>? =
            optJSONArray(name)?.let { array ->
                (0 until array.length()).mapNotNull {
                    (array.opt(it) as? String)?.replace(token, "[скрыто]")
                        ?.takeIf { text -> text.isNotBlank() && text != "-" }
                }
            }

        /**
         * Any attribute beyond the name, status, owner and statusEx, except the GTIN that the code
         * itself carries. Flags count only when set.
         */
        private fun ChzCodeInfo.hasAdditionalInformation(): Boolean =
            listOf(
                tnVedEaes, tnVedEaesGroup, brand, productGroup, productGroupId, producerName, producerInn,
                manufacturerName, manufacturerInn, importerName, importerInn, applicationDate, producedDate,
                introducedDate, emissionDate, expirationDate, withdrawReason, withdrawReasonOther,
                partialInnerUnitCount, partialSoldUnitCount, partialRest, partialCorrectRest, overviewJson,
            ).any { it != null } || markWithdraw == true || isMultipleSales == true ||
                !ogvs.isNullOrEmpty() || !certDocs.isNullOrEmpty() || !expirationDates.isNullOrEmpty()

        /**
         * Entries that are not objects, or whose fields all come back null, are left out.
         */
        private fun JSONArray.toCertificates(): List<ChzCertificate> =
            (0 until length()).mapNotNull { index ->
                optJSONObject(index)?.let { item ->
                    ChzCertificate(
                        type = item.field("type"),
                        number = item.field("number"),
                        date = item.field("date"),
                        wellNumber = item.field("wellNumber"),
                        model = item.field("model"),
                        index = item.numericField("indx")?.toLongOrNull(),
                        statusGroup = item.numericField("statusGroup")?.toLongOrNull(),
                    ).takeIf { certificate ->
                        listOf(
                            certificate.type,
                            certificate.number,
                            certificate.date,
                            certificate.wellNumber,
                            certificate.model,
                        ).any { it != null } || certificate.index != null || certificate.statusGroup != null
                    }
                }
            }

        /**
         * Sends the keys as a JSON array in one POST to the cises/info path on the base that
         * serverBase returns.
         */
        private suspend fun request(keys: List<String>): Reply {
            val body = JSONArray(keys).toString().toByteArray()
            val connection = URL(serverBase("https://markirovka.crpt.ru") + "/api/v3/true-api/cises/info")
                .openConnection() as HttpsURLConnection
            try {
                connection.requestMethod = "POST"
                // Redirects are not followed, so a redirect comes back as its own status and is
                // reported as a non-200 reply.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The body length is known in advance, so the request is streamed with a fixed
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.size)
                // Expiry is checked just before the body is sent; fetch turns
                // ChzTokenExpiredException into ChzInfoException.
                requireChzTokenNotExpired(expireDate)
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                // Retry-After is read as whole seconds clamped to 0–60; for example "5" gives 5000
                // ms. A missing or non-numeric header gives 1000 ms.
                if (status != 200) return Reply(
                    status = status,
                    retryMs = connection.getHeaderField("Retry-After")?.toLongOrNull()
                        ?.let { 1_000L * it.coerceIn(0L, 60L) } ?: 1_000L,
                    message = connection.readError(keys),
                )
                val output = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Cancellation is checked between reads so a large body can be abandoned.
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The body is capped at 16 MiB; the IOException reaches fetch, which
                        // reports NETWORK.
                        if (output.size() + read > 16 * 1024 * 1024) throw IOException()
                        output.write(buffer, 0, read)
                    }
                }
                // Any parse failure yields null items, which fetch reports as INVALID_RESPONSE.
                val items = try {
                    JSONArray(output.toString(Charsets.UTF_8.name()))
                } catch (e: Exception) {
                    null
                }
                return Reply(status, items)
            } finally {
                // Disconnects on every path, including early returns and exceptions.
                connection.disconnect()
            }
        }

        /**
         * Also used by update for the final message after a 401.
         */
        fun httpMessage(status: Int): String = when (status) {
            400 -> "ЧЗ отклонил формат запроса. Требуется проверка КИ."
            401 -> "Токен ЧЗ недействителен или истёк. Замените токен."
            403 -> "Нет доступа ЧЗ: проверьте права и договор по товарной группе."
            404 -> "КИ не найден в ЧЗ."
            422 -> "Нет доступа к сведениям: может требоваться согласие владельца."
            429 -> "Превышен лимит запросов ЧЗ. Повторите обновление позже."
            in 500..599 -> "Сервис ЧЗ временно недоступен. Повторите обновление."
            else -> "ЧЗ вернул HTTP $status. Сведения не получены."
        }

        /**
         * Any failure while reading or parsing the error body gives null, and callers then fall
         * back to httpMessage.
         */
        private fun HttpsURLConnection.readError(keys: List<String>): String? = runCatching {
            // Reads at most 8192 characters of the error body.
            val text = errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = CharArray(1024)
                val builder = StringBuilder()
                while (builder.length < 8192) {
                    val read = reader.read(buffer, 0, minOf(1024, 8192 - builder.length))
                    if (read < 0) break
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            } ?: return@runCatching null
            val json = JSONObject(text)
            // Takes the first non-blank string among these keys, in this order.
            val message = listOf("error_message", "errorMessage", "message", "error_description").firstNotNullOfOrNull { key ->
                (json.opt(key) as? String)?.takeIf { it.isNotBlank() }
            } ?: return@runCatching null
            // Masks the token and every requested key, turns control characters into spaces and
            // keeps at most 500 characters.
            keys.fold(message.replace(token, "[скрыто]")) { result, key -> result.replace(key, "[КИ]") }
                .map { if (it.isISOControl()) ' ' else it }.joinToString("").take(500)
        }.getOrNull()
    }

    /**
     * Status of one request. items is set only for a 200 reply, while retryMs and message are set
     * only for the others.
     */
    private data class Reply(
        val status: Int,
        val items: JSONArray? = null,
        val retryMs: Long = 0L,
        val message: String? = null,
    )

    private companion object {
        /**
         * Builds an error row with placeholder codeId 0; update fills in the real id and the
         * attempt times.
         */
        fun errorInfo(ki: String?, code: String, message: String) = ChzCodeInfo(
            codeId = 0L,
            requestedCis = ki,
            errorCode = code,
            errorMessage = message,
        )
    }
}
