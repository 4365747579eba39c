/*
 * Runs a collection's «Получить» fetch and «Сброс» reset against local stub servers, with and
 * without a saved token. Setup starts StubServers and points the app at them through the
 * serverBase system property. It also swaps the default HTTPS socket factory for one that trusts
 * only the servers' certificate. tearDown undoes each of these and restores the saved factory.
 * fetch presses the button and polls the view model's progress until a new finished result with a
 * message appears. stored reads the saved online records keyed by serial, so results are checked
 * in the database as well as on screen.
 */
package ru.welronia.markscanner

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.KeyStore
import java.time.OffsetDateTime
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import onlinestubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * "Получить" and "Сброс" on a collection, against the stand-ins of the registry, the catalogue and
 * the code-check service (stubs/onlinestubs, data in products.json), which the app reaches through
 * the serverBase setting over HTTPS; the test trusts the stand-ins' self-signed certificate.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class OnlineCheckTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var servers: StubServers
    private lateinit var defaultSockets: SSLSocketFactory
    private lateinit var app: ActivityScenario<Activity>
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun startStandIns() {
        servers = StubServers()
        // Set in @Before, ahead of every launchApp in the tests.
        System.setProperty("ru.welronia.markscanner.serverBase", servers.baseUrl)
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty key store, which then holds only the certificate
            // added next.
            load(null, null)
            setCertificateEntry("stand-ins", servers.certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        // The previous factory is saved so tearDown can put it back for later tests.
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    @After fun tearDown() {
        // The app is closed before the servers stop and the property and factory are restored.
        closeApp()
        servers.close()
        System.clearProperty("ru.welronia.markscanner.serverBase")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
    }

    private fun signIn(token: String = TOKEN) =
        ChzTokenStore(context).save(ChzCredential(token, OffsetDateTime.now().plusDays(1).toString()))

    private fun openCollection(vararg codes: String): Long {
        val id = seedCollection("Партия", *codes)
        app = launchApp()
        compose.awaitText("Партия")
        compose.onNodeWithText("Партия").performClick()
        compose.awaitText("К сборкам")
        return id
    }

    private fun progress(): ChzUpdateProgress {
        lateinit var model: ScannerViewModel
        // The view model is taken from the running activity inside onActivity; lateinit lets the
        // lambda assign it before the value is read.
        app.onActivity { model = ViewModelProvider(it as ComponentActivity)[ScannerViewModel::class.java] }
        return model.getChzProgress().value
    }

    /**
     * Presses "Получить" and waits for the job's final progress, which carries a message until the
     * snackbar showing it is gone.
     */
    private fun fetch(): ChzUpdateProgress {
        val before = progress()
        compose.onNodeWithText("Получить").performClick()
        // The !== before check skips the previous job's final value, which also has running false
        // and a message; the wait is bounded at 20 s.
        compose.waitUntil(20_000) { progress().let { it !== before && !it.running && it.message != null } }
        return progress()
    }

    private fun stored(sessionId: Long): Map<String, ChzCodeInfo> = runBlocking {
        val codes = appDatabase().scannerDao().exportPage(sessionId, 0)
        val infos = appDatabase().chzInfoDao().exportForCodes(codes.map { it.id }).associateBy { it.codeId }
        codes.filter { it.id in infos }.associate { String(it.exportBytes).substring(18).substringBefore('\u001D') to infos.getValue(it.id) }
    }

    @Test
    fun signedInGetFillsStatusesFromTheRegistryAndNamesFromTheCatalogue() {
        signIn()
        // Three codes the registry knows plus Z1, which it does not.
        val id = openCollection(gs1Code("A1"), gs1Code("A2"), gs1Code("A3"), UNKNOWN_TO_REGISTRY)
        val done = fetch()
        compose.awaitText("Обновление завершено. НК: получены сведения для 1 кодов.")
        // 4 codes in total and processed, 3 received and 1 error, which is Z1.
        assertEquals(listOf(4L, 4L, 3L, 1L), listOf(done.total, done.processed, done.received, done.errors))
        compose.awaitText("В обороте · 2")
        compose.awaitText("Ботинки женские «Зима», р. 38")
        compose.onNodeWithText("Проблемные · 1").assertExists()
        compose.onNodeWithText("Без данных · 1").assertExists()
        // The catalogue name appears on three nodes.
        assertEquals(3, compose.onAllNodesWithText("Кроссовки мужские «Бег», р. 42").fetchSemanticsNodes().size)
        compose.onNodeWithText("Выбыл").assertExists()
        val infos = stored(id)
        assertEquals(listOf("A1", "A2", "A3", "Z1"), infos.keys.sorted())
        val a1 = infos.getValue("A1")
        assertEquals(listOf("INTRODUCED", "ООО «Ромашка»", "7712345678", "04650000000012", "Бег"), listOf(a1.status, a1.ownerName, a1.ownerInn, a1.gtin, a1.brand))
        assertEquals("ЕАЭС N RU Д-RU.РА01.В.10001/24", a1.certDocs?.single()?.number)
        assertEquals(listOf("RETIRED", "ИП Васильев А. П."), listOf(infos.getValue("A3").status, infos.getValue("A3").ownerName))
        val z1 = infos.getValue("Z1")
        // Z1 holds the registry's 404 as errorCode but still gets the manufacturer and one card
        // from the catalogue, matching the «НК» message about 1 code.
        assertEquals(listOf("404", "АО «Северная обувь»", 1), listOf(z1.errorCode, z1.manufacturerName, z1.nkCardCount))
    }

    @Test
    fun wrongTokenStopsWithItsMessageAndKeepsEarlierData() {
        signIn()
        val id = openCollection(gs1Code("A1"), gs1Code("A2"))
        fetch()
        compose.awaitText("В обороте · 2")
        // Saves a different token, which the test expects the registry to refuse.
        signIn("00000000-0000-4000-8000-000000000000")
        val done = fetch()
        compose.awaitText("Токен ЧЗ недействителен или истёк. Замените токен.")
        // Both codes are processed, none receives data, and both count as errors.
        assertEquals(listOf(2L, 0L, 2L), listOf(done.processed, done.received, done.errors))
        compose.awaitText("Без данных · 2")
        // The earlier data stays: two rows carry the «прежние сведения» label and the product
        // name.
        assertEquals(2, compose.onAllNodesWithText("Ошибка обновления ЧЗ · прежние сведения").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("Кроссовки мужские «Бег», р. 42").fetchSemanticsNodes().size)
        val a1 = stored(id).getValue("A1")
        // The stored record keeps INTRODUCED and the owner beside errorCode 401.
        assertEquals(listOf("401", "INTRODUCED", "ООО «Ромашка»"), listOf(a1.errorCode, a1.status, a1.ownerName))
    }

    @Test
    fun withoutSignInTheDemoChecksFiveCodesOnce() {
        // Seven codes, A1 to A7, with no token saved.
        val id = openCollection(*Array(7) { gs1Code("A${it + 1}") })
        val done = fetch()
        compose.awaitText("Проверка завершена.\nЧтобы проверить всю сборку, авторизуйтесь в ЧЗ.")
        // The demo run checks 5 of the 7 codes.
        assertEquals(listOf(true, 5L, 5L, 5L), listOf(done.demo, done.total, done.processed, done.received))
        val checked = stored(id)
        // The five checked codes are A3 to A7, so A1 and A2 get no record.
        assertEquals(listOf("A3", "A4", "A5", "A6", "A7"), checked.keys.sorted())
        assertTrue(checked.values.all { it.infoSource == "SERVICE" && it.lastSuccessAt != null })
        compose.awaitText("В обороте · 3")
        compose.onNodeWithText("Проблемные · 1").assertExists()
        assertTrue(compose.onAllNodesWithContentDescription("Проверено без авторизации").fetchSemanticsNodes().isNotEmpty())
        // One code-info request for each checked code.
        assertEquals(5, servers.requests["/api/code-info"])

        // A second fetch still reports a total of 5 but sends no new requests and stores no other
        // codes.
        val again = fetch()
        assertEquals(5L, again.total)
        assertEquals(5, servers.requests["/api/code-info"])
        assertEquals(checked.keys, stored(id).keys)
    }

    @Test
    fun detailsOfACheckedCodeShowTheProductPhoto() {
        openCollection(gs1Code("A1"))
        fetch()
        compose.onNodeWithText(gs1Code("A1").replace("\u001D", "")).performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Фото товара").fetchSemanticsNodes().isNotEmpty()
        }
        // The photo shown in the details comes through a request to the stub servers' /photos/
        // path.
        assertTrue(servers.requests.keys.any { it.startsWith("/photos/") })
    }

    @Test
    fun resetClearsOnlineDataAndKeepsCodes() {
        signIn()
        val id = openCollection(gs1Code("A1"), gs1Code("A3"))
        fetch()
        compose.awaitText("В обороте · 1")
        compose.onNodeWithText("Сброс").performClick()
        compose.onNodeWithText("Сбросить данные").performClick()
        compose.awaitText("Сведения ЧЗ и НК сброшены. Коды сохранены.")
        compose.awaitText("Без данных · 2")
        compose.onNodeWithText("КМ: 2").assertExists()
        compose.awaitNoText("Кроссовки мужские «Бег», р. 42")
        // Reset removes every online record while both codes stay in the collection.
        assertEquals(emptyMap<String, ChzCodeInfo>(), stored(id))
        assertEquals(2, runBlocking { appDatabase().scannerDao().exportPage(id, 0).size })
    }

    @Test
    fun registryBusyIsAskedAgainAfterRetryAfter() {
        signIn(LIMITED_TOKEN)
        val id = openCollection(gs1Code("A1"), gs1Code("A2"))
        // The first fetch uses up the token's allowance.
        fetch()
        val started = System.currentTimeMillis()
        // The second fetch is refused and asked again after a delay: one plus two requests make 3
        // in all, and at least 1 s passes.
        fetch()
        assertEquals(3, servers.requests["/api/v3/true-api/cises/info"])
        assertTrue(System.currentTimeMillis() - started >= 1_000)
        assertTrue(stored(id).values.all { it.errorCode == null && it.status == "INTRODUCED" })
    }

    @Test
    fun aRefusedBatchIsSplitSoTheOtherCodesStillGetTheirData() {
        signIn()
        // «B 1» contains a space; the test expects the batch holding it to be refused.
        val id = openCollection(gs1Code("A1"), gs1Code("A2"), gs1Code("B 1"), gs1Code("A5"))
        val done = fetch()
        // After the split, three codes receive data and only «B 1» counts as an error.
        assertEquals(listOf(3L, 1L), listOf(done.received, done.errors))
        val infos = stored(id)
        assertEquals("400", infos.getValue("B 1").errorCode)
        assertTrue(listOf("A1", "A2", "A5").all { infos.getValue(it).errorCode == null && infos.getValue(it).status == "INTRODUCED" })
    }

    private companion object {
        const val TOKEN = "5f0c1d2e-3a4b-4c5d-8e6f-708192a3b4c5"
        /** Served at most once per 3 s by the registry stand-in (products.json). */
        const val LIMITED_TOKEN = "9a8b7c6d-5e4f-4a3b-9c2d-1e0f2a3b4c5d"
        const val UNKNOWN_TO_REGISTRY = "0104650000000029" + "21" + "Z1" + "\u001D" + "93Zz9Y"
    }
}
