package ru.welronia.markscanner

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private const val AUTHORITY = "ru.welronia.markscanner.test.picked"

/** The files a test hands to the system picker, served as a documents provider serves them. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(columnNames.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

private fun file(uri: Uri) = File(pickedDir(), uri.lastPathSegment!!)

private fun pickedDir() =
    File(ApplicationProvider.getApplicationContext<Context>().filesDir, "picked").apply { mkdirs() }

/** A picked file with the given bytes. */
internal fun pickedFile(name: String, bytes: ByteArray): Uri {
    File(pickedDir(), name).writeBytes(bytes)
    return Uri.parse("content://$AUTHORITY/$name")
}

/**
 * A picked PDF of 40 × 40 mm label pages, one DataMatrix label in the middle of each page, encoded
 * as GS1 (FNC1 first, GS as FNC1) as label printers make them. With a [sheet] size and [columns] ×
 * [rows], the labels go that many to a page, each symbol centred in its cell, as on label sheets;
 * [module] is the symbol's module in points.
 */
internal fun labelPdf(
    name: String,
    vararg labels: String,
    sheet: PDRectangle = PDRectangle(113f, 113f),
    columns: Int = 1,
    rows: Int = 1,
    module: Float = 3f,
): Uri {
    PDDocument().use { document ->
        for (pageLabels in labels.toList().chunked(columns * rows)) {
            val page = PDPage(sheet).also(document::addPage)
            PDPageContentStream(document, page).use { content ->
                pageLabels.forEachIndexed { index, code ->
                    val hints = mapOf(EncodeHintType.GS1_FORMAT to true, EncodeHintType.DATA_MATRIX_COMPACT to true)
                    val matrix = DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0, hints)
                    val cellWidth = sheet.width / columns
                    val cellHeight = sheet.height / rows
                    val left = cellWidth * (index % columns) + (cellWidth - matrix.width * module) / 2
                    val top = sheet.height - cellHeight * (index / columns) - (cellHeight - matrix.height * module) / 2
                    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                        if (matrix[x, y]) content.addRect(left + x * module, top - (y + 1) * module, module, module)
                    }
                }
                content.fill()
            }
        }
        document.save(File(pickedDir(), name))
    }
    return Uri.parse("content://$AUTHORITY/$name")
}

/** Answers the app's open-documents request for PDF files with the given files. */
internal fun ActivityScenario<Activity>.pick(vararg uris: Uri) = onActivity { activity ->
    Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
    assertEquals(listOf("application/pdf"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
    val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadow.receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
}
