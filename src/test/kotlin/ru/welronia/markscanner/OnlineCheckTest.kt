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
        System.setProperty("ru.welronia.markscanner.serverBase", servers.baseUrl)
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("stand-ins", servers.certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    @After fun tearDown() {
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
        app.onActivity { model = ViewModelProvider(it as ComponentActivity)[ScannerViewModel::class.java] }
        return model.getChzProgress().value
    }

    /** Presses "Получить" and waits for the job's final progress. */
    private fun fetch(): ChzUpdateProgress {
        compose.onNodeWithText("Получить").performClick()
        compose.waitUntil(20_000) { progress().let { !it.running && it.message != null && it.message != "Подготовка проверки…" } }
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
        val id = openCollection(gs1Code("A1"), gs1Code("A2"), gs1Code("A3"), UNKNOWN_TO_REGISTRY)
        val done = fetch()
        assertEquals("Обновление завершено. НК: получены сведения для 1 кодов.", done.message)
        assertEquals(listOf(4L, 4L, 3L, 1L), listOf(done.total, done.processed, done.received, done.errors))
        compose.awaitText("В обороте · 2")
        compose.onNodeWithText("Проблемные · 1").assertExists()
        compose.onNodeWithText("Без данных · 1").assertExists()
        assertEquals(3, compose.onAllNodesWithText("Кроссовки мужские «Бег», р. 42").fetchSemanticsNodes().size)
        compose.onNodeWithText("Выбыл").assertExists()
        compose.onNodeWithText("Ботинки женские «Зима», р. 38").assertExists()
        val infos = stored(id)
        assertEquals(listOf("A1", "A2", "A3", "Z1"), infos.keys.sorted())
        val a1 = infos.getValue("A1")
        assertEquals(listOf("INTRODUCED", "ООО «Ромашка»", "7712345678", "04650000000012", "Бег"), listOf(a1.status, a1.ownerName, a1.ownerInn, a1.gtin, a1.brand))
        assertEquals("ЕАЭС N RU Д-RU.РА01.В.10001/24", a1.certDocs?.single()?.number)
        assertEquals(listOf("RETIRED", "ИП Васильев А. П."), listOf(infos.getValue("A3").status, infos.getValue("A3").ownerName))
        val z1 = infos.getValue("Z1")
        assertEquals(listOf("404", "АО «Северная обувь»", 1), listOf(z1.errorCode, z1.manufacturerName, z1.nkCardCount))
    }

    private companion object {
        const val TOKEN = "5f0c1d2e-3a4b-4c5d-8e6f-708192a3b4c5"
        const val UNKNOWN_TO_REGISTRY = "0104650000000029" + "21" + "Z1" + "\u001D" + "93Zz9Y"
    }
}
