/*
 * Sets up the app's single Compose screen. It enables edge-to-edge drawing, takes two view models
 * from the activity's ViewModelProvider, and passes both, along with the activity itself, to
 * ScannerScreen inside CollectionTheme.
 */
package ru.welronia.markscanner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import ru.welronia.markscanner.ui.theme.CollectionTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // ViewModelProvider(this) scopes both models to the activity, so a configuration change
        // such as rotation reuses the same instances and their state.
        val model = ViewModelProvider(this)[ScannerViewModel::class.java]
        val chzAuthModel = ViewModelProvider(this)[ChzAuthViewModel::class.java]
        setContent {
            // Тёмные иконки строки состояния и панели навигации. SideEffect
            // переприменяется при каждой рекомпозиции.
            SideEffect {
                // The controller is fetched from the live window on each run, so the light-bar
                // flags are set again even if something else changed them.
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = true
                insetsController.isAppearanceLightNavigationBars = true
            }
            CollectionTheme {
                ScannerScreen(this@MainActivity, model, chzAuthModel)
            }
        }
    }
}
