/*
 * UI tests of the token sign-in flow, run through the launched app. They open the sign-in screen
 * from Home's status text, provide a token by paste, QR scan or typing, and then check both the
 * visible status and what ChzTokenStore holds. Stored tokens are compared only through
 * chzTokenFingerprint. The app's key is set as hex in ChzQrKey.PROPERTY before each test, and a
 * package made with a different 32-byte key is refused. tearDown closes the app, clears the camera
 * scene and drops the property, so no state carries into the next test.
 */
package ru.welronia.markscanner

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.view.WindowManager
import androidx.camera.core.CameraStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import chzportal.SignInPortal
import java.time.OffsetDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ChzAuthTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use fetches the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Bytes 0 through 31. setKey formats each byte as two lowercase hex digits, so the property
     * begins "000102" and is 64 characters long.
     */
    private val key = ByteArray(32) { it.toByte() }

    @Before fun setKey() {
        System.setProperty(ChzQrKey.PROPERTY, key.joinToString("") { "%02x".format(it) })
    }

    @After fun tearDown() {
        closeApp()
        CameraStandIn.scene = null
        System.clearProperty(ChzQrKey.PROPERTY)
    }

    /**
     * A fresh ChzTokenStore reads what was persisted, so the assertions do not rely on screen
     * state.
     */
    private fun stored() = ChzTokenStore(app).metadata()

    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * status is the Home text that opens sign-in. It differs once a token is already saved, as
     * replaceToken and deleteToken show. Назад marks that the sign-in screen is up.
     */
    private fun openSignIn(status: String = "Подключите Честный ЗНАК") = launchApp().also {
        compose.awaitText(status)
        compose.onNodeWithText(status).performClick()
        compose.awaitText("Назад")
    }

    private fun enter(value: String) {
        compose.onNodeWithText("Пакет авторизации / токен").performTextInput(value)
        // Saving is a separate click after typing, so the input stays in the field until the app
        // accepts or refuses it.
        compose.onNodeWithText("Сохранить токен").performScrollTo().performClick()
    }

    /** After a package valid for two days: the sign-in screen shows it, it is stored, Home shows it. */
    private fun awaitTwoDayTokenSavedAndShownOnHome() {
        compose.awaitText("ЧЗ подключён")
        // A package valid for two days shows 47 whole hours: some time passes between building it
        // and rendering, so just under 48 h remain.
        compose.awaitText("Осталось: 47 ч", substring = true)
        compose.awaitText("Действует до: ", substring = true)
        // Proves persistence as well as display. The fingerprint has to match the packaged TOKEN.
        assertEquals(chzTokenFingerprint(TOKEN), stored().fingerprint)
        compose.onNodeWithText("Назад").performClick()
        compose.awaitText("ЧЗ подключён")
        compose.onNodeWithText("Настройки приложения").assertExists()
    }

    @Test
    fun pastePackageSavesTokenAndHomeShowsIt() {
        val scenario = openSignIn()
        // FLAG_SECURE is on while the sign-in screen shows, and the check after returning Home
        // expects it cleared.
        scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
        // The clipboard holds a package expiring two days from now, read by the paste button.
        clipboard().setPrimaryClip(ClipData.newPlainText("", SignInPortal.authPackage(TOKEN, OffsetDateTime.now().plusDays(2))))
        compose.onNodeWithText("Вставить из буфера обмена").performClick()
        compose.onNodeWithText("Сохранить токен").performScrollTo().performClick()
        awaitTwoDayTokenSavedAndShownOnHome()
        scenario.onActivity { assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanPortalQrSavesTokenAndHomeShowsIt() {
        openSignIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Сканировать QR-код").performScrollTo().performClick()
        compose.awaitText("Наведите камеру на QR-код авторизации.")
        // No button press follows: setting the QR scene alone has to lead to the token being
        // saved.
        CameraStandIn.scene = SignInPortal.authQr(TOKEN, OffsetDateTime.now().plusDays(2))
        awaitTwoDayTokenSavedAndShownOnHome()
    }

    @Test
    fun typedTokenIsSavedWithoutExpiry() {
        openSignIn()
        // The token is wrapped in spaces. The stored fingerprint must still equal the bare
        // TOKEN's, and expiry stays null because a typed token carries none.
        enter(" $TOKEN ")
        compose.awaitText("ЧЗ подключён")
        compose.awaitText("Срок действия неизвестен")
        assertEquals(ChzAuthMetadata(true, null, chzTokenFingerprint(TOKEN)), stored())
    }

    @Test
    fun badEntriesAreRefusedAndNothingIsSaved() {
        openSignIn()
        // The entries are tried in turn: a malformed one, a package expired one minute ago, and
        // one sealed with a different key, each with its own message.
        enter("12345")
        compose.awaitText("Вставьте пакет авторизации с portal.example/auth или корректный токен ЧЗ.")
        enter(SignInPortal.authPackage(TOKEN, OffsetDateTime.now().minusMinutes(1)))
        compose.awaitText("Токен истёк. Повторите авторизацию через portal.example/auth.")
        enter(SignInPortal.authPackage(TOKEN, OffsetDateTime.now().plusDays(1), ByteArray(32) { 1 }))
        compose.awaitText("Не удалось проверить пакет: неверный ключ или повреждённые данные. Получите новый QR на portal.example/auth.")
        // After all three refusals Home still asks to connect and the store holds no token.
        compose.onNodeWithText("Подключите Честный ЗНАК").assertExists()
        assertFalse(stored().hasToken)
    }

    @Test
    fun replaceToken() {
        // A token saved before launch makes Home open with the connected status.
        ChzTokenStore(app).save(ChzCredential(TOKEN, null))
        openSignIn("ЧЗ подключён")
        compose.onNodeWithText("Изменить токен").performClick()
        enter(OTHER_TOKEN)
        // Изменить токен shows again once the new token is saved, and the stored fingerprint must
        // then be OTHER_TOKEN's.
        compose.awaitText("Изменить токен")
        assertEquals(chzTokenFingerprint(OTHER_TOKEN), stored().fingerprint)
    }

    @Test
    fun deleteToken() {
        // The expiry is stored as an OffsetDateTime string one day ahead, so this token is valid
        // when deleted.
        ChzTokenStore(app).save(ChzCredential(TOKEN, OffsetDateTime.now().plusDays(1).toString()))
        openSignIn("ЧЗ подключён")
        compose.onNodeWithText("Удалить токен").performClick()
        compose.awaitText("Подключите Честный ЗНАК")
        assertFalse(stored().hasToken)
    }

    @Test
    fun homeStatusTurnsExpiredWhenTheTokenExpires() {
        openSignIn()
        // The package expires in 4 s. The 8 s wait gives Home time to turn to Токен истёк while it
        // stays on screen, with no new visit.
        enter(SignInPortal.authPackage(TOKEN, OffsetDateTime.now().plusSeconds(4)))
        compose.awaitText("ЧЗ подключён")
        compose.onNodeWithText("Назад").performClick()
        compose.awaitText("ЧЗ подключён")
        compose.waitUntil(8_000) { compose.onAllNodesWithText("Токен истёк").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun copySignInLink() {
        openSignIn()
        compose.onNodeWithText("Скопировать ссылку для авторизации").performClick()
        compose.awaitText("Ссылка скопирована в буфер")
        // The clipboard's first item must hold exactly the sign-in link text.
        assertEquals("https://auth.example/auth", clipboard().primaryClip?.getItemAt(0)?.text)
    }

    private companion object {
        /**
         * Two different tokens, so their fingerprints differ and replaceToken can tell them apart.
         */
        const val TOKEN = "0f6b1c2e-3d4a-4b5c-8d9e-0a1b2c3d4e5f"
        const val OTHER_TOKEN = "aaaabbbb-cccc-4ddd-8eee-ffff00001111"
    }
}
