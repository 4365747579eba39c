/*
 * Imports PDF label files and collects the GS1 DataMatrix codes found in them. importPdfBatch
 * calls importPdf once per URI. importPdf first checks the header and size, copies the file to a
 * cache snapshot and checks the page count and page sizes. It then hands results back through two
 * callbacks: onTotal once the page count is accepted, and onPage after each rendered page, whose
 * Boolean result decides whether to continue. readPage renders a single page and keeps only
 * DataMatrix results with a valid identification code and a tail accepted by hasCryptoTail. The
 * batch gathers codes into LinkedHashMaps keyed by identityKey, publishes a fresh PdfImportStatus
 * after every step and returns one draft per file or a single merged draft.
 */
package ru.welronia.markscanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import pdfrenderer.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.ceil

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zxingcpp.BarcodeReader

/**
 * Enforced by the require at the start of importPdfBatch.
 */
internal const val PDF_FILE_LIMIT = 10
private const val PDF_MAX_BYTES = 100_000_000L
/**
 * 203 / 72 ≈ 2.8194444, so an A4 page 595 points wide renders ceil(595 × 2.8194444) = 1678 pixels
 * wide.
 */
private const val PDF_SCALE = 2.8194444f // 72 dpi -> 203 dpi

/**
 * Any query failure or missing name becomes "", and a blank result falls back to a one-based
 * label. For example, "Labels.PDF" gives "Labels", and a bare ".pdf" at index 0 gives "PDF 1".
 */
private fun pdfName(context: Context, uri: Uri, index: Int): String {
  val name =
      runCatching {
          context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
              ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
              }
        }
        .getOrNull()
        ?.let { if (it.endsWith(".pdf", ignoreCase = true)) it.dropLast(4) else it } ?: ""
  return name.ifBlank { "PDF ${index + 1}" }
}

/**
 * Импорт PDF потоком: PDF принимается только как настоящий файл с заголовком %PDF-, копируется во
 * временный файл с лимитом 100 МБ, страниц не больше 3 000, страница — не больше формата A4.
 * Каждая страница рендерится отдельно, битмап освобождается до следующей; временный файл
 * удаляется по завершении импорта.
 */
private suspend fun importPdf(
    context: Context,
    uri: Uri,
    onTotal: (Int) -> Unit,
    onPage: (page: Int, codes: List<ScannedCode>?) -> Boolean,
) {
  val resolver = context.contentResolver
  // The provider's size is only an early check; if the column is missing or null, the byte count
  // in the copy loop still enforces the limit.
  resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
    val index = cursor.getColumnIndex(OpenableColumns.SIZE)
    if (cursor.moveToFirst() && index >= 0 && !cursor.isNull(index)) {
      if (cursor.getLong(index) > PDF_MAX_BYTES) {
        throw PdfImportException("Размер PDF превышает 100 МБ.")
      }
    }
  }
  val snapshot = File.createTempFile("dmx-import-", ".pdf", context.cacheDir)
  try {
    resolver.openInputStream(uri)?.use { raw ->
      val header = "%PDF-".toByteArray(Charsets.US_ASCII)
      val input = raw.buffered()
      // Each of the five header bytes is read and compared one at a time; a shorter stream returns
      // -1, fails the comparison and is rejected.
      header.forEach { expected ->
        if (input.read() != expected.toInt()) throw PdfImportException("Выбранный файл не является PDF.")
      }
      // The header bytes were consumed by the check, so they are counted here and written to the
      // snapshot first.
      var copied = header.size.toLong()
      snapshot.outputStream().buffered().use { output ->
        output.write(header)
        val buffer = ByteArray(64 * 1024)
        while (true) {
          // Lets a cancelled import stop in the middle of a large copy; the outer finally still
          // deletes the snapshot.
          currentCoroutineContext().ensureActive()
          val n = input.read(buffer)
          if (n < 0) break
          copied += n
          // Checked before the write, so the chunk that crosses the limit is never written.
          if (copied > PDF_MAX_BYTES) {
            throw PdfImportException("Размер PDF превышает 100 МБ.")
          }
          output.write(buffer, 0, n)
        }
      }
    } ?: throw PdfImportException("Не удалось открыть PDF.")
    val descriptor = ParcelFileDescriptor.open(snapshot, ParcelFileDescriptor.MODE_READ_ONLY)
    val renderer =
        try {
          PdfRenderer(descriptor)
        } catch (e: Throwable) {
          // The constructor failed and never took the descriptor, so it is closed here before
          // rethrowing.
          runCatching { descriptor.close() }
          throw e
        }
    // PdfRenderer сам закрывает дескриптор при закрытии.
    renderer.use { pdf ->
      val total = pdf.pageCount
      if (total == 0) throw PdfImportException("В PDF нет страниц.")
      if (total > 3_000) throw PdfImportException("В PDF больше 3 000 страниц.")
      // Holds the minimum limit over all pages, so the largest page decides the limit. For
      // example, 99 pages of 100 mm or less plus one A5 page give 1 000, and a 1 200-page file is
      // rejected.
      var allowedPages = 3_000
      repeat(total) { index ->
        currentCoroutineContext().ensureActive()
        val limit = pdf.openPage(index).use { pageLimitFor(it.width, it.height) }
        if (limit == 0) throw PdfImportException("Страница ${index + 1} больше формата A4.")
        allowedPages = minOf(allowedPages, limit)
      }
      if (total > allowedPages) {
        throw PdfImportException("В PDF $total страниц. Для его формата максимум $allowedPages.")
      }
      // Called only after every validation has passed, so totalPages grows only for files that
      // will actually be rendered.
      onTotal(total)
      val options =
          BarcodeReader.Options(
              formats = setOf(BarcodeReader.Format.DATA_MATRIX),
              tryHarder = true,
              tryRotate = true,
              textMode = BarcodeReader.TextMode.PLAIN,
          )
      val reader = BarcodeReader(options)
      var anyGs1 = false
      for (index in 0 until total) {
        currentCoroutineContext().ensureActive()
        // Any page failure other than cancellation becomes null, which the caller records as a
        // failed page; the import goes on.
        val codes =
            try {
              readPage(pdf, index, reader)
            } catch (cancelled: CancellationException) {
              throw cancelled
            } catch (ignored: Exception) {
              null
            }
        currentCoroutineContext().ensureActive()
        if (!codes.isNullOrEmpty()) anyGs1 = true
        val keepGoing = onPage(index + 1, codes)
        // An early return still closes the renderer through use and deletes the snapshot in
        // finally.
        if (!keepGoing) return
        // With 10 pages and the first code on page 4, the import aborts after page 3. With 2 pages
        // the check runs after page 2. onPage has already reported those pages before the
        // exception.
        val checked = minOf(3, total)
        if (index + 1 == checked && !anyGs1) {
          throw PdfImportException("На первых $checked стр. не найден полный GS1 DataMatrix с криптохвостом.")
        }
      }
    }
  } finally {
    snapshot.delete()
  }
}

