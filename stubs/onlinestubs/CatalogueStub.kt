/*
 * Stand-in for the national catalogue's GET /v3/product?format=json&gtin=...: the product card of
 * the data file for that GTIN, in the catalogue's form (good_name, identified_by, good_attrs).
 */
package onlinestubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

internal fun catalogueReply(servers: StubServers, exchange: HttpExchange): Reply {
    val data = servers.data
    val token = exchange.bearer()
    if (!data.knows(token)) return Reply(401, JSONObject().put("error", JSONObject().put("code", 401).put("message", "Unauthorized")))
    data.retryAfter("catalogue:$token", data.intervalOf(token!!))?.let { return Reply(429, JSONObject().put("error", "Too many requests"), retryAfter = it) }
    val gtin = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("gtin=") }?.removePrefix("gtin=")
        ?.takeIf { it.length in 8..14 && it.all(Char::isDigit) }
        ?: return Reply(400, JSONObject().put("error", "gtin: 8–14 цифр"))
    val product = data.product(gtin.padStart(14, '0'))
        ?: return Reply(404, JSONObject().put("error", JSONObject().put("code", 404).put("message", "Товар не найден")))
    fun attr(id: Int, name: String, key: String) =
        JSONObject().put("attr_id", id).put("attr_name", name).put("attr_value", product.optString(key))
    return Reply(200, JSONObject().put("apiversion", 3).put("result", JSONArray().put(
        JSONObject()
            .put("good_id", gtin.toLong())
            .put("good_name", product.optString("productName"))
            .put("brand_name", product.optString("brand"))
            .put("identified_by", JSONArray().put(JSONObject().put("type", "gtin").put("value", gtin.trimStart('0'))))
            .put("good_attrs", JSONArray()
                .put(attr(2478, "Полное наименование товара", "productName"))
                .put(attr(2504, "Товарный знак", "brand"))
                .put(attr(13933, "Код ТНВЭД", "tnVedEaes"))
                .put(attr(2503, "Производитель", "producerName")))
            .put("good_images", JSONArray().put(JSONObject().put("photo_url", servers.photoUrl(product.getString("gtin"))))),
    )))
}
