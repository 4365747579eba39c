/*
 * Stand-in for the marking registry's POST /api/v3/true-api/cises/info: a JSON array of
 * identification codes ("01" + GTIN + "21" + serial) in, one item per code out, built from the
 * product and the code's own record in the data file.
 */
package onlinestubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

/** Characters of a GS1 serial (AI 21): anything else makes the registry refuse the batch. */
private val serialPattern = Regex("[A-Za-z0-9!\"%&'()*+,\\-./:;<=>?_]{1,20}")

internal fun registryReply(servers: StubServers, exchange: HttpExchange): Reply {
    val data = servers.data
    if (exchange.requestMethod != "POST") return Reply(405, error("Метод не поддерживается."))
    val token = exchange.bearer()
    if (!data.knows(token)) return Reply(401, error("Доступ запрещён: токен недействителен."))
    data.retryAfter(token!!, data.intervalOf(token))?.let { return Reply(429, error("Слишком много запросов."), retryAfter = it) }
    val keys = try {
        JSONArray(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).let { array -> (0 until array.length()).map { array.getString(it) } }
    } catch (e: Exception) {
        return Reply(400, error("Тело запроса должно быть массивом КИ."))
    }
    if (keys.isEmpty() || keys.size > 1000) return Reply(400, error("В запросе должно быть от 1 до 1000 КИ."))
    keys.firstOrNull { key -> gs1Parts(key)?.let { it.second.length != key.length - 18 || !serialPattern.matches(it.second) } ?: true }
        ?.let { return Reply(400, error("Некорректный КИ: $it")) }
    return Reply(200, JSONArray(keys.map { key ->
        val (gtin, serial) = gs1Parts(key)!!
        val product = data.product(gtin)
        val code = data.code(gtin, serial)
            ?: return@map JSONObject().put("cisInfo", JSONObject().put("requestedCis", key))
                .put("errorCode", "404").put("errorMessage", "КИ не найден")
        // The product's fields, then the code's own (status, owner), as the registry shows them.
        val info = JSONObject().put("requestedCis", key).put("cis", key).put("gtin", gtin)
        product!!.keys().forEach { if (it != "codes" && it != "gtin") info.put(it, product.get(it)) }
        code.keys().forEach { info.put(it, code.get(it)) }
        JSONObject().put("cisInfo", info)
    }))
}

private fun error(message: String) = JSONObject().put("error_message", message)
