package ru.welronia.markscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Starts the app as a launcher does: the manifest's MAIN / LAUNCHER activity. */
internal fun launchApp(): ActivityScenario<Activity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.packageName)
    val component = requireNotNull(context.packageManager.resolveActivity(intent, 0)) {
        "The manifest has no launcher activity."
    }.activityInfo
    return ActivityScenario.launch(intent.setClassName(component.packageName, component.name))
}

/** The texts on screen, in layout order, one per line. */
internal fun SemanticsNode.screenTexts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)) +
        children.flatMap { it.screenTexts() }
