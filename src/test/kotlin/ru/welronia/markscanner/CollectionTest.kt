package ru.welronia.markscanner

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class CollectionTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = resetDatabase()

    private fun openCollection(vararg codes: String) {
        seedCollection("Партия", *codes)
        launchApp()
        compose.awaitText("Партия")
        compose.onNodeWithText("Партия").performClick()
        compose.awaitText("К сборкам")
    }

    @Test
    fun listShowsCodesWithNumbersBeyondTheFirstPage() {
        openCollection(*Array(150) { gs1Code("P%03d".format(it)) })
        compose.awaitText("КМ: 150")
        compose.awaitText("№ 150")
        compose.onNode(hasSetTextAction()).performTextInput("P000")
        compose.awaitText(gs1Code("P000").replace("\u001D", ""))
        compose.awaitText("№ 1")
        compose.awaitNoText("№ 150")
    }
}
