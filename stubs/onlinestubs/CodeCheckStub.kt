/*
 * Stand-in for the code-check service's POST /api/code-info: {"code": full marking code} in, the
 * product and the code's status from the data file out, with an overview in sections and a photo
 * URL served by the same stand-in. No token; each address is served at most once per
 * codeCheckMinIntervalMs.
 */
package onlinestubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

internal fun codeCheckReply(servers: StubServers, exchange: HttpExchange): Reply {
    val data = servers.data
    if (exchange.requestMethod != "POST") return Reply(405, JSONObject().put("error", "Метод не поддерживается."))
    data.retryAfter("check:${exchange.remoteAddress.address.hostAddress}", data.codeCheckIntervalMs)
        ?.let { return Reply(429, JSONObject().put("error", "Слишком много запросов."), retryAfter = it) }
    val code = try { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("code") }
        catch (e: Exception) { return Reply(400, JSONObject().put("error", "Ожидается {\"code\": КМ}.")) }
    val (gtin, serial) = gs1Parts(code) ?: return Reply(400, JSONObject().put("error", "Некорректный КМ. Отсканируйте полный код."))
    val product = data.product(gtin)
    val record = data.code(gtin, serial)
    if (product == null || record == null) return Reply(404, JSONObject().put("success", false).put("error", "Код не найден в системе маркировки."))
    fun value(key: String): String? = (record.opt(key) ?: product.opt(key)) as? String
    fun section(id: String, title: String, vararg fields: Triple<String, String, String?>) = JSONObject().put("id", id).put("title", title)
        .put("fields", JSONArray(fields.filter { it.third != null }.map { (key, label, text) -> JSONObject().put("key", key).put("label", label).put("value", text).put("raw_value", text) }))
    val documents = product.optJSONArray("certDoc")?.objects().orEmpty().map {
        Triple("permitDocument", it.optString("type"), "№ ${it.optString("number")}\nДата: ${it.optString("date")}")
    }
    return Reply(200, JSONObject()
        .put("success", true)
        .put("product_name", value("productName"))
        .put("gtin", gtin)
        .put("status", value("status"))
        .put("owner_name", value("ownerName"))
        .put("owner_inn", value("ownerInn"))
        .put("photo_url", servers.photoUrl(gtin))
        .put("overview", JSONArray()
            .put(section("product", "Товар", Triple("productName", "Наименование", value("productName")), Triple("brand", "Товарный знак", value("brand")), Triple("tnVedCode10", "Код ТН ВЭД", value("tnVedEaes"))))
            .put(section("check", "Проверка", Triple("status", "Статус", value("status")), Triple("ownerName", "Владелец", value("ownerName")), Triple("ownerInn", "ИНН владельца", value("ownerInn"))))
            .put(section("production", "Производство", Triple("producerName", "Производитель", value("producerName")), Triple("producerInn", "ИНН производителя", value("producerInn"))))
            .put(section("documents", "Документы", *documents.toTypedArray()))))
}
