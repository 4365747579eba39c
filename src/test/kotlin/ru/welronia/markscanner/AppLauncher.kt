package ru.welronia.markscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking

private val launched = mutableListOf<ActivityScenario<Activity>>()

/** Starts the app as a launcher does: the manifest's MAIN / LAUNCHER activity. */
internal fun launchApp(): ActivityScenario<Activity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.packageName)
    val component = requireNotNull(context.packageManager.resolveActivity(intent, 0)) {
        "The manifest has no launcher activity."
    }.activityInfo
    return ActivityScenario.launch<Activity>(intent.setClassName(component.packageName, component.name))
        .also { launched += it }
}

/** The texts on screen, in layout order, one per line. */
internal fun SemanticsNode.screenTexts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)) +
        children.flatMap { it.screenTexts() }

/** The app's own database, as the app opens it. */
internal fun appDatabase(): MarkDatabase = MarkDatabase.get(ApplicationProvider.getApplicationContext())

/** A collection stored through the app's DAO, with the given codes scanned into it. */
internal fun seedCollection(name: String, vararg codes: String, createdAt: Long = System.currentTimeMillis()): Long = runBlocking {
    val dao = appDatabase().scannerDao()
    val id = dao.createSession(ScanSession(name = name, createdAt = createdAt))
    codes.forEach { dao.record(makeScannedCode(id, it, it.toByteArray())) }
    id
}

/** A GS1 code of DataMatrix form: GTIN, serial, GS, crypto tail. */
internal fun gs1Code(serial: String): String = "0104650000000012" + "21" + serial + "\u001D" + "93Ab1C"

/**
 * Closes the activities a test started. Robolectric keeps statics between tests, so the database
 * is closed and its instance forgotten too, and so is the view-model factory that holds the
 * Application (ChzAuthViewModel is made by it).
 */
internal fun closeApp() {
    val scenarios = launched.toList()
    launched.clear()
    scenarios.forEach { it.close() }
    val field = MarkDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as MarkDatabase?)?.close()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

internal fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.awaitNoText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
