/*
 * Checks three things on the settings screen, each test starting through launchApp and
 * openSettings. Zoom and switch choices must survive a restart and land in ScanSettingsStore.
 * Deleting all collections must need the full typed word and then clear collections, statistics
 * and cached export files. The version text and chat link must show and work.
 */
package ru.welronia.markscanner

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun openSettings() {
        launchApp()
        compose.awaitText("Настройки приложения")
        compose.onNodeWithText("Настройки приложения").performClick()
        compose.awaitText("Динамические рамки DataMatrix")
    }

    @Test
    fun zoomAndSwitchesStayAfterRestart() {
        openSettings()
        compose.onNodeWithText("1.5×").performClick()
        compose.onNodeWithText("3×").performClick()
        compose.awaitText("3×")
        // Each switch is clicked once; the checks after the restart show frames and sound going
        // off and vibration going on.
        listOf("Динамические рамки DataMatrix", "Звук", "Вибрация при сканировании").forEach {
            compose.onNodeWithText(it).performClick()
        }
        // Waits for the last switch to show on, so all three changes are applied before the app is
        // closed.
        compose.waitUntil(5_000) {
            runCatching { compose.onNodeWithText("Вибрация при сканировании").assertIsOn() }.isSuccess
        }
        closeApp()

        launchApp()
        compose.awaitText("Настройки приложения")
        // After the restart the settings are opened through the icon's content description rather
        // than the text label.
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.awaitText("3×")
        compose.onNodeWithText("Динамические рамки DataMatrix").assertIsOff()
        compose.onNodeWithText("Звук").assertIsOff()
        compose.onNodeWithText("Вибрация при сканировании").assertIsOn()
        // Reads a new store instance directly, so the values are checked as saved and not only as
        // shown.
        assertEquals(ScanSettings(3f, false, false, true), runBlocking { ScanSettingsStore(app).settings.first() })
    }

    @Test
    fun deleteAllCollectionsAfterTypingTheWord() {
        seedCollection("Одна", gs1Code("S1"), gs1Code("S2"))
        seedCollection("Другая", gs1Code("S3"))
        val exports = File(app.cacheDir, "exports").apply { mkdirs() }
        // A stale export file whose whole directory must be gone after deletion, showing that
        // temporary files are cleared too.
        File(exports, "old.xlsx").writeText("x")
        openSettings()
        compose.onNodeWithText("Удалить все сборки").performClick()
        compose.onNodeWithText("Продолжить").performClick()
        // A partial word keeps the delete button disabled; only the full word enables it.
        compose.onNode(hasSetTextAction()).performTextInput("удали")
        compose.onNodeWithText("Удалить всё").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("удалить")
        compose.onNodeWithText("Удалить всё").performClick()
        compose.awaitText("Все сборки, коды, сведения и временные файлы удалены.")
        val dao = appDatabase().scannerDao()
        assertEquals(emptyList<SessionSummary>(), runBlocking { dao.observeSessions().first() })
        // A default HomeStatistics is expected once nothing is left.
        assertEquals(HomeStatistics(), runBlocking { dao.observeHomeStatistics().first() })
        assertFalse(exports.exists())
        compose.onNodeWithText("Назад").performClick()
        compose.awaitText("Сборок пока нет")
    }

    @Test
    fun versionShowsAndChatLinkOpensAViewIntent() {
        openSettings()
        compose.onNodeWithText("Версия 1.0").assertExists()
        // performScrollTo brings the link into view before clicking, as it may lie below the
        // visible part even on a 1000 dp high screen.
        compose.onNodeWithText("Открыть чат").performScrollTo().performClick()
        // The click must have started an ACTION_VIEW intent for the chat address, read here from
        // the shadow application.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://t.me/example_feedback", intent.dataString)
        compose.onNodeWithText("Назад").performScrollTo().performClick()
        compose.awaitText("Сборок пока нет")
    }
}
