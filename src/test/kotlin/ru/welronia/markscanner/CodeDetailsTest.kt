/*
 * Drives the details screen of one code through the UI. Each test seeds a collection holding a
 * single code and, when asked, stores an online record for it in the database. It then launches
 * the app, opens the collection and taps the code row. Assertions read the rendered texts, the
 * photo node and the system clipboard. The stored code keeps its group separator, but rows show it
 * without one, so both forms are kept as fields. closeApp runs after every test.
 */
package ru.welronia.markscanner

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class CodeDetailsTest {
    /**
     * The empty rule starts no activity: launchApp in each test starts the app, and the rule only
     * finds and drives its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    private val code = gs1Code("D1")
    private val shown = code.replace("\u001D", "")

    /**
     * Reads the text of the first item of the primary clip; the !! make the test fail with an
     * exception when nothing was copied.
     */
    private fun clipboardText() = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Opens the collection with one code, stores its online data (when given) and taps the code. */
    private fun openDetails(info: ((Long) -> ChzCodeInfo)? = null) {
        val sessionId = seedCollection("Проверка товара", code)
        // The online record needs the database id of the code, which exists only after seeding, so
        // the lambda receives it from the first export page.
        if (info != null) runBlocking {
            // single() also checks that the seeded collection holds exactly one code.
            val codeId = appDatabase().scannerDao().exportPage(sessionId, 0).single().id
            // record must return true, or the screen would be checked without the data the test
            // expects.
            assertEquals(true, appDatabase().chzInfoDao().record(info(codeId)))
        }
        launchApp()
        compose.awaitText("Проверка товара")
        compose.onNodeWithText("Проверка товара").performClick()
        compose.awaitText(shown)
        compose.onNodeWithText(shown).performClick()
        // The copy button's label appearing marks the details screen as open before the caller
        // asserts anything.
        compose.awaitText("Скопировать сведения")
    }

    /**
     * Builds the record the tests expect to see: status INTRODUCED is shown as «В обороте»,
     * producedDate 2024-05-01 as 01.05.2024, and the certificate's type and date in their Russian
     * forms. A photo URL, when given, goes into overviewJson through CheckKmInfo storage, with the
     * other CheckKmInfo fields null.
     */
    private fun online(codeId: Long, photoUrl: String? = null) = ChzCodeInfo(
        codeId = codeId,
        productName = "Кроссовки беговые",
        status = "INTRODUCED",
        ownerName = "ООО Ромашка",
        ownerInn = "7700000001",
        producedDate = "2024-05-01",
        lastSuccessAt = 1_700_000_000_000L,
        certDocs = listOf(ChzCertificate(type = "CONFORMITY_DECLARATION", number = "RU Д-001", date = "2023-01-15")),
        overviewJson = photoUrl?.let { CheckKmInfo(null, null, null, null, null, photoUrl = it).toCollectionStorage() },
    )

    @Test
    fun onlineDataShowsProductStatusOwnerDatesAndDocuments() {
        openDetails { online(it) }
        compose.awaitText("Текущий владелец")
        compose.onAllNodesWithText("Кроссовки беговые").assertCountEquals(2) // the row and the card title
        compose.onAllNodesWithText("В обороте").assertCountEquals(2) // the row and the status badge
        compose.onNodeWithText("ООО Ромашка").assertExists()
        compose.onNodeWithText("01.05.2024").assertExists()
        compose.onNodeWithText("Декларация о соответствии").assertExists()
        compose.onNodeWithText("№ RU Д-001\nДата: 15.01.2023").assertExists()
        // With a record stored, the no-data notice must be absent.
        compose.onAllNodesWithText("Сведения ЧЗ не получены.").assertCountEquals(0)
    }

    @Test
    fun codeWithoutOnlineDataShowsItsCodeAndNoData() {
        openDetails()
        compose.awaitText("Сведения ЧЗ не получены.")
        // Without online data, the separator-free code text is expected on two nodes of the
        // screen.
        compose.onAllNodesWithText(shown).assertCountEquals(2)
        compose.onAllNodesWithText("Замечание к проверке").assertCountEquals(0)
    }

    @Test
    fun photoThatFailsToLoadShowsNoPhoto() {
        // A closed port on this machine: the load fails at once.
        openDetails { online(it, photoUrl = "https://127.0.0.1:9/photo.jpg") }
        compose.awaitText("Текущий владелец")
        // The sleep gives the failing load time to end before waitForIdle, so the missing photo
        // node reflects a finished load and not one still running.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onAllNodesWithContentDescription("Фото товара").assertCountEquals(0)
        // The other details still render when the photo fails.
        compose.onNodeWithText("ООО Ромашка").assertExists()
    }

    @Test
    fun copyDetailsPutsThemOnTheClipboard() {
        openDetails { online(it) }
        compose.awaitText("Текущий владелец")
        compose.onNodeWithText("Скопировать сведения").performClick()
        compose.awaitText("Данные скопированы.")
        val lines = clipboardText().lines()
        // The first three lines are product, GTIN and KI. For serial D1 the KI is "01" +
        // "04650000000012" + "21" + "D1", exactly as the expected string spells it.
        assertEquals(listOf("Товар: Кроссовки беговые", "GTIN: 04650000000012", "КИ: 010465000000001221D1"), lines.take(3))
        assertEquals(true, "Владелец: ООО Ромашка" in lines)
        // The last line carries the full code, including its group separator.
        assertEquals("Полный КМ: $code", lines.last())
    }

    @Test
    fun copyFullCodeWithItsGroupSeparator() {
        openDetails()
        compose.onNodeWithText("Проверка").performClick()
        compose.onNodeWithContentDescription("Скопировать полный КМ").performClick()
        compose.onNodeWithContentDescription("КМ скопирован").assertExists()
        assertEquals(code, clipboardText())
    }
}
