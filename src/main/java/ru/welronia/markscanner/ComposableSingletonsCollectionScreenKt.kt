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

@Suppress("SpellCheckingInspection")
object `ComposableSingletons$CollectionScreenKt` {
    /**
     * A RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
     * passed straight to them. Several entries below show the same text but are separate
     * instances, so editing one leaves the others unchanged.
     */
    private var `lambda$-1178533408`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var `lambda$-1223750105`: @Composable RowScope.() -> Unit = {
        Text("Выбрать PDF")
    }

    /**
     * No receiver: this shape fits icon, title and text slots, which take a plain composable.
     */
    private var `lambda$-123040440`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Delete)
    }

    private var `lambda$-1315361507`: @Composable RowScope.() -> Unit = {
        Text("Разрешить камеру")
    }

    /**
     * The 10 dp spacer keeps the glyph off the label. This primary action uses titleMedium, one
     * step larger than titleSmall in the entry below.
     */
    private var `lambda$-1326268427`: @Composable RowScope.() -> Unit = {
        ActionGlyph(CollectionAction.Scan)
        Spacer(Modifier.width(10.dp))
        Text("Сканировать", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Same glyph, spacer and text layout as the scan entry, with the smaller titleSmall style, so
     * the two read as a pair of different weight.
     */
    private var `lambda$-1356198693`: @Composable RowScope.() -> Unit = {
        ActionGlyph(CollectionAction.Add)
        Spacer(Modifier.width(10.dp))
        Text("Новая сборка", style = MaterialTheme.typography.titleSmall)
    }

    private var `lambda$-1453188527`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var `lambda$-1467904721`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.More)
    }

    private var `lambda$-1502009286`: @Composable RowScope.() -> Unit = {
        Text("Объединить")
    }

    private var `lambda$-1550494532`: @Composable () -> Unit = {
        SettingsGlyph()
    }

    private var `lambda$-1609450209`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var `lambda$-1619734866`: @Composable () -> Unit = {
        Text("Название новой сборки")
    }

    private var `lambda$-1643674754`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    private var `lambda$-1726785469`: @Composable () -> Unit = {
        Text("Удалить выбранные коды?")
    }

    private var `lambda$-1810246165`: @Composable () -> Unit = {
        Text("Удалить")
    }

    private var `lambda$-1811135510`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var `lambda$-1822891298`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    private var `lambda$-1823032490`: @Composable RowScope.() -> Unit = {
        Text("Копировать")
    }

    private var `lambda$-1876788660`: @Composable () -> Unit = {
        Text("Название")
    }

    private var `lambda$-1911611547`: @Composable () -> Unit = {
        Text("Удалить сборку?")
    }

    private var `lambda$-1958160424`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Delete)
    }

    /**
     * fillMaxSize with center alignment puts the loading message in the middle of whatever area
     * the slot gives it, not at the top-left corner.
     */
    private var `lambda$-1983243673`: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Загрузка настроек…")
        }
    }

    private var `lambda$-2029646618`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var `lambda$-2040367010`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The error color marks this choice as deleting data. The delete and reset entries below use
     * the same color.
     */
    private var `lambda$-2064406247`: @Composable () -> Unit = {
        Text("Удалить сборку", color = MaterialTheme.colorScheme.error)
    }

    private var `lambda$-224276766`: @Composable RowScope.() -> Unit = {
        Text("Создать")
    }

    private var `lambda$-310600660`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Search)
    }

    private var `lambda$-316699806`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    private var `lambda$-352380197`: @Composable () -> Unit = {
        Text("Переименовать")
    }

    private var `lambda$-360370089`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Share)
    }

    private var `lambda$-392236777`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.More)
    }

    private var `lambda$-747616607`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var `lambda$-864951867`: @Composable () -> Unit = {
        Text("Удалить сборку?")
    }

    /**
     * labelLarge is set explicitly, so this text keeps that style even where the surrounding slot
     * uses a different default.
     */
    private var `lambda$-867237627`: @Composable RowScope.() -> Unit = {
        Text("Сброс", style = MaterialTheme.typography.labelLarge)
    }

    private var `lambda$-903966028`: @Composable () -> Unit = {
        Text("Переименовать")
    }

    /**
     * The AnimatedVisibilityScope receiver fits AnimatedVisibility content, so the bar can fade or
     * slide in and out. With no progress value the indicator is indeterminate, and fillMaxWidth
     * stretches it across the container.
     */
    private var `lambda$-951149768`: @Composable AnimatedVisibilityScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    private var `lambda$1191081383`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The Box centers the 28 dp glyph within whatever size the slot gives it.
     */
    private var `lambda$121557850`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            CollectionGlyph(Modifier.size(28.dp))
        }
    }

    private var `lambda$1222151878`: @Composable () -> Unit = {
        Text("Импорт из PDF")
    }

    private var `lambda$1403487076`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var `lambda$1406527418`: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    private var `lambda$1521522147`: @Composable () -> Unit = {
        Text("Новая сборка")
    }

    /**
     * Sample text shown while the name field is empty. It is never used as a default value.
     */
    private var `lambda$1553298154`: @Composable () -> Unit = {
        Text("Например, Приёмка товара")
    }

    private var `lambda$1621998184`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var `lambda$1635754138`: @Composable () -> Unit = {
        Text("После создания откроется рабочее пространство сборки.")
    }

    private var `lambda$174569074`: @Composable () -> Unit = {
        Text("Экспорт")
    }

    private var `lambda$1847864428`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * bodyMedium keeps this hint smaller than the search field's title text.
     */
    private var `lambda$1895041707`: @Composable () -> Unit = {
        Text("Поиск по коду", style = MaterialTheme.typography.bodyMedium)
    }

    private var `lambda$1952438948`: @Composable () -> Unit = {
        Text("Название сборки")
    }

    private var `lambda$1987261835`: @Composable () -> Unit = {
        Text("Название сборки")
    }

    private var `lambda$2020985878`: @Composable RowScope.() -> Unit = {
        Text("Снять все")
    }

    private var `lambda$206640035`: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    private var `lambda$2138761955`: @Composable RowScope.() -> Unit = {
        ActionGlyph(CollectionAction.Sort)
    }

    private var `lambda$226658270`: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = MaterialTheme.colorScheme.error)
    }

    private var `lambda$527629528`: @Composable RowScope.() -> Unit = {
        Text("К сборкам")
    }

    private var `lambda$528430635`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private var `lambda$593328143`: @Composable () -> Unit = {
        ActionGlyph(CollectionAction.Export)
    }

    private var `lambda$900923235`: @Composable RowScope.() -> Unit = {
        Text("Настройки приложения")
    }

    private var `lambda$939702413`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    private var `lambda$972570275`: @Composable RowScope.() -> Unit = {
        Text("Получить")
    }

    private var `lambda$989377363`: @Composable RowScope.() -> Unit = {
        Text("Сбросить данные", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Each getter returns the stored instance without wrapping it. Repeated calls therefore give a
     * reference-equal value, which is what keeps recomposition skipping possible. The backing
     * properties are private and nothing in this object reassigns them, so the value a caller gets
     * stays fixed for the whole process.
     */
    fun `getLambda$_1178533408$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1178533408`
    }

    fun `getLambda$_1223750105$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1223750105`
    }

    fun `getLambda$_123040440$app`(): @Composable () -> Unit {
        return `lambda$-123040440`
    }

    fun `getLambda$_1315361507$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1315361507`
    }

    fun `getLambda$_1326268427$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1326268427`
    }

    fun `getLambda$_1356198693$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1356198693`
    }

    fun `getLambda$_1453188527$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1453188527`
    }

    fun `getLambda$_1467904721$app`(): @Composable () -> Unit {
        return `lambda$-1467904721`
    }

    fun `getLambda$_1502009286$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1502009286`
    }

    fun `getLambda$_1550494532$app`(): @Composable () -> Unit {
        return `lambda$-1550494532`
    }

    fun `getLambda$_1609450209$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1609450209`
    }

    fun `getLambda$_1619734866$app`(): @Composable () -> Unit {
        return `lambda$-1619734866`
    }

    fun `getLambda$_1643674754$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1643674754`
    }

    fun `getLambda$_1726785469$app`(): @Composable () -> Unit {
        return `lambda$-1726785469`
    }

    fun `getLambda$_1810246165$app`(): @Composable () -> Unit {
        return `lambda$-1810246165`
    }

    fun `getLambda$_1811135510$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1811135510`
    }

    fun `getLambda$_1822891298$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1822891298`
    }

    fun `getLambda$_1823032490$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-1823032490`
    }

    fun `getLambda$_1876788660$app`(): @Composable () -> Unit {
        return `lambda$-1876788660`
    }

    fun `getLambda$_1911611547$app`(): @Composable () -> Unit {
        return `lambda$-1911611547`
    }

    fun `getLambda$_1958160424$app`(): @Composable () -> Unit {
        return `lambda$-1958160424`
    }

    fun `getLambda$_1983243673$app`(): @Composable () -> Unit {
        return `lambda$-1983243673`
    }

    fun `getLambda$_2029646618$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-2029646618`
    }

    fun `getLambda$_2040367010$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-2040367010`
    }

    fun `getLambda$_2064406247$app`(): @Composable () -> Unit {
        return `lambda$-2064406247`
    }

    fun `getLambda$_224276766$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-224276766`
    }

    fun `getLambda$_310600660$app`(): @Composable () -> Unit {
        return `lambda$-310600660`
    }

    fun `getLambda$_316699806$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-316699806`
    }

    fun `getLambda$_352380197$app`(): @Composable () -> Unit {
        return `lambda$-352380197`
    }

    fun `getLambda$_360370089$app`(): @Composable () -> Unit {
        return `lambda$-360370089`
    }

    fun `getLambda$_392236777$app`(): @Composable () -> Unit {
        return `lambda$-392236777`
    }

    fun `getLambda$_747616607$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-747616607`
    }

    fun `getLambda$_864951867$app`(): @Composable () -> Unit {
        return `lambda$-864951867`
    }

    fun `getLambda$_867237627$app`(): @Composable RowScope.() -> Unit {
        return `lambda$-867237627`
    }

    fun `getLambda$_903966028$app`(): @Composable () -> Unit {
        return `lambda$-903966028`
    }

    fun `getLambda$_951149768$app`(): @Composable AnimatedVisibilityScope.() -> Unit {
        return `lambda$-951149768`
    }

    fun `getLambda$1191081383$app`(): @Composable RowScope.() -> Unit {
        return `lambda$1191081383`
    }

    fun `getLambda$121557850$app`(): @Composable () -> Unit {
        return `lambda$121557850`
    }

    fun `getLambda$1222151878$app`(): @Composable () -> Unit {
        return `lambda$1222151878`
    }

    fun `getLambda$1403487076$app`(): @Composable RowScope.() -> Unit {
        return `lambda$1403487076`
    }

    fun `getLambda$1406527418$app`(): @Composable RowScope.() -> Unit {
        return `lambda$1406527418`
    }

    fun `getLambda$1521522147$app`(): @Composable () -> Unit {
        return `lambda$1521522147`
    }

    fun `getLambda$1553298154$app`(): @Composable () -> Unit {
        return `lambda$1553298154`
    }

    fun `getLambda$1621998184$app`(): @Composable RowScope.() -> Unit {
        return `lambda$1621998184`
    }

    fun `getLambda$1635754138$app`(): @Composable () -> Unit {
        return `lambda$1635754138`
    }

    fun `getLambda$174569074$app`(): @Composable () -> Unit {
        return `lambda$174569074`
    }

    fun `getLambda$1847864428$app`(): @Composable RowScope.() -> Unit {
        return `lambda$1847864428`
    }

    fun `getLambda$1895041707$app`(): @Composable () -> Unit {
        return `lambda$1895041707`
    }

    fun `getLambda$1952438948$app`(): @Composable () -> Unit {
        return `lambda$1952438948`
    }

    fun `getLambda$1987261835$app`(): @Composable () -> Unit {
        return `lambda$1987261835`
    }

    fun `getLambda$2020985878$app`(): @Composable RowScope.() -> Unit {
        return `lambda$2020985878`
    }

    fun `getLambda$206640035$app`(): @Composable RowScope.() -> Unit {
        return `lambda$206640035`
    }

    fun `getLambda$2138761955$app`(): @Composable RowScope.() -> Unit {
        return `lambda$2138761955`
    }

    fun `getLambda$226658270$app`(): @Composable RowScope.() -> Unit {
        return `lambda$226658270`
    }

    fun `getLambda$527629528$app`(): @Composable RowScope.() -> Unit {
        return `lambda$527629528`
    }

    fun `getLambda$528430635$app`(): @Composable RowScope.() -> Unit {
        return `lambda$528430635`
    }

    fun `getLambda$593328143$app`(): @Composable () -> Unit {
        return `lambda$593328143`
    }

    fun `getLambda$900923235$app`(): @Composable RowScope.() -> Unit {
        return `lambda$900923235`
    }

    fun `getLambda$939702413$app`(): @Composable RowScope.() -> Unit {
        return `lambda$939702413`
    }

    fun `getLambda$972570275$app`(): @Composable RowScope.() -> Unit {
        return `lambda$972570275`
    }

    fun `getLambda$989377363$app`(): @Composable RowScope.() -> Unit {
        return `lambda$989377363`
    }
}
