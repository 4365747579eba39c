/*
 * Robolectric UI tests of the single-code check flow, driven through the launcher activity. Most
 * tests grant the camera permission, open the check screen from Home, put a generated DataMatrix
 * label image in front of CameraStandIn, and wait for the screen text that follows. The check
 * service is a StubServers instance. Its address reaches the app through the SERVER_BASE system
 * property set in @Before, and a replaced default SSL socket factory trusts its certificate.
 * @After undoes each global change, so the next test starts from a fresh app, database and network
 * setup.
 */
package ru.welronia.markscanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraStandIn
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import onlinestubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The single-code check through MainActivity: the stand-in camera shows label images, the
 * code-check service is the stand-in (stubs/onlinestubs, products.json) reached through the
 * serverBase setting; the test trusts the stand-ins' self-signed certificate.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckKmTest {
    /**
     * An empty compose rule attaches to whatever activity launchApp starts, so the tests enter
     * through the real launcher activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var servers: StubServers
    /**
     * Saved before trust() replaces it, so tearDown can restore the JVM-wide default. Without
     * this, the narrowed trust would stay in place for later test classes.
     */
    private lateinit var defaultSockets: SSLSocketFactory

    @Before fun startService() {
        servers = StubServers()
        // Set before any test launches the app, so the app already points at the running servers
        // when a check starts.
        System.setProperty(SERVER_BASE, servers.baseUrl)
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        trust(servers.certificate)
    }

    @After fun tearDown() {
        // The camera scene is cleared first, then the app, activities and database are closed, and
        // only then are the servers stopped and the property and socket factory restored.
        CameraStandIn.scene = null
        closeApp()
        servers.close()
        System.clearProperty(SERVER_BASE)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
    }

    /**
     * Builds an empty keystore that holds only the given certificate. Connections that use the
     * default factory then accept that server, and other server certificates no longer validate.
     * load(null, null) initialises the empty store and must run before any entry is added.
     */
    private fun trust(certificate: Certificate) {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("stand-ins", certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    private fun openCheck(): ActivityScenario<Activity> {
        // Granting before launch makes the check screen go straight to the viewfinder prompt
        // rather than the permission button that cameraAfterPermission covers.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return launchApp().also {
            compose.awaitText("Проверка КМ")
            compose.onNodeWithText("Проверка КМ").performClick()
            compose.awaitText("Наведите на код")
        }
    }

    /** Shows [scene] to the camera, waits until its code is steady and presses "Проверить". */
    private fun check(scene: File) {
        CameraStandIn.scene = scene
        // Проверить is clicked only after the steady-code text appears, because until then the
        // button is disabled.
        compose.awaitText("Код выбран — можно проверить")
        compose.onNodeWithText("Проверить").performClick()
    }

    @Test
    fun steadyCodeIsCheckedAndTheServiceOverviewShows() {
        openCheck()
        // Before any scene is shown the button is disabled, so a check needs a selected code.
        compose.onNodeWithText("Проверить").assertIsNotEnabled()
        check(labelImage(gs1Code("A1")))
        compose.awaitText("Кроссовки мужские «Бег», р. 42")
        compose.onNodeWithText("ООО «Фабрика Бег»").assertExists()
        // The Проверка section is scrolled into view before the click, because the product details
        // above can push it down.
        compose.onNodeWithText("Проверка").performScrollTo().performClick()
        compose.awaitText("ООО «Ромашка»")
        compose.onNodeWithText("INTRODUCED").assertExists()
        compose.onNodeWithText("Повторить проверку").assertDoesNotExist()
        // The stub counts requests per path; exactly one request shows the steady code was sent
        // once and not once per frame.
        assertEquals(1, servers.requests["/api/code-info"])
    }

    @Test
    fun ofTwoCodesTheOneNearestTheCentreIsChecked() {
        openCheck()
        // A3 is drawn centred at y = 220 and A1 at y = 640. The assertions expect A1's data and
        // not A3's owner, so A1 is the code nearer the frame's centre.
        check(codesImage(gs1Code("A3") to 220, gs1Code("A1") to 640))
        compose.awaitText("Проверка")
        compose.onNodeWithText("Проверка").performScrollTo().performClick()
        compose.awaitText("ООО «Ромашка»")
        // The raw code is shown with its GS separator written as <GS>.
        compose.onNodeWithText("010465000000001221A1<GS>93Ab1C").assertExists()
        compose.onNodeWithText("ИП Васильев А. П.").assertDoesNotExist()
    }

    @Test
    fun unknownCodeShowsTheServiceErrorAndScanNextStartsOver() {
        openCheck()
        check(labelImage(gs1Code("Q9")))
        compose.awaitText("Код не найден в системе маркировки.")
        // The scene is cleared before Сканировать следующий, so the same unknown code is not
        // picked up again straight away.
        CameraStandIn.scene = null
        compose.onNodeWithText("Сканировать следующий").performClick()
        compose.awaitText("Наведите на код")
        compose.onNodeWithText("Проверить").assertIsNotEnabled()
        check(labelImage(gs1Code("A3")))
        compose.awaitText("Проверка")
        compose.onNodeWithText("Проверка").performScrollTo().performClick()
        compose.awaitText("ИП Васильев А. П.")
        compose.onNodeWithText("Код не найден в системе маркировки.").assertDoesNotExist()
    }

    @Test
    fun unreachableServiceShowsTheErrorAndRetryChecksAgain() {
        // ServerSocket(0) takes a free port and use{} closes it at once, leaving an address where
        // nothing listens, so the first check fails with a network error.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(SERVER_BASE, "https://localhost:$closedPort")
        openCheck()
        check(labelImage(gs1Code("A1")))
        compose.awaitText("Ошибка сети. Проверьте подключение и повторите попытку.")
        // A new server starts on that same port and its certificate is trusted, so the retry
        // reaches the address the app already holds. use{} stops the server after the block.
        StubServers(port = closedPort).use { reachable ->
            trust(reachable.certificate)
            compose.onNodeWithText("Повторить проверку").assertIsEnabled().performClick()
            compose.awaitText("Кроссовки мужские «Бег», р. 42")
            compose.onNodeWithText("Ошибка сети. Проверьте подключение и повторите попытку.").assertDoesNotExist()
            // Only the new server is counted; its single request comes from the retry.
            assertEquals(1, reachable.requests["/api/code-info"])
        }
    }

    @Test
    fun backLeavesTheResultThenReturnsHome() {
        val scenario = openCheck()
        check(labelImage(gs1Code("Q9")))
        compose.awaitText("Код не найден в системе маркировки.")
        // Back is sent through the activity's dispatcher, as a system back press would be, not
        // through an on-screen button.
        val back = { scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() } }
        back()
        // The first back leaves the result and returns to the scanner, where Проверить shows
        // again. The on-screen Назад then leaves for Home, and awaitNoText confirms the scanner is
        // gone.
        compose.awaitText("Проверить")
        compose.onNodeWithText("Назад").performClick()
        compose.awaitText("Сборки")
        compose.awaitNoText("Проверить")
    }

    @Test
    fun cameraAfterPermission() {
        // No permission is granted yet, so the screen shows the permission button first. The grant
        // comes before the click, so the request finds it already held.
        launchApp()
        compose.awaitText("Проверка КМ")
        compose.onNodeWithText("Проверка КМ").performClick()
        compose.awaitText("Разрешить камеру")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Разрешить камеру").performClick()
        compose.awaitText("Наведите на код")
    }

    private companion object {
        const val SERVER_BASE = "ru.welronia.markscanner.serverBase"

        /** A camera-sized label with the GS1 DataMatrix of each code centred across at the given height. */
        fun codesImage(vararg codes: Pair<String, Int>): File {
            // White background sized to CameraStandIn's frame, so code positions are given in
            // frame pixels.
            val label = Bitmap.createBitmap(CameraStandIn.WIDTH, CameraStandIn.HEIGHT, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            for ((code, centreY) in codes) {
                // GS1_FORMAT makes the writer encode the text as GS1. No target size is requested,
                // so each cell of the matrix is one entry.
                val matrix = DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0, mapOf(EncodeHintType.GS1_FORMAT to true))
                // Integer pixels per cell, keeping the symbol near 200 px. A 20-cell matrix gives
                // 10 px per cell and 200 px in all; a 24-cell one gives 8 px per cell and 192 px.
                // Above 200 cells the result is 0 and nothing is drawn.
                val module = 200 / matrix.width
                val left = (label.width - matrix.width * module) / 2
                // Puts the symbol's middle row at centreY. A code placed so that part of it falls
                // outside the bitmap makes setPixel throw.
                val top = centreY - matrix.height * module / 2
                for (y in 0 until matrix.height * module) for (x in 0 until matrix.width * module) {
                    // Each bitmap pixel maps back to its matrix cell by integer division, so every
                    // cell becomes a module-by-module black square.
                    if (matrix[x / module, y / module]) label.setPixel(left + x, top + y, Color.BLACK)
                }
            }
            // Written as a lossless PNG to a temp file that is deleted when the JVM exits. The
            // caller assigns the file to CameraStandIn.scene.
            return File.createTempFile("labels", ".png").apply {
                deleteOnExit()
                outputStream().use { label.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
