/*
 * Stand-ins for the servers the app calls: the marking registry (cises/info), the national
 * catalogue (v3/product), the code-check service (api/code-info) and the product photos they
 * link to. One HTTPS server on this machine answers for all of them from a data file of products
 * (products.json beside this file); the app is pointed at it with the Java system property
 * ru.welronia.markscanner.serverBase (README).
 */
package onlinestubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts the stand-ins on 127.0.0.1 (port 0: any free one) with a self-signed certificate for
 * localhost made by the JDK's keytool at start. Clients trust [certificate] to reach [baseUrl].
 */
class StubServers(dataFile: File = File("stubs/onlinestubs/products.json"), port: Int = 0) : AutoCloseable {
    internal val data = StubData(dataFile)
    private val keyStore = selfSignedKeyStore()
    val certificate = keyStore.getCertificate(ALIAS) as X509Certificate
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl = "https://localhost:${server.address.port}"

    /** Requests each stand-in answered, by path ("/api/code-info", ...), 429s included. */
    val requests = ConcurrentHashMap<String, Int>()

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.executor = executor
        route("/api/v3/true-api/cises/info") { registryReply(this, it) }
        route("/v3/product") { catalogueReply(this, it) }
        route("/api/code-info") { codeCheckReply(this, it) }
        route("/photos/") { photo(it.requestURI.path.substringAfterLast('/').removeSuffix(".png")) }
        server.start()
    }

    private fun route(path: String, reply: (HttpExchange) -> Reply) = server.createContext(path) { exchange ->
        requests.merge(path, 1, Int::plus)
        exchange.answer { reply(exchange) }
    }

    fun photoUrl(gtin: String) = "$baseUrl/photos/$gtin.png"

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** A small plain image in a colour of its own for each product of the data file. */
    private fun photo(gtin: String): Reply {
        val product = data.product(gtin) ?: return Reply(404, JSONObject().put("error", "Нет фото."))
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(product.optString("productName").hashCode() or 0x404040); fillRect(8, 8, 48, 48); dispose() }
        return Reply(200, bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), type = "image/png")
    }

    private companion object {
        const val ALIAS = "stub"
        val PASSWORD = UUID.randomUUID().toString().toCharArray()

        fun selfSignedKeyStore(): KeyStore {
            val file = File.createTempFile("stub-tls", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.bufferedReader().readText()
            check(keytool.waitFor() == 0) { "keytool: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
        }
    }
}

/** Starts the stand-ins by hand: prints the base URL and writes the certificate (PEM) to trust. */
fun main(args: Array<String>) {
    val servers = StubServers(port = args.firstOrNull()?.toInt() ?: 8443)
    val pem = File("target/stub-servers.pem")
    pem.writeText("-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(servers.certificate.encoded) + "\n-----END CERTIFICATE-----\n")
    println("Stand-ins at ${servers.baseUrl}; certificate: ${pem.absolutePath}")
    Thread.currentThread().join()
}

/** The data file: accepted tokens (with an optional minIntervalMs each) and products by GTIN. */
internal class StubData(file: File) {
    private val root = JSONObject(file.readText())
    private val tokens = root.getJSONArray("tokens").objects().associate { it.getString("token") to it.optLong("minIntervalMs") }
    private val products = root.getJSONArray("products").objects().associateBy { it.getString("gtin") }
    val codeCheckIntervalMs = root.optLong("codeCheckMinIntervalMs")
    private val lastServed = HashMap<String, Long>()

    fun knows(token: String?) = token in tokens

    fun intervalOf(token: String) = tokens[token] ?: 0L

    fun product(gtin: String): JSONObject? = products[gtin]

    /** The code's own record (status, owner), or null when the registry does not know the code. */
    fun code(gtin: String, serial: String): JSONObject? = products[gtin]?.optJSONObject("codes")?.optJSONObject(serial)

    /**
     * Seconds to wait before the caller may ask again, or null when it may ask now: each caller
     * (a token, or an address) is served at most once per interval.
     */
    @Synchronized
    fun retryAfter(caller: String, intervalMs: Long): Long? {
        val now = System.currentTimeMillis()
        val wait = (lastServed[caller] ?: Long.MIN_VALUE / 2) + intervalMs - now
        if (wait > 0) return (wait + 999) / 1000
        lastServed[caller] = now
        return null
    }
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** A GS1 code split into GTIN and serial: "01" + 14 digits + "21" + serial up to GS, or null. */
internal fun gs1Parts(code: String): Pair<String, String>? {
    val match = Regex("01(\\d{14})21([^\u001D]{1,20})").matchAt(code.removePrefix("\u001D"), 0) ?: return null
    return match.groupValues[1] to match.groupValues[2]
}

internal class Reply(
    val status: Int,
    val json: Any? = null,
    val retryAfter: Long? = null,
    val bytes: ByteArray? = null,
    val type: String = "application/json; charset=UTF-8",
)

internal fun HttpExchange.bearer(): String? = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

internal fun HttpExchange.answer(reply: () -> Reply) {
    try {
        val answer = try { reply() } catch (e: Exception) { Reply(500, JSONObject().put("error_message", "Ошибка заглушки: $e")) }
        val body = answer.bytes ?: answer.json?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        responseHeaders.set("Content-Type", answer.type)
        answer.retryAfter?.let { responseHeaders.set("Retry-After", it.toString()) }
        sendResponseHeaders(answer.status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.use { it.write(body) }
    } finally {
        close()
    }
}
