/*
 * Renders the progress and outcome of a PDF import from one PdfImportStatus snapshot and hands
 * every action to the caller's callbacks. The screen keeps no state of its own, so each
 * recomposition redraws the counters, the current file's progress, the per-file problems and the
 * created builds from the status it is given. A scrollable list takes the free height while the
 * bottom row of Back/Cancel and Save stays pinned. Both buttons are disabled while status.saving
 * is true, so onBack and onSave cannot fire during a save.
 */
package ru.welronia.markscanner

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.welronia.markscanner.ui.theme.TitaniumButton
import ru.welronia.markscanner.ui.theme.TitaniumSecondaryButton

/**
 * onOpen receives the Long id that is paired with a title in status.results.
 */
@Composable
fun PdfImportScreen(
    status: PdfImportStatus,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(16.dp),
        ) {
            // The headline changes once status.results has any entry, which moves the screen from
            // importing to showing results.
            Text(
                text = if (status.results.isEmpty()) "Импорт из PDF" else "Созданные сборки",
                style = MaterialTheme.typography.headlineSmall,
            )

            // weight(1f) gives the list all the height left after the headline and the button row,
            // so a long list never pushes the buttons off screen.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.weight(1f),
            ) {
                // All summary lines share one unkeyed item at the top, so they scroll together
                // with the problem entries below.
                item {
                    Text("Файлов обработано: ${status.filesProcessed} из ${status.totalFiles}")
                    Text("Страниц обработано: ${status.pagesProcessed} из ${status.totalPages} в прочитанных PDF")
                    Text("Найдено КМ: ${status.found} · Уникальных: ${status.unique}")
                    Text("Дубли: ${status.duplicates} · Ошибки: ${status.errors} · Время: ${status.elapsedSeconds} с")

                    if (status.running) {
                        // A null fileName prints as an empty string rather than the word null.
                        val fileName = status.fileName ?: ""
                        // The determinate bar is used only when the page count is known. With
                        // filePages 3 and filePage 1, it shows 1/3 ≈ 0.33. This check also keeps
                        // the division from using a zero divisor.
                        if (status.filePages > 0) {
                            Text("$fileName · ${status.filePage} из ${status.filePages} страниц")
                            LinearProgressIndicator(
                                progress = { status.filePage.toFloat() / status.filePages },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // While filePages is zero or less, an indeterminate bar stands in for
                            // page progress.
                            Text("Проверяем PDF · $fileName")
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }

                    if (status.limitReached) {
                        Text("Обработка остановлена: достигнут лимит 30 000 уникальных КМ.")
                    }
                    status.message?.let { error ->
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    if (status.saving) {
                        Text("Сохраняем сборки…")
                    }
                }

                // Rows are keyed by problem.index, so indices must be unique, because LazyColumn
                // rejects duplicate keys. Stable keys keep rows matched across status updates.
                items(status.problems, key = { it.index }) { problem ->
                    Text(problem.name, style = MaterialTheme.typography.bodySmall)
                    problem.error?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Page lists are joined with commas, so [2, 5] prints as "2, 5". Empty lists
                    // print no line at all.
                    if (problem.errorPages.isNotEmpty()) {
                        Text("Ошибки на стр. ${problem.errorPages.joinToString(", ")}")
                    }
                    if (problem.emptyPages.isNotEmpty()) {
                        Text("Без КМ: ${problem.emptyPages.joinToString(", ")}")
                    }
                    problem.stoppedAt?.let {
                        Text("Обработка остановлена на стр. $it")
                    }
                }

                // Rows are keyed by the build id held in first. Each pair is destructured so the
                // button opens that id and shows its title.
                items(status.results, key = { it.first }) { (id, title) ->
                    TitaniumSecondaryButton(
                        onClick = { onOpen(id) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(title)
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onBack,
                    enabled = !status.saving,
                ) {
                    // The label reads Back when builds exist or when the import has stopped with
                    // nothing to save. Otherwise, for example while running with no builds, it
                    // reads Cancel. Both labels call the same onBack.
                    Text(if (status.results.isNotEmpty() || (!status.running && !status.canSave)) "Назад" else "Отмена")
                }
                // The Save button is left out entirely rather than disabled when canSave is false.
                if (status.canSave) {
                    TitaniumButton(
                        onClick = onSave,
                        enabled = !status.saving,
                    ) {
                        Text("Сохранить")
                    }
                }
            }
        }
    }
}

/**
 * Home's "Импорт из PDF": the choice to merge the files into one collection, then the system
 * picker for PDF files, whose choice goes to the view model (it refuses more than PDF_FILE_LIMIT).
 */
@Composable
fun PdfImportPicker(viewModel: ScannerViewModel, onClose: () -> Unit) {
    var merge by rememberSaveable { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        onClose()
        if (uris.isNotEmpty()) viewModel.startPdfImport(uris, merge)
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Импорт из PDF") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("До $PDF_FILE_LIMIT PDF-файлов. Из каждого создаётся своя сборка.")
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.toggleable(merge, role = Role.Checkbox) { merge = it },
                ) {
                    Checkbox(checked = merge, onCheckedChange = null)
                    Text("Объединить в одну сборку")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { picker.launch(arrayOf("application/pdf")) }, content = CollectionScreenParts.getPdfImportPickLabel())
        },
        dismissButton = { TextButton(onClick = onClose, content = CollectionScreenParts.getPdfImportCancelLabel()) },
    )
}
