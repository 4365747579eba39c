/*
 * Holds the fixed composable pieces that a collection screen plugs into Material3 slots: button
 * contents, dialog titles, text field labels and placeholders, menu item texts, glyphs and a
 * progress bar. Each piece is built once as a lambda in a private property, and a matching getter
 * hands it out unchanged, so callers never build their own. The lambda's receiver type decides
 * where it fits: RowScope for button content, no receiver for plain slots, and
 * AnimatedVisibilityScope for animated content. The object keeps no state besides these
 * properties, and the getters may be called in any order.
 */
package ru.welronia.markscanner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a Kotlin object, this is created once, on first access, and all its properties are
 * initialized then, in declaration order, before any getter returns.
 */
object CollectionScreenParts {
    /**
     * A RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
     * passed straight to them. Several entries below show the same text but are separate
     * instances, so editing one leaves the others unchanged.
     */
    private var createSessionCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * A plain Text with no style or color takes both from what the enclosing slot provides, and so
     * do the other unstyled labels here.
     */
    private var pdfImportPickLabel: @Composable RowScope.() -> Unit = {
        Text("Выбрать PDF")
    }

    /**
     * No receiver: this shape fits icon, title and text slots, which take a plain composable.
     */
    private var selectionDeleteGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Delete)
    }

    private var allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text("Разрешить камеру")
    }

    /**
     * The 10 dp spacer keeps the glyph off the label. This primary action uses titleMedium, one
     * step larger than titleSmall in the entry below.
     */
    private var scanLabel: @Composable RowScope.() -> Unit = {
        ActionGlyph(CollectionAction.Scan)
        Spacer(Modifier.width(10.dp))
        Text("Сканировать", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Same glyph, spacer and text layout as the scan entry, with the smaller titleSmall style, so
     * the two read as a pair of different weight.
     */
    private var newSessionLabel: @Composable RowScope.() -> Unit = {
        ActionGlyph(CollectionAction.Add)
        Spacer(Modifier.width(10.dp))
        Text("Новая сборка", style = MaterialTheme.typography.titleSmall)
    }

    /**
     * This entry, deleteLabel, deleteCodesConfirmLabel and batchDeleteConfirmLabel show the same
     * word in the same way, yet they are four separate lambdas, so the values returned by their
     * getters are never reference-equal to each other.
     */
    private var batchDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    /**
     * This draws the same More glyph as codeMenuGlyph but is its own instance, so changing the
     * action shown here affects only callers of this entry's getter.
     */
    private var sessionMenuGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.More)
    }

    private var mergeLabel: @Composable RowScope.() -> Unit = {
        Text("Объединить")
    }

    /**
     * SettingsGlyph is called without a modifier, unlike CollectionGlyph further down, which gets
     * an explicit 28 dp size.
     */
    private var settingsGlyph: @Composable () -> Unit = {
        SettingsGlyph()
    }

    private var renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The label, placeholder and supporting text for creating a session are three separate
     * entries, each filling its own slot, so changing one does not touch the others.
     */
    private var createSessionNameLabel: @Composable () -> Unit = {
        Text("Название новой сборки")
    }

    private var retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    private var deleteCodesTitle: @Composable () -> Unit = {
        Text("Удалить выбранные коды?")
    }

    /**
     * Unlike deleteSessionMenuLabel, this menu text has no error color and shows the default
     * content color of its slot.
     */
    private var deleteCodeMenuLabel: @Composable () -> Unit = {
        Text("Удалить")
    }

    private var pdfImportCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var backLabel: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    private var copySelectionLabel: @Composable RowScope.() -> Unit = {
        Text("Копировать")
    }

    private var renameNameLabel: @Composable () -> Unit = {
        Text("Название")
    }

    /**
     * This has the same title text as deleteSessionPromptTitle, but the two are independent, so
     * rewording one leaves the other prompt unchanged.
     */
    private var deleteSessionTitle: @Composable () -> Unit = {
        Text("Удалить сборку?")
    }

    /**
     * This shows the same Delete glyph as selectionDeleteGlyph, kept as a separate instance.
     */
    private var deleteCodeMenuGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Delete)
    }

    /**
     * fillMaxSize with center alignment puts the loading message in the middle of whatever area
     * the slot gives it, not at the top-left corner.
     */
    private var settingsLoadingText: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Загрузка настроек…")
        }
    }

    private var deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var deleteSessionCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The error color marks this choice as deleting data. The delete and reset entries below use
     * the same color.
     */
    private var deleteSessionMenuLabel: @Composable () -> Unit = {
        Text("Удалить сборку", color = MaterialTheme.colorScheme.error)
    }

    private var createSessionConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Создать")
    }

    private var searchGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Search)
    }

    private var codeDetailsCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    private var renameTitle: @Composable () -> Unit = {
        Text("Переименовать")
    }

    private var shareGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Share)
    }

    private var codeMenuGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.More)
    }

    private var mergeCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var deleteSessionPromptTitle: @Composable () -> Unit = {
        Text("Удалить сборку?")
    }

    /**
     * labelLarge is set explicitly, so this text keeps that style even where the surrounding slot
     * uses a different default.
     */
    private var resetInfoLabel: @Composable RowScope.() -> Unit = {
        Text("Сброс", style = MaterialTheme.typography.labelLarge)
    }

    private var renameMenuLabel: @Composable () -> Unit = {
        Text("Переименовать")
    }

    /**
     * The AnimatedVisibilityScope receiver fits AnimatedVisibility content, so the bar can fade or
     * slide in and out. With no progress value the indicator is indeterminate, and fillMaxWidth
     * stretches it across the container.
     */
    private var busyProgressIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private var batchDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The Box centers the 28 dp glyph within whatever size the slot gives it.
     */
    private var collectionGlyph: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Only the glyph is sized. The Box has no modifier, so it wraps the glyph and centers
            // it only when the slot's minimum size is larger than 28 dp.
            CollectionGlyph(Modifier.size(28.dp))
        }
    }

    private var importPdfLabel: @Composable () -> Unit = {
        Text("Импорт из PDF")
    }

    private var deleteCodesConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    /**
     * The title text matches the text in newSessionLabel, but it has no glyph and no explicit
     * style, so it takes the style of the slot it is placed in.
     */
    private var createSessionTitle: @Composable () -> Unit = {
        Text("Новая сборка")
    }

    /**
     * Sample text shown while the name field is empty. It is never used as a default value.
     */
    private var createSessionNamePlaceholder: @Composable () -> Unit = {
        Text("Например, Приёмка товара")
    }

    private var deleteCodesCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * This is a single Text with no maxLines, so a narrow slot wraps the sentence onto more lines
     * instead of cutting it off.
     */
    private var createSessionSupportingText: @Composable () -> Unit = {
        Text("После создания откроется рабочее пространство сборки.")
    }

    private var exportLabel: @Composable () -> Unit = {
        Text("Экспорт")
    }

    private var exportCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * bodyMedium keeps this hint smaller than the search field's title text.
     */
    private var searchPlaceholder: @Composable () -> Unit = {
        Text("Поиск по коду", style = MaterialTheme.typography.bodyMedium)
    }

    /**
     * The title and the field label below show identical text as two independent lambdas.
     */
    private var mergeTitle: @Composable () -> Unit = {
        Text("Название сборки")
    }

    private var mergeNameLabel: @Composable () -> Unit = {
        Text("Название сборки")
    }

    private var clearSelectionLabel: @Composable RowScope.() -> Unit = {
        Text("Снять все")
    }

    private var renameSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    /**
     * This is the only glyph with a RowScope receiver, so it fits a button content slot rather
     * than an icon slot that takes a plain composable.
     */
    private var sortGlyph: @Composable RowScope.() -> Unit = {
        ActionGlyph(CollectionAction.Sort)
    }

    /**
     * This uses the theme's error color, while deleteCodesConfirmLabel and
     * batchDeleteConfirmLabel, which show the same word, keep the default content color of their
     * buttons.
     */
    private var deleteSessionConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = MaterialTheme.colorScheme.error)
    }

    private var backToSessionsLabel: @Composable RowScope.() -> Unit = {
        Text("К сборкам")
    }

    private var resetInfoCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var exportGlyph: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Export)
    }

    private var appSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Настройки приложения")
    }

    private var batchDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var fetchInfoLabel: @Composable RowScope.() -> Unit = {
        Text("Получить")
    }

    /**
     * Of the three reset entries, only this confirm label has the error color. resetInfoLabel sets
     * only a style, and resetInfoCancelLabel sets neither.
     */
    private var resetInfoConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить данные", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Each getter returns the stored instance without wrapping it. Repeated calls therefore give a
     * reference-equal value, which is what keeps recomposition skipping possible. The backing
     * properties are private and nothing in this object reassigns them, so the value a caller gets
     * stays fixed for the whole process.
     */
    fun getCreateSessionCancelLabel(): @Composable RowScope.() -> Unit {
        return createSessionCancelLabel
    }

    fun getPdfImportPickLabel(): @Composable RowScope.() -> Unit {
        return pdfImportPickLabel
    }

    fun getSelectionDeleteGlyph(): @Composable () -> Unit {
        return selectionDeleteGlyph
    }

    fun getAllowCameraLabel(): @Composable RowScope.() -> Unit {
        return allowCameraLabel
    }

    fun getScanLabel(): @Composable RowScope.() -> Unit {
        // The returned lambda emits the glyph, the spacer and the text, so a button given this
        // content shows all three in one row.
        return scanLabel
    }

    fun getNewSessionLabel(): @Composable RowScope.() -> Unit {
        return newSessionLabel
    }

    fun getBatchDeleteLabel(): @Composable RowScope.() -> Unit {
        return batchDeleteLabel
    }

    /**
     * This returns a different instance from getCodeMenuGlyph, so the two results are not
     * reference-equal even though both draw the More glyph.
     */
    fun getSessionMenuGlyph(): @Composable () -> Unit {
        return sessionMenuGlyph
    }

    fun getMergeLabel(): @Composable RowScope.() -> Unit {
        return mergeLabel
    }

    fun getSettingsGlyph(): @Composable () -> Unit {
        return settingsGlyph
    }

    fun getRenameCancelLabel(): @Composable RowScope.() -> Unit {
        return renameCancelLabel
    }

    fun getCreateSessionNameLabel(): @Composable () -> Unit {
        return createSessionNameLabel
    }

    fun getRetryLabel(): @Composable RowScope.() -> Unit {
        return retryLabel
    }

    fun getDeleteCodesTitle(): @Composable () -> Unit {
        return deleteCodesTitle
    }

    fun getDeleteCodeMenuLabel(): @Composable () -> Unit {
        return deleteCodeMenuLabel
    }

    fun getPdfImportCancelLabel(): @Composable RowScope.() -> Unit {
        return pdfImportCancelLabel
    }

    fun getBackLabel(): @Composable RowScope.() -> Unit {
        return backLabel
    }

    fun getCopySelectionLabel(): @Composable RowScope.() -> Unit {
        return copySelectionLabel
    }

    fun getRenameNameLabel(): @Composable () -> Unit {
        return renameNameLabel
    }

    fun getDeleteSessionTitle(): @Composable () -> Unit {
        return deleteSessionTitle
    }

    fun getDeleteCodeMenuGlyph(): @Composable () -> Unit {
        return deleteCodeMenuGlyph
    }

    fun getSettingsLoadingText(): @Composable () -> Unit {
        return settingsLoadingText
    }

    fun getDeleteLabel(): @Composable RowScope.() -> Unit {
        return deleteLabel
    }

    fun getDeleteSessionCancelLabel(): @Composable RowScope.() -> Unit {
        return deleteSessionCancelLabel
    }

    fun getDeleteSessionMenuLabel(): @Composable () -> Unit {
        return deleteSessionMenuLabel
    }

    fun getCreateSessionConfirmLabel(): @Composable RowScope.() -> Unit {
        return createSessionConfirmLabel
    }

    fun getSearchGlyph(): @Composable () -> Unit {
        return searchGlyph
    }

    fun getCodeDetailsCloseLabel(): @Composable RowScope.() -> Unit {
        return codeDetailsCloseLabel
    }

    fun getRenameTitle(): @Composable () -> Unit {
        return renameTitle
    }

    fun getShareGlyph(): @Composable () -> Unit {
        return shareGlyph
    }

    fun getCodeMenuGlyph(): @Composable () -> Unit {
        return codeMenuGlyph
    }

    fun getMergeCancelLabel(): @Composable RowScope.() -> Unit {
        return mergeCancelLabel
    }

    fun getDeleteSessionPromptTitle(): @Composable () -> Unit {
        return deleteSessionPromptTitle
    }

    fun getResetInfoLabel(): @Composable RowScope.() -> Unit {
        return resetInfoLabel
    }

    fun getRenameMenuLabel(): @Composable () -> Unit {
        return renameMenuLabel
    }

    /**
     * The returned lambda needs an AnimatedVisibilityScope receiver, which AnimatedVisibility's
     * content slot supplies. It cannot be dropped into a plain or RowScope slot.
     */
    fun getBusyProgressIndicator(): @Composable AnimatedVisibilityScope.() -> Unit {
        return busyProgressIndicator
    }

    fun getBatchDeleteCancelLabel(): @Composable RowScope.() -> Unit {
        return batchDeleteCancelLabel
    }

    fun getCollectionGlyph(): @Composable () -> Unit {
        return collectionGlyph
    }

    fun getImportPdfLabel(): @Composable () -> Unit {
        return importPdfLabel
    }

    fun getDeleteCodesConfirmLabel(): @Composable RowScope.() -> Unit {
        return deleteCodesConfirmLabel
    }

    fun getDoneLabel(): @Composable RowScope.() -> Unit {
        return doneLabel
    }

    fun getCreateSessionTitle(): @Composable () -> Unit {
        return createSessionTitle
    }

    fun getCreateSessionNamePlaceholder(): @Composable () -> Unit {
        return createSessionNamePlaceholder
    }

    fun getDeleteCodesCancelLabel(): @Composable RowScope.() -> Unit {
        return deleteCodesCancelLabel
    }

    fun getCreateSessionSupportingText(): @Composable () -> Unit {
        return createSessionSupportingText
    }

    fun getExportLabel(): @Composable () -> Unit {
        return exportLabel
    }

    fun getExportCancelLabel(): @Composable RowScope.() -> Unit {
        return exportCancelLabel
    }

    fun getSearchPlaceholder(): @Composable () -> Unit {
        return searchPlaceholder
    }

    fun getMergeTitle(): @Composable () -> Unit {
        return mergeTitle
    }

    fun getMergeNameLabel(): @Composable () -> Unit {
        return mergeNameLabel
    }

    fun getClearSelectionLabel(): @Composable RowScope.() -> Unit {
        return clearSelectionLabel
    }

    fun getRenameSaveLabel(): @Composable RowScope.() -> Unit {
        return renameSaveLabel
    }

    /**
     * Unlike every other glyph getter here, this one returns a RowScope lambda, so it can only be
     * invoked where a RowScope receiver is available.
     */
    fun getSortGlyph(): @Composable RowScope.() -> Unit {
        return sortGlyph
    }

    fun getDeleteSessionConfirmLabel(): @Composable RowScope.() -> Unit {
        return deleteSessionConfirmLabel
    }

    fun getBackToSessionsLabel(): @Composable RowScope.() -> Unit {
        return backToSessionsLabel
    }

    fun getResetInfoCancelLabel(): @Composable RowScope.() -> Unit {
        return resetInfoCancelLabel
    }

    fun getExportGlyph(): @Composable () -> Unit {
        return exportGlyph
    }

    fun getAppSettingsLabel(): @Composable RowScope.() -> Unit {
        return appSettingsLabel
    }

    fun getBatchDeleteConfirmLabel(): @Composable RowScope.() -> Unit {
        return batchDeleteConfirmLabel
    }

    fun getFetchInfoLabel(): @Composable RowScope.() -> Unit {
        return fetchInfoLabel
    }

    fun getResetInfoConfirmLabel(): @Composable RowScope.() -> Unit {
        return resetInfoConfirmLabel
    }
}
