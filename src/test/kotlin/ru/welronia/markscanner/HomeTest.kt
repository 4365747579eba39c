/*
 * Covers the home list of collections: showing stored ones with their totals, creating, opening,
 * renaming, deleting, merging and sorting. Tests seed the database before launchApp and then act
 * only through the UI. sessions() reads the stored session list once, so each assertion checks
 * what reached the database and not only what is drawn.
 */
package ru.welronia.markscanner

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    /**
     * first() takes the list's current value and ends collection, so runBlocking returns.
     */
    private fun sessions() = runBlocking { appDatabase().scannerDao().observeSessions().first() }

    @Test
    fun startShowsHomeWithStoredCollections() {
        seedCollection("Приёмка", gs1Code("A1"), gs1Code("A2"))
        launchApp()
        compose.awaitText("Приёмка")
        // The summary counts collections and codes: one collection holding two codes.
        compose.awaitText("Сборок: 1 · КМ: 2")
    }

    @Test
    fun createCollectionStoresAndOpensIt() {
        launchApp()
        compose.onNodeWithText("Новая сборка").performClick()
        compose.onNodeWithText("Создать").performClick()
        assertEquals(emptyList<SessionSummary>(), sessions()) // a blank name creates nothing
        // Spaces around the name are trimmed: «  Склад 1 » is stored as «Склад 1».
        compose.onNodeWithText("Название новой сборки").performTextInput("  Склад 1 ")
        compose.onNodeWithText("Создать").performClick()
        compose.awaitText("К сборкам")
        compose.awaitText("Склад 1")
        assertEquals(listOf("Склад 1"), sessions().map { it.name })
    }

    @Test
    fun openCollectionAndBackToHome() {
        seedCollection("Возврат", gs1Code("B1"))
        launchApp()
        compose.awaitText("Возврат")
        compose.onNodeWithText("Возврат").performClick()
        compose.awaitText("К сборкам")
        compose.onNodeWithText("К сборкам").performClick()
        compose.awaitText("Новая сборка")
    }

    @Test
    fun renameFromCardMenu() {
        seedCollection("Старое")
        launchApp()
        compose.awaitText("Старое")
        compose.onNodeWithContentDescription("Действия со сборкой").performClick()
        compose.onNodeWithText("Переименовать").performClick()
        // The field is found by its label; replacement wipes the old name, and the spaces around
        // «Новое» are trimmed on save.
        compose.onNodeWithText("Название").performTextReplacement(" Новое ")
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitText("Новое")
        assertEquals(listOf("Новое"), sessions().map { it.name })
    }

    @Test
    fun deleteFromCardMenuAfterConfirmation() {
        seedCollection("Лишняя", gs1Code("C1"))
        launchApp()
        compose.awaitText("Лишняя")
        compose.onNodeWithContentDescription("Действия со сборкой").performClick()
        compose.onNodeWithText("Удалить сборку").performClick()
        compose.onNodeWithText("Удалить сборку?").assertExists()
        // Only one node reads exactly «Удалить» here, so onNodeWithText finds the dialog's button
        // without onLast.
        compose.onNodeWithText("Удалить").performClick()
        // Both counts drop to zero.
        compose.awaitText("Сборок: 0 · КМ: 0")
        assertEquals(emptyList<SessionSummary>(), sessions())
    }

    @Test
    fun mergeSelectedCollectionsDeduplicatesAndOpensTheMerged() {
        // D2 is in both collections, so a merge yields three codes and one removed duplicate.
        seedCollection("Первая", gs1Code("D1"), gs1Code("D2"))
        seedCollection("Вторая", gs1Code("D2"), gs1Code("D3"))
        launchApp()
        compose.awaitText("Вторая")
        // A long click starts selection; the click that follows adds the second card.
        compose.onNodeWithText("Первая").performTouchInput { longClick() }
        compose.onNodeWithText("Вторая").performClick()
        compose.onNodeWithText("Объединить").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Общая")
        // The dialog's confirm button also reads «Объединить», so the last matching node is used.
        compose.onAllNodesWithText("Объединить").onLast().performClick()
        compose.awaitText("Сборки объединены. Удалено дублей: 1.")
        val merged = sessions().single()
        // Only one session is left, named «Общая» with 3 codes.
        assertEquals("Общая" to 3L, merged.name to merged.codeCount)
        // After the merge the app opens the merged collection, shown by the back label.
        compose.onNodeWithText("К сборкам").assertExists()
    }

    @Test
    fun deleteSelectedCollections() {
        seedCollection("Раз", gs1Code("E1"))
        seedCollection("Два", gs1Code("E2"))
        seedCollection("Три", gs1Code("E3"))
        launchApp()
        compose.awaitText("Три")
        // Selects «Три» and «Два»; after confirmation only «Раз» with its one code remains.
        compose.onNodeWithText("Три").performTouchInput { longClick() }
        compose.onNodeWithText("Два").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.awaitText("Сборок: 1 · КМ: 1")
        assertEquals(listOf("Раз"), sessions().map { it.name })
    }

    @Test
    fun sortMenuOrdersTheList() {
        // createdAt makes «Апельсины» the newest (3000) and «груши» the oldest (1000); code counts
        // are 3 for «груши», 2 for «Апельсины» and 1 for «Яблоки».
        seedCollection("груши", gs1Code("F1"), gs1Code("F2"), gs1Code("F3"), createdAt = 1_000)
        seedCollection("Яблоки", gs1Code("F4"), createdAt = 2_000)
        seedCollection("Апельсины", gs1Code("F5"), gs1Code("F6"), createdAt = 3_000)
        launchApp()
        compose.awaitText("Яблоки")
        val names = listOf("Яблоки", "груши", "Апельсины")
        // Order is read from each name's top edge in the root, so the check follows the layout on
        // screen and not the order of nodes.
        fun shown() = names.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The default order is newest first: createdAt 3000, 2000, 1000.
        assertEquals(listOf("Апельсины", "Яблоки", "груши"), shown())
        for ((label, order) in listOf(
            "По названию" to listOf("Апельсины", "груши", "Яблоки"),
            "По числу КМ" to listOf("груши", "Апельсины", "Яблоки"),
            "Сначала новые" to listOf("Апельсины", "Яблоки", "груши"),
        )) {
            compose.onNodeWithContentDescription("Сортировка").performClick()
            compose.onNodeWithText(label).performClick()
            // waitForIdle lets the reordered list lay out before positions are read.
            compose.waitForIdle()
            assertEquals(label, order, shown())
        }
    }
}
