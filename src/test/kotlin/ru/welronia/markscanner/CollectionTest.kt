/*
 * Checks the screen of a single collection: search, status filter chips, multi-selection with copy
 * and delete, deleting one code, and the return to the home list. Each test seeds a collection
 * named «Партия», launches the app and opens it. openCollection waits for «К сборкам» as the sign
 * that the collection screen is up. Rows are found by their separator-free code text from shown or
 * by their «№ n» number, while storedCodes reads the database directly to confirm deletions
 * reached storage.
 */
package ru.welronia.markscanner

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class CollectionTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    private fun openCollection(vararg codes: String) {
        seedCollection("Партия", *codes)
        launchApp()
        compose.awaitText("Партия")
        compose.onNodeWithText("Партия").performClick()
        compose.awaitText("К сборкам")
    }

    /** A code as a row shows it: without the GS separator. */
    private fun shown(serial: String) = gs1Code(serial).replace("\u001D", "")

    /**
     * Reads page 0 of the only collection: first() takes the current session list and single()
     * fails if there is more than one.
     */
    private fun storedCodes() = runBlocking {
        val dao = appDatabase().scannerDao()
        dao.exportPage(dao.observeSessions().first().single().id, 0).map { String(it.exportBytes) }
    }

    @Test
    fun listShowsCodesWithNumbersBeyondTheFirstPage() {
        // Seeds 150 codes, P000 to P149; the format pads each serial to three digits, so all are
        // distinct and P000 is the first seeded.
        openCollection(*Array(150) { gs1Code("P%03d".format(it)) })
        compose.awaitText("КМ: 150")
        // The number 150 must appear, so rows past the first page are loaded and numbered.
        compose.awaitText("№ 150")
        // The search field is found as the node with a set-text action; onNode fails if more than
        // one such node exists.
        compose.onNode(hasSetTextAction()).performTextInput("P000")
        compose.awaitText(shown("P000"))
        compose.awaitText("№ 1")
        // A search for P000 keeps one row numbered 1, and the row numbered 150 leaves the list.
        compose.awaitNoText("№ 150")
    }

    @Test
    fun searchNarrowsAndClearingRestores() {
        openCollection(gs1Code("S1"), gs1Code("S2"), gs1Code("X9"))
        compose.awaitText(shown("S1"))
        compose.onNode(hasSetTextAction()).performTextInput("X9")
        compose.awaitNoText(shown("S1"))
        compose.onNodeWithText(shown("X9")).assertExists()
        // A query that matches nothing empties the list; replacing it with an empty string must
        // bring every code back.
        compose.onNode(hasSetTextAction()).performTextReplacement("нет такого")
        compose.awaitNoText(shown("X9"))
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.awaitText(shown("S1"))
        compose.onNodeWithText(shown("S2")).assertExists()
    }

    @Test
    fun filterChipsCountAndFilter() {
        openCollection(gs1Code("F1"), gs1Code("F2"))
        // Before any online check, both seeded codes count as without data and none as «В
        // обороте».
        compose.awaitText("Без данных · 2")
        compose.onNodeWithText("В обороте · 0").assertExists()
        compose.onNodeWithText("Без данных · 2").performClick()
        // Both codes match the chosen chip, so they stay listed.
        compose.onNodeWithText(shown("F1")).assertExists()
    }

    @Test
    fun copySelectedCodesOnePerLine() {
        openCollection(gs1Code("K1"), gs1Code("K2"), gs1Code("K3"))
        compose.awaitText("№ 3")
        // A long click starts selection with row 1; the plain click that follows adds row 3
        // instead of opening its details.
        compose.onNodeWithText("№ 1").performTouchInput { longClick() }
        compose.onNodeWithText("№ 3").performClick()
        compose.awaitText("Выбрано: 2")
        compose.onNodeWithText("Копировать").performClick()
        compose.awaitText("Скопировано кодов: 2.")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // Copied codes are joined with CRLF; sorting makes the check independent of selection
        // order.
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString().split("\r\n").sorted()
        // The copied lines keep the group separator, so they equal gs1Code values directly.
        assertEquals(listOf(gs1Code("K1"), gs1Code("K3")), copied)
        compose.onNodeWithText("Снять все").performClick()
        compose.awaitNoText("Выбрано: 2")
    }

    @Test
    fun deleteSelectedAndSingleCodes() {
        openCollection(gs1Code("R1"), gs1Code("R2"), gs1Code("R3"))
        compose.awaitText("№ 3")
        compose.onNodeWithText(shown("R1")).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Удалить выбранные").performClick()
        compose.onNodeWithText("Удалить выбранные коды?").assertExists()
        // The dialog's confirm button shares the text «Удалить» with other nodes, so the last
        // matching node is pressed.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.awaitText("Удалено кодов: 1.")
        assertEquals(listOf(gs1Code("R2"), gs1Code("R3")), storedCodes())
        // Opens the menu of the first listed row; the storage check below shows that this row held
        // R3, leaving R2.
        compose.onAllNodesWithContentDescription("Действия с кодом").onFirst().performClick()
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.awaitText("Код удалён. Его можно отсканировать заново.")
        assertEquals(listOf(gs1Code("R2")), storedCodes())
    }

    @Test
    fun backToCollectionsShowsNewCounts() {
        openCollection(gs1Code("B1"), gs1Code("B2"))
        compose.awaitText("№ 2")
        compose.onAllNodesWithContentDescription("Действия с кодом").onFirst().performClick()
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        // The collection's count drops to 1 right after the single delete.
        compose.awaitText("КМ: 1")
        compose.onNodeWithText("К сборкам").performClick()
        // The home summary shows the new total on return.
        compose.awaitText("Сборок: 1 · КМ: 1")
    }
}
