/*
 * Waits for the launched app to go idle, renders the decor view into an ARGB bitmap saved as PNG,
 * and gathers the screen's texts. The output paths are relative, so they land under the directory
 * the test runs in, and the texts are also printed.
 */
package ru.welronia.markscanner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. It starts the app under Robolectric and writes what the
 * screen shows to target/screen/screen.png and target/screen/screen.txt.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun show() {
        val app = launchApp()
        compose.waitForIdle()
        val out = File("target/screen").apply { mkdirs() }
        app.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The unmerged semantics tree is used, so texts Compose would merge into a parent node are
        // still reached.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().screenTexts()
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("Screen: ${out.absolutePath}/screen.png\n" + texts.joinToString("\n"))
    }
}
