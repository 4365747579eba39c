/*
 * Drives the PDF import screen from the home screen to the database under Robolectric. Each test
 * launches the app in start. The test then answers the system picker with PDFs built by labelPdf
 * or pickedFile and waits for the import's result. Finally it checks the on-screen counts or
 * problem messages against what was stored. sessions and storedCodes take the first emission of
 * the DAO's flows inside runBlocking, so they see the state after the last save.
 */
package ru.welronia.markscanner

import android.app.Activity
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class PdfImportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    private fun sessions() = runBlocking { appDatabase().scannerDao().observeSessions().first() }

    /** The stored codes of a collection, by name, as label text. */
    private fun storedCodes(name: String) = runBlocking {
        val dao = appDatabase().scannerDao()
        // single throws unless exactly one collection has this name, and only export page 0 is
        // read. Each entry's bytes are turned back into text so they compare with gs1Code values.
        dao.exportPage(sessions().single { it.name == name }.id, 0).map { String(it.exportBytes) }
    }

    private lateinit var app: ActivityScenario<Activity>

    @Before fun start() {
        app = launchApp()
    }

    /** Home → "Импорт из PDF" → (merge) → "Выбрать PDF" → the picker answers with the files. */
    private fun import(vararg files: Uri, merge: Boolean = false) {
        compose.awaitText("Импорт из PDF")
        compose.onNodeWithText("Импорт из PDF").performClick()
        if (merge) compose.onNodeWithText("Объединить в одну сборку").performClick()
        compose.onNodeWithText("Выбрать PDF").performClick()
        // Lets the click start the open-document request before pick reads it, since pick asserts
        // that the next started activity is that request.
        compose.waitForIdle()
        app.pick(*files)
    }

    /** Rendering and reading pages takes a while: waits for the import's end with codes to save. */
    private fun awaitSave() =
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onePdfWithLabelSheetsOverPagesBecomesOneCollection() {
        // 24 labels on A4 sheets of 3 columns by 4 rows put 12 labels on a page. The PDF therefore
        // has two pages, and both must end up in one collection.
        val codes = List(24) { gs1Code("L$it") }
        import(labelPdf("Поставка 7.pdf", *codes.toTypedArray(), sheet = PDRectangle.A4, columns = 3, rows = 4, module = 2.2f))
        awaitSave()
        compose.onNodeWithText("Найдено КМ: 24 · Уникальных: 24").assertExists()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("К сборкам")
        compose.awaitText("Поставка 7")
        // Both sides are sorted because only which codes were stored is checked, not their order.
        assertEquals(codes.sorted(), storedCodes("Поставка 7").sorted())
    }

    @Test
    fun duplicatesAcrossPagesAreCountedAndStoredOnce() {
        import(labelPdf("Дубли.pdf", gs1Code("D1"), gs1Code("D2"), gs1Code("D2"), gs1Code("D3")))
        awaitSave()
        compose.onNodeWithText("Найдено КМ: 4 · Уникальных: 3").assertExists()
        compose.onNodeWithText("Дубли: 1", substring = true).assertExists()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("К сборкам")
        // Stored order follows first appearance and the repeated D2 is kept once, while the
        // session still records one duplicate.
        assertEquals(listOf(gs1Code("D1"), gs1Code("D2"), gs1Code("D3")), storedCodes("Дубли"))
        assertEquals(1L, sessions().single().duplicateCount)
    }

    @Test
    fun twoPdfsMergedBecomeOneCollection() {
        import(labelPdf("Первая.pdf", gs1Code("A1"), gs1Code("A2")), labelPdf("Вторая.pdf", gs1Code("B1")), merge = true)
        awaitSave()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("К сборкам")
        // With merge on there is a single collection, and it takes the first file's name.
        assertEquals(listOf("Первая"), sessions().map { it.name })
        assertEquals(listOf(gs1Code("A1"), gs1Code("A2"), gs1Code("B1")), storedCodes("Первая"))
    }

    @Test
    fun twoPdfsWithoutMergeBecomeTwoListedCollectionsThatOpen() {
        import(labelPdf("Север.pdf", gs1Code("N1")), labelPdf("Юг.pdf", gs1Code("S1"), gs1Code("S2")))
        awaitSave()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("Созданные сборки")
        compose.onNodeWithText("Север").performClick()
        // The code is expected on screen without its U+001D group separator characters, so they
        // are stripped before matching.
        compose.awaitText(gs1Code("N1").replace("\u001D", ""))
        compose.onNodeWithText("К сборкам").performClick()
        compose.awaitText("Созданные сборки")
        compose.onNodeWithText("Юг").performClick()
        compose.awaitText(gs1Code("S2").replace("\u001D", ""))
        assertEquals(listOf(gs1Code("N1")), storedCodes("Север"))
        assertEquals(listOf(gs1Code("S1"), gs1Code("S2")), storedCodes("Юг"))
    }

    @Test
    fun notPdfAndPdfWithoutValidCodesInFirstPagesAreProblemsAndNotStored() {
        // With one label per page these three codes fill pages 1 to 3 and the complete T3 lands on
        // page 4. The expected message names only the first three pages, so the file is a problem
        // although page 4 holds a valid code.
        val tailless = List(3) { "0104650000000012" + "21" + "T$it" }
        import(
            pickedFile("Заметки.pdf", "Не PDF".toByteArray()),
            labelPdf("Без хвоста.pdf", *tailless.toTypedArray(), gs1Code("T3")),
            labelPdf("Годная.pdf", gs1Code("G1")),
        )
        awaitSave()
        compose.onNodeWithText("Заметки").assertExists()
        compose.onNodeWithText("Выбранный файл не является PDF.").assertExists()
        compose.onNodeWithText("Без хвоста").assertExists()
        compose.onNodeWithText("На первых 3 стр. не найден полный GS1 DataMatrix с криптохвостом.").assertExists()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("К сборкам")
        // Only the valid PDF becomes a collection; the two problem files leave nothing stored.
        assertEquals(listOf("Годная"), sessions().map { it.name })
        assertEquals(listOf(gs1Code("G1")), storedCodes("Годная"))
    }

    @Test
    fun backDuringAndAfterTheImportDismissesIt() {
        val back = { app.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() } }
        import(labelPdf("Длинная.pdf", *Array(60) { gs1Code("W$it") }))
        // Sixty one-label pages keep the import running long enough to press back while its page
        // progress is on screen.
        compose.awaitText("из 60 страниц", substring = true)
        compose.onNodeWithText("Отмена").assertExists()
        back()
        compose.awaitText("Новая сборка")
        import(labelPdf("Короткая.pdf", gs1Code("K1")))
        awaitSave()
        // Back on the finished result, before Save, also discards it, so no collection exists at
        // the end.
        back()
        compose.awaitText("Новая сборка")
        compose.awaitText("Сборок: 0 · КМ: 0")
        assertEquals(emptyList<SessionSummary>(), sessions())
    }
}
