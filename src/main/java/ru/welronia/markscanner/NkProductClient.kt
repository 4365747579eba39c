/*
 * Looks up product cards by 14-digit GTIN over HTTPS with a bearer token, returning a Lookup that
 * holds either a Product or a user-facing error message. find is the entry point. It answers from
 * a bounded cache, fails fast once a stop message is set, allows at most 100 network attempts per
 * instance, and spaces calls through nextAt. request performs the GET, turns non-200 codes into
 * messages, reads a size-capped body and keeps the first result whose identifier matches the
 * queried GTIN. jsonText and attributeText pull sanitized text out of the JSON.
 */
package ru.welronia.markscanner

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * The token is sent for authorization and is also masked out of any text returned. expireDate is
 * checked before the request counter is charged and again before the response is awaited.
 */
class NkProductClient(private val token: String, private val expireDate: String?) {

    /**
     * count is how many results matched the GTIN exactly. checkedAt is wall-clock milliseconds.
     */
    data class Product(
        val name: String?,
        val brand: String?,
        val tnVed: String?,
        val manufacturer: String?,
        val count: Int,
        val checkedAt: Long
    )

    /**
     * Every Lookup built here sets exactly one of product or error.
     */
    data class Lookup(val product: Product? = null, val error: String? = null)

    /**
     * Passing true makes the map access-ordered, so once it holds more than 512 entries the least
     * recently read one is dropped. Errors are cached too, so a failed GTIN is not retried by this
     * instance.
     */
    private val cache = object : LinkedHashMap<String, Lookup>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Lookup>?): Boolean = size > 512
    }

    /**
     * This is an elapsedRealtime value; the next network call waits until that moment.
     */
    private var nextAt = 0L
    /**
     * This counts attempts, failed ones included, and is never reset here.
     */
    private var requests = 0

    // Set after an access or rate-limit error; further lookups fail fast with this message.
    private var stopped: String? = null

    suspend fun find(gtin: String): Lookup {
        // The cache is checked before stopped, so cached answers are still served after a stop.
        cache[gtin]?.let { return it }
        stopped?.let { return Lookup(error = it) }
        if (requests >= 100) return Lookup(error = "Достигнут лимит 100 запросов НК за обновление. Повторите позже.")
        currentCoroutineContext().ensureActive()
        // For example, with nextAt at 1000 and the clock at 800, the call delays 200 ms.
        val wait = nextAt - SystemClock.elapsedRealtime()
        if (wait > 0) delay(wait)
        requireChzTokenNotExpired(expireDate)
        // The counter is raised before the call, so failures also count toward the limit.
        requests++
        val result = try {
            request(gtin)
        } catch (ce: CancellationException) {
            throw ce
        } catch (expired: ChzTokenExpiredException) {
            throw expired
        } catch (e: Exception) {
            Lookup(error = "Не удалось получить карточку НК. Проверьте интернет и повторите обновление.")
        }
        // The 350 ms spacing is measured from when the call completes.
        nextAt = SystemClock.elapsedRealtime() + 350L
        cache[gtin] = result
        return result
    }

    private suspend fun request(gtin: String): Lookup {
        // A failed require throws IllegalArgumentException, which find turns into the generic
        // error.
        require(gtin.length == 14 && gtin.all { it in '0'..'9' })
        val connection = URL(serverBase("https://xn--80aqu.xn----7sbabas4ajkhfocclk9d3cvfsa.xn--p1ai") + "/v3/product?format=json&gtin=$gtin")
            .openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx response lands in the else message.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            requireChzTokenNotExpired(expireDate)
            val statusCode = connection.responseCode
            if (statusCode != 200) {
                val error = when (statusCode) {
                    401, 403 -> "Нет доступа к Национальному каталогу (HTTP $statusCode)."
                    404 -> "Карточка по GTIN в НК не найдена."
                    429 -> "Превышен лимит НК. Повторите обновление позже."
                    else -> "Национальный каталог вернул HTTP $statusCode."
                }
                // Only access and rate-limit codes block later lookups; a 404 does not.
                if (statusCode in listOf(401, 403, 429)) stopped = error
                return Lookup(error = error)
            }
            val response = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before writing. Returning here still closes the stream,
                    // and the finally block disconnects.
                    if (response.size() + read > 4 * 1024 * 1024) return Lookup(error = "Слишком большой ответ НК.")
                    response.write(buffer, 0, read)
                }
            }
            val payload = JSONObject(response.toString("UTF-8"))
            val products = payload.optJSONArray("result") ?: return Lookup(error = "НК вернул некорректный ответ.")
            var exact = 0
            var selected: JSONObject? = null
            for (index in 0 until products.length()) {
                val product = products.optJSONObject(index) ?: continue
                val identifiers = product.optJSONArray("identified_by") ?: continue
                for (identifierIndex in 0 until identifiers.length()) {
                    val identifier = identifiers.optJSONObject(identifierIndex) ?: continue
                    val value = identifier.opt("value") as? String ?: continue
                    // Only gtin or ntin identifiers made of 1 to 14 digits are considered.
                    if (identifier.optString("type") !in listOf("gtin", "ntin") || value.length !in 1..14 || value.any { it !in '0'..'9' }) continue
                    // For example, the 13-digit value 4600000000001 pads to 04600000000001.
                    if (value.padStart(14, '0') == gtin) {
                        exact++
                        if (selected == null) selected = product
                        // The break counts each product at most once; selected keeps the first
                        // match.
                        break
                    }
                }
            }
            val product = selected ?: return Lookup(error = "НК не вернул карточку с совпадающим GTIN.")
            return Lookup(
                Product(
                    jsonText(product, "good_name") ?: attributeText(product, 2478),
                    jsonText(product, "brand_name") ?: attributeText(product, 2504),
                    attributeText(product, 13933),
                    attributeText(product, 2503),
                    exact,
                    System.currentTimeMillis()
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun jsonText(product: JSONObject, key: String): String? {
        val raw = product.opt(key) as? String ?: return null
        // The token is masked, control characters become spaces, and the text is trimmed and cut
        // to 2000 characters.
        val safe = raw.replace(token, "[скрыто]").map { if (Character.isISOControl(it)) ' ' else it }.joinToString("").trim().take(2000)
        // An empty value or "-" is treated as absent.
        return safe.takeIf { it.isNotEmpty() && it != "-" }
    }

    private fun attributeText(product: JSONObject, id: Int): String? {
        val attributes = product.optJSONArray("good_attrs") ?: return null
        for (index in 0 until attributes.length()) {
            val attribute = attributes.optJSONObject(index) ?: continue
            // The first attribute with the id wins, even if its value comes out empty. An
            // attribute without attr_id reads as 0.
            if (attribute.optInt("attr_id") == id) return jsonText(attribute, "attr_value")
        }
        return null
    }
}
