package ru.welronia.markscanner

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Before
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

    @Before fun grantCamera() =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)

    @After fun tearDown() {
        CameraStandIn.scene = null
        closeApp()
    }

    private fun openCamera(vararg codes: String) {
        seedCollection("Партия", *codes)
        launchApp()
        compose.awaitText("Партия")
        compose.onNodeWithText("Партия").performClick()
        compose.awaitText("Сканировать")
        compose.onNodeWithText("Сканировать").performClick()
        compose.awaitText("Назад")
    }

    private fun storedCodes() = runBlocking {
        val dao = appDatabase().scannerDao()
        dao.exportPage(dao.observeSessions().first().single().id, 0).map { String(it.exportBytes) }
    }

    @Test
    fun frameWithCodeIsStored() {
        openCamera()
        CameraStandIn.scene = labelImage(gs1Code("A1"))
        compose.awaitText("Код сохранён.")
        assertEquals(listOf(gs1Code("A1")), storedCodes())
    }
}
