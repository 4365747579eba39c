package ru.welronia.markscanner

import android.Manifest
import android.app.Application
import androidx.camera.core.CameraStandIn
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckKmTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The code-check service is unreachable: its requests go through a closed port on this machine. */
    @Before fun closedService() {
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort.toString())
    }

    @After fun tearDown() {
        CameraStandIn.scene = null
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        closeApp()
    }

    private fun openCheck() {
        launchApp()
        compose.awaitText("Проверка КМ")
        compose.onNodeWithText("Проверка КМ").performClick()
    }

    @Test
    fun chosenCodeIsCheckedAndAnUnreachableServiceOffersRetry() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openCheck()
        compose.awaitText("Наведите на код")
        compose.onNodeWithText("Проверить").assertIsNotEnabled()
        CameraStandIn.scene = labelImage(gs1Code("C1"))
        compose.awaitText("Код выбран — можно проверить")
        compose.onNodeWithText("Проверить").performClick()
        compose.awaitText("Ошибка сети. Проверьте подключение и повторите попытку.")
        compose.onNodeWithText("Повторить проверку").performClick()
        compose.awaitText("Ошибка сети. Проверьте подключение и повторите попытку.")
        compose.onNodeWithText("Сканировать следующий").performClick()
        compose.awaitText("Наведите на код")
    }

    @Test
    fun cameraAfterPermission() {
        openCheck()
        compose.awaitText("Разрешить камеру")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Разрешить камеру").performClick()
        compose.awaitText("Наведите на код")
    }
}
