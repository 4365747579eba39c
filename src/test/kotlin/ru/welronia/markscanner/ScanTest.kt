package ru.welronia.markscanner

import android.Manifest
import android.app.Application
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.VibratorManager
import androidx.camera.core.CameraStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A label photo: the GS1 DataMatrix of [code] on white, or a blank label without a code. */
internal fun labelImage(code: String?): File {
    val label = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    if (code != null) {
        val matrix = DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0, mapOf(EncodeHintType.GS1_FORMAT to true))
        // The symbol is scaled to about 240 px by integer division. For example, a 24-module
        // symbol gets 10 px modules, giving a 240 px square at (180, 280). A symbol wider than 240
        // modules gives 0, and then the loops below draw nothing.
        val module = 240 / matrix.width
        val left = (label.width - matrix.width * module) / 2
        val top = (label.height - matrix.height * module) / 2
        for (y in 0 until matrix.height * module) for (x in 0 until matrix.width * module) {
            if (matrix[x / module, y / module]) label.setPixel(left + x, top + y, Color.BLACK)
        }
    }
    return File.createTempFile("label", ".png").apply {
        deleteOnExit()
        outputStream().use { label.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() {
        CameraStandIn.scene = null
        // The settings store outlives a test, so what a test changed goes back to the defaults.
        val defaults = ScanSettings()
        settings {
            setInitialZoom(defaults.initialZoom)
            setFramesEnabled(defaults.framesEnabled)
            setVibrationEnabled(defaults.vibrationEnabled)
        }
        closeApp()
    }

    private fun openCollection(vararg codes: String): ActivityScenario<Activity> {
        seedCollection("Партия", *codes)
        return launchApp().also {
            compose.awaitText("Партия")
            compose.onNodeWithText("Партия").performClick()
        }
    }

    private fun openCamera(vararg codes: String): ActivityScenario<Activity> {
        // Granted before launch, so the camera opens straight away instead of showing the
        // permission prompt that the first test uses.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return openCollection(*codes).also {
            compose.awaitText("Сканировать")
            compose.onNodeWithText("Сканировать").performClick()
            compose.awaitText("Назад")
        }
    }

    /**
     * Runs the suspending block on a new store instance inside runBlocking, so the block has
     * finished before the test goes on.
     */
    private fun settings(change: suspend ScanSettingsStore.() -> Unit) = runBlocking { ScanSettingsStore(app).change() }

    /** Waits for a condition outside the UI, letting the app work meanwhile. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(5_000) {
        compose.waitForIdle()
        condition()
    }

    /** Lets the camera hand the analyzer a few more frames and the app handle them. */
    private fun awaitFrames(count: Int = 10) {
        // framesDelivered keeps counting across tests, so the target is set relative to its
        // current value. At one frame per 100 ms, 10 frames take about a second.
        val target = CameraStandIn.framesDelivered + count
        await { CameraStandIn.framesDelivered >= target }
    }

    private fun awaitCount(count: Int) =
        compose.waitUntil(5_000) {
            // Matches the exact description, so a count that overshoots never satisfies the wait;
            // the limit test relies on this for 30 000.
            compose.onAllNodesWithContentDescription("Уникальных кодов: $count из 30 000").fetchSemanticsNodes().isNotEmpty()
        }

    private fun storedCodes() = runBlocking {
        val dao = appDatabase().scannerDao()
        // single throws unless there is exactly one collection, which is what each test here
        // seeds; only export page 0 is read.
        dao.exportPage(dao.observeSessions().first().single().id, 0).map { String(it.exportBytes) }
    }

    /** The screen's pixels as the activity draws them. */
    private fun ActivityScenario<Activity>.screen(): Bitmap {
        // onActivity runs the block on the main thread and returns once it is done, so the bitmap
        // is set by the time it is returned.
        lateinit var bitmap: Bitmap
        onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    private fun Bitmap.count(test: (Int) -> Boolean): Int {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return pixels.count(test)
    }

    /**
     * Counts strong green with little red or blue. For example, 0xFF00FF00 counts while white or
     * grey does not; the outline is expected in such a colour.
     */
    private fun isGreen(color: Int) = Color.green(color) > 200 && Color.red(color) < 80 && Color.blue(color) < 80

    @Test
    fun cameraAfterPermissionStoresCountsAndShowsNewCode() {
        openCollection()
        compose.awaitText("Разрешить камеру")
        // Permission is granted only after the prompt is on screen, so tapping the button finds it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Разрешить камеру").performClick()
        compose.awaitText("Назад")
        awaitCount(0)
        CameraStandIn.scene = labelImage(gs1Code("A1"))
        compose.awaitText("Код сохранён.")
        awaitCount(1)
        compose.onNodeWithText("Добавлен").assertExists()
        assertEquals(listOf(gs1Code("A1")), storedCodes())
    }

    @Test
    fun outlineFollowsTheCodeWhenFramesAreOn() {
        val camera = openCamera()
        CameraStandIn.scene = labelImage(gs1Code("O1"))
        compose.awaitText("Код сохранён.")
        // Waits instead of asserting once, since the outline appears only after frames with the
        // code have been analysed and drawn.
        await { camera.screen().count(::isGreen) > 100 }
    }

    @Test
    fun guideInsteadOfOutlineWhenFramesAreOff() {
        settings { setFramesEnabled(false) }
        val camera = openCamera()
        CameraStandIn.scene = labelImage(gs1Code("G1"))
        compose.awaitText("Код сохранён.")
        awaitFrames()
        val screen = camera.screen()
        assertEquals(0, screen.count(::isGreen))
        // The guide's light corners in the middle of the camera picture, which is black around it.
        val middle = Bitmap.createBitmap(screen, screen.width / 5, screen.height * 3 / 10, screen.width / 2, screen.height * 2 / 5)
        assertTrue(middle.count { Color.red(it) > 150 && Color.green(it) > 150 && Color.blue(it) > 150 } > 50)
    }

    @Test
    fun codeAlreadyInTheCollectionIsADuplicate() {
        settings { setVibrationEnabled(true) }
        openCamera(gs1Code("D1"))
        awaitCount(1)
        CameraStandIn.scene = labelImage(gs1Code("D1"))
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // The vibrator receiving this exact pattern is how the duplicate shows outside the UI, as
        // the code is not saved again.
        await { vibrator.pattern?.toList() == listOf(0L, 40L, 70L, 40L) }
        // Extra frames give a wrong save time to appear before the checks below.
        awaitFrames()
        compose.onNodeWithText("Код сохранён.").assertDoesNotExist()
        awaitCount(1)
        assertEquals(listOf(gs1Code("D1")), storedCodes())
    }

    @Test
    fun frameWithoutCodeStoresNothing() {
        openCamera()
        CameraStandIn.scene = labelImage(null)
        awaitFrames()
        awaitCount(0)
        assertEquals(emptyList<String>(), storedCodes())
    }

    @Test
    fun pauseStopsStoringAndResumeStartsAgain() {
        openCamera()
        compose.onNodeWithText("Пауза").performClick()
        compose.awaitText("На паузе")
        CameraStandIn.scene = labelImage(gs1Code("P1"))
        // Frames arrive during the pause, so the empty store shows they were ignored rather than
        // never delivered.
        awaitFrames()
        assertEquals(emptyList<String>(), storedCodes())
        compose.onNodeWithText("Продолжить").performClick()
        compose.awaitText("Код сохранён.")
        assertEquals(listOf(gs1Code("P1")), storedCodes())
    }

    @Test
    fun torchAndZoomReachTheCamera() {
        // Set before the camera opens, so the first zoom the screen applies comes from settings.
        settings { setInitialZoom(2f) }
        openCamera()
        await { CameraStandIn.zoomRatio == 2f }
        compose.onNodeWithContentDescription("Фонарик: выкл").performClick()
        await { CameraStandIn.torchOn }
        compose.onNodeWithContentDescription("Фонарик: вкл").assertExists()
        // Opening the zoom control shows a slider, which is set to 3 through its SetProgress
        // action.
        compose.onNode(hasContentDescription("Масштаб", substring = true)).performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        await { CameraStandIn.zoomRatio == 3f }
    }

    @Test
    fun doneReturnsToTheCollectionWithTheScannedCodes() {
        openCamera()
        CameraStandIn.scene = labelImage(gs1Code("R1"))
        compose.awaitText("Код сохранён.")
        compose.onNodeWithText("Готово").performClick()
        compose.awaitText("К сборкам")
        compose.awaitText(gs1Code("R1").replace("\u001D", ""))
        compose.onNodeWithText("КМ: 1").assertExists()
    }

    @Test
    fun scanningStopsAtTheLimit() {
        runBlocking {
            // Seeded straight through the DAO with 29,999 distinct codes, L00000 to L29998, so one
            // camera scan brings the collection to the 30 000 limit.
            appDatabase().scannerDao().createImportedSession(
                "Партия",
                List(29_999) { makeScannedCode(0L, gs1Code("L%05d".format(it)), null) },
                0,
            )
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launchApp()
        compose.awaitText("Партия")
        compose.onNodeWithText("Партия").performClick()
        compose.awaitText("Сканировать")
        compose.onNodeWithText("Сканировать").performClick()
        CameraStandIn.scene = labelImage(gs1Code("LAST1"))
        awaitCount(30_000)
        compose.awaitText("Достигнут лимит 30 000 уникальных кодов", substring = true)
        compose.onNodeWithText("Лимит").assertExists()
        // A second new code after the limit must leave the count at 30 000.
        CameraStandIn.scene = labelImage(gs1Code("LAST2"))
        awaitFrames()
        awaitCount(30_000)
    }
}