suspend fun importPdfBatch(
    context: Context,
    uris: List<Uri>,
    merge: Boolean,
    publish: (PdfImportStatus) -> Unit,
): List<PdfDraft> =
    withContext(Dispatchers.IO) {
      require(uris.size in 1..PDF_FILE_LIMIT)
      val drafts = ArrayList<PdfDraft>()
      val problems = ArrayList<PdfFileProblem>()
      val merged = LinkedHashMap<String, ScannedCode>()
      var status = PdfImportStatus(uris.size)
      // Computed up front because the merged draft is named after the first file.
      val firstName = pdfName(context, uris.first(), 0)
      var mergedDuplicates = 0
      for ((fileIndex, uri) in uris.withIndex()) {
        ensureActive()
        val name = if (fileIndex == 0) firstName else pdfName(context, uri, fileIndex)
        // При объединении коды всех файлов собираются в одну общую карту.
        val codes = if (merge) merged else LinkedHashMap()
        val emptyPages = ArrayList<Int>()
        val failedPages = ArrayList<Int>()
        var error: String? = null
        var fileDuplicates = 0
        var limitHit = false
        // Resets the per-file page counters while keeping the batch totals.
        status = status.copy(fileName = name, filePage = 0, filePages = 0)
        publish(status)
        try {
          // The onPage lambda returns false once the limit is hit, which stops importPdf. The
          // errors count grows by one for a failed page or for the page where the limit was hit.
          importPdf(
              context,
              uri,
              onTotal = { pages ->
                status = status.copy(filePages = pages, totalPages = status.totalPages + pages)
                publish(status)
              },
              onPage = { page, pageCodes ->
                var unique = status.unique
                var found = status.found
                if (pageCodes == null) {
                  failedPages.add(page)
                } else if (pageCodes.isNotEmpty()) {
                  for (code in pageCodes) {
                    found++
                    if (codes.containsKey(code.identityKey)) {
                      fileDuplicates++
                      continue
                    }
                    unique++
                    if (codes.size >= MAX_CODES_PER_SESSION) {
                      limitHit = true
                      error =
                          if (merge) {
                            "В объединённой сборке больше 30 000 уникальных КМ. Сборка не будет сохранена."
                          } else {
                            "В PDF больше 30 000 уникальных КМ. Сборка из этого файла не будет сохранена."
                          }
                      break
                    }
                    codes[code.identityKey] = code
                  }
                } else {
                  emptyPages.add(page)
                }
                status =
                    status.copy(
                        filePage = page,
                        pagesProcessed = status.pagesProcessed + 1,
                        found = found,
                        unique = unique,
                        duplicates = found - unique,
                        errors = status.errors + (if (pageCodes != null && !limitHit) 0 else 1),
                        limitReached = status.limitReached || limitHit,
                    )
                publish(status)
                !limitHit
              },
          )
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (e: Exception) {
          // PdfImportException messages are shown as they are; any other failure gets the generic
          // message. Codes gathered before the exception stay in the map.
          error =
              if (e is PdfImportException) {
                e.message
              } else {
                "Не удалось прочитать PDF. Проверьте файл и убедитесь, что он открывается без пароля."
              }
          status = status.copy(errors = status.errors + 1)
        }
        // In merge mode the draft is built after the loop; per-file drafts are added only when
        // they are non-empty and under the limit.
        if (merge) {
          mergedDuplicates += fileDuplicates
        } else if (!limitHit && codes.isNotEmpty()) {
          drafts.add(PdfDraft(name, codes.values.toList(), fileDuplicates))
        }
        // filePage was set by the onPage call that hit the limit, so it records the page where the
        // limit was reached.
        if (error != null || emptyPages.isNotEmpty() || failedPages.isNotEmpty() || limitHit) {
          problems.add(
              PdfFileProblem(
                  fileIndex + 1,
                  name,
                  error,
                  emptyPages,
                  failedPages,
                  status.filePage.takeIf { limitHit },
              ))
        }
        status = status.copy(filesProcessed = fileIndex + 1, problems = problems.toList())
        publish(status)
        // Only merge mode stops at the limit; separate files keep being processed.
        if (merge && limitHit) break
      }
      // The whole merged result is discarded if the limit was reached.
      if (merge && !status.limitReached && merged.isNotEmpty()) {
        drafts.add(PdfDraft(firstName, merged.values.toList(), mergedDuplicates))
      }
      drafts
    }

/**
 * Sizes are compared as points, as the mm × 72 / 25.4 conversion rounded up assumes, using the
 * short and long sides so orientation does not matter. For example, A4 becomes 596 × 842, so a 595
 * × 842 page gets 500. A short side of zero or less, or anything larger than A4, gives 0.
 */
private fun pageLimitFor(width: Int, height: Int): Int {
  fun fits(shortSide: Int, longSide: Int, width: Int, height: Int) =
      shortSide > 0 && shortSide <= ceil(width * 72.0 / 25.4).toInt() &&
          longSide <= ceil(height * 72.0 / 25.4).toInt()

  val shortSide = minOf(width, height)
  val longSide = maxOf(width, height)
  return when {
    fits(shortSide, longSide, 100, 100) -> 3_000
    fits(shortSide, longSide, 150, 150) -> 2_000
    fits(shortSide, longSide, 148, 210) -> 1_000
    fits(shortSide, longSide, 210, 297) -> 500
    else -> 0
  }
}

private suspend fun readPage(
    pdf: PdfRenderer,
    index: Int,
    reader: BarcodeReader,
): List<ScannedCode> {
  pdf.openPage(index).use { page ->
    val targetWidth = ceil(page.width * PDF_SCALE).toInt()
    val targetHeight = ceil(page.height * PDF_SCALE).toInt()
    // At 2.8194444 an A4 page becomes 1678 × 2374 ARGB pixels, about 15.9 MB. The finally block
    // recycles it even when reading fails or is cancelled.
    var bitmap: Bitmap? = null
    try {
      bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
      // Areas the render leaves unpainted read as white instead of transparent.
      bitmap.eraseColor(android.graphics.Color.WHITE)
      val matrix = Matrix()
      matrix.setScale(PDF_SCALE, PDF_SCALE)
      page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
      currentCoroutineContext().ensureActive()
      val results = reader.read(bitmap)
      return results.mapNotNull { result ->
          if (result.error != null) return@mapNotNull null
          if (result.format != BarcodeReader.Format.DATA_MATRIX) return@mapNotNull null
          // "]d2" is the symbology identifier of GS1 DataMatrix; other DataMatrix variants are
          // dropped.
          if (result.symbologyIdentifier != "]d2") return@mapNotNull null
          val raw = result.bytes ?: return@mapNotNull null
          if (raw.isEmpty()) return@mapNotNull null
          val text = raw.strictUtf8() ?: return@mapNotNull null
          val code = makeScannedCode(0L, text, raw)
          val identification =
              try {
                // A code with no identification code is skipped instead of failing the page.
                code.chzIdentificationCode()
              } catch (ignored: IllegalArgumentException) {
                return@mapNotNull null
              }
          // Whatever follows the leading GS and the identification code must be the crypto tail.
          val tail = text.removePrefix("\u001D").substring(identification.length)
          if (!tail.hasCryptoTail()) {
            return@mapNotNull null
          }
          code.copy(decoder = "ZXing-C++ / PDF")
        }
    } finally {
      bitmap?.recycle()
    }
  }
}

private fun String.hasCryptoTail(): Boolean {
  if (!startsWith('\u001D')) return false
  val fields = drop(1).split('\u001D')
  return when (fields.size) {
    1 -> fields[0].startsWith("93") && fields[0].length > 2
    2 ->
        fields[0].startsWith("91") && fields[0].length > 2 &&
            fields[1].startsWith("92") && fields[1].length > 2
    else -> false
  }
}
