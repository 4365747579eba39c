/*
 * Exercises export from a collection: saving to a document chosen in the system picker, sharing a
 * file, and refusing an empty selection. Robolectric does not show the picker. answerPicker
 * therefore takes the started ACTION_CREATE_DOCUMENT intent and registers an output stream for a
 * content URI that writes into a temp file. It then returns that URI as the picker's result, and
 * the app writes through the content resolver. readXlsx unzips the workbook and rebuilds its rows
 * by column letter. exportedFiles lists the exports cache directory, so tests can check which path
 * leaves a file behind.
 */
package ru.welronia.markscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.w3c.dom.Element

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ExportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Waits for the number of the last seeded code so the whole list is loaded before export
     * opens; the scenario is returned for the picker and intent checks.
     */
    private fun openCollection(vararg codes: String): ActivityScenario<Activity> {
        seedCollection("Отгрузка", *codes)
        val app = launchApp()
        compose.awaitText("Отгрузка")
        compose.onNodeWithText("Отгрузка").performClick()
        compose.awaitText("К сборкам")
        compose.awaitText("№ ${codes.size}")
        return app
    }

    /** Answers the system's "create document" picker with a document that lands in a file here. */
    private fun ActivityScenario<Activity>.answerPicker(name: String): File {
        // The name becomes the temp file's suffix, so the file ends in .xlsx or .txt.
        val out = File.createTempFile("export", name)
        // %3A is the URL-encoded colon of a document id of the form primary:name.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")
        // Every stream the app opens for this URI writes into out.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(document) { out.outputStream() }
        onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
            // The suggested title starts with the collection name and an underscore.
            assertTrue(started.intent.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("Отгрузка_"))
            // Delivers RESULT_OK with the document URI as data, as a user choosing a place would.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        return out
    }

    /** The sheet's name and its rows, each cell's text by column, as Excel reads them. */
    private fun readXlsx(file: File): Pair<String, List<List<String>>> = ZipFile(file).use { zip ->
        fun xml(name: String) = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(zip.getInputStream(zip.getEntry(name))).documentElement
        // The sheet name comes from the first sheet entry of workbook.xml.
        val sheetName = (xml("xl/workbook.xml").getElementsByTagName("sheet").item(0) as Element).getAttribute("name")
        // Rows are read only from sheet1.xml.
        val rows = xml("xl/worksheets/sheet1.xml").getElementsByTagName("row")
        sheetName to (0 until rows.length).map { r ->
            val cells = (rows.item(r) as Element).getElementsByTagName("c")
            val byColumn = (0 until cells.length).associate { c ->
                val cell = cells.item(c) as Element
                // Turns the letters of the cell reference into a zero-based column, base 26 with A
                // as 1: "B3" gives 2 - 1 = 1, and "AA7" gives 1 * 26 + 1 - 1 = 26.
                val column = cell.getAttribute("r").takeWhile(Char::isLetter).fold(0) { n, ch -> n * 26 + (ch - 'A' + 1) } - 1
                column to cell.textContent.replace(Regex("_x([0-9A-F]{4})_")) { it.groupValues[1].toInt(16).toChar().toString() }
            }
            (0..byColumn.keys.max()).map { byColumn[it].orEmpty() }
        }
    }

    /**
     * Collects every file under the exports directory of the cache.
     */
    private fun exportedFiles() = File(context.cacheDir, "exports").walk().filter { it.isFile }.toList()

    @Test
    fun wholeCollectionToXlsxDocument() {
        val app = openCollection(gs1Code("X1"), gs1Code("X2"))
        compose.onNodeWithText("Экспорт").performClick()
        compose.onNodeWithText("Вся сборка: 2").assertExists()
        compose.onNodeWithText("Сохранить").performClick()
        val out = app.answerPicker(".xlsx")
        compose.awaitText("Файл сохранён.")
        val (sheet, rows) = readXlsx(out)
        assertEquals("Сборка", sheet)
        // Only the first four header cells are checked.
        assertEquals(listOf("№", "Полный КМ", "КИ", "GTIN"), rows[0].take(4))
        assertEquals(
            listOf(
                listOf("1", gs1Code("X1"), "010465000000001221X1", "04650000000012"),
                listOf("2", gs1Code("X2"), "010465000000001221X2", "04650000000012"),
            ),
            rows.drop(1).map { it.take(4) },
        )
        // Saving to a picked document leaves no file in the exports directory.
        assertEquals(emptyList<File>(), exportedFiles())
    }

    @Test
    fun selectionToTextDocument() {
        val app = openCollection(gs1Code("T1"), "\u001D" + gs1Code("T2"), gs1Code("T3"))
        compose.onNodeWithText("№ 2").performTouchInput { longClick() }
        compose.onNodeWithText("№ 3").performClick()
        compose.awaitText("Выбрано: 2")
        compose.onNodeWithText("Экспорт").performClick()
        compose.onNodeWithText("Текст (TXT)").performClick()
        compose.onNodeWithText("Выбранные: 2").assertExists()
        compose.onNodeWithText("Сохранить").performClick()
        val out = app.answerPicker(".txt")
        compose.awaitText("Файл сохранён.")
        // The selected codes are joined by a single \n with no trailing newline, and the file is
        // read as UTF-8.
        assertEquals(gs1Code("T2") + "\n" + gs1Code("T3"), out.readText(Charsets.UTF_8))
    }

    @Test
    fun shareSendsTheFileFromExports() {
        val app = openCollection(gs1Code("S1"))
        // Opens the share sheet from the icon; the sheet's own button, pressed below, carries the
        // same text.
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.onNodeWithText("Текст (TXT)").performClick()
        compose.onNodeWithText("Отправить").performClick()
        compose.awaitText("Файл готов к отправке.")
        app.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("text/plain", send.type)
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The stream is a content URI whose last segment names the only file in the exports
            // directory, and that file holds the code as plain text.
            assertEquals("content", uri.scheme)
            val file = exportedFiles().single()
            assertEquals(file.name, uri.lastPathSegment)
            assertEquals(gs1Code("S1"), file.readText())
        }
    }

    @Test
    fun emptySelectionWritesNothing() {
        val app = openCollection(gs1Code("N1"))
        compose.onNodeWithText("Экспорт").performClick()
        // Choosing «Выбранные: 0» sets the export scope to a selection with no codes.
        compose.onNodeWithText("Выбранные: 0").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("Выберите хотя бы один код для экспорта.")
        // No picker is started and no file is written.
        app.onActivity { activity -> assertNull(shadowOf(activity).nextStartedActivityForResult) }
        assertFalse(exportedFiles().isNotEmpty())
    }
}
