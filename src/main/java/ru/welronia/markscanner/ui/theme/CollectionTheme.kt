/*
 * Wraps content in a Material 3 theme whose colors, corner shapes and type scale are all fixed
 * rather than chosen at runtime. A composition local for text selection colors is provided first,
 * and MaterialTheme is applied inside it with the private light TitaniumScheme, a rounded Shapes
 * scale and the shared Typography. Any composable reading MaterialTheme under this wrapper gets
 * these values.
 */
package ru.welronia.markscanner.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Takes no parameters besides content, so the look cannot vary per call site.
 */
@Composable
fun CollectionTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = TitaniumColors.Graphite,
            backgroundColor = TitaniumColors.Graphite.copy(alpha = 0.16f),
        ),
    ) {
        // Corner radii rise 6, 10, 12, 16 and 20 dp from extraSmall to extraLarge;
        // InvertedSnackbar reads the 12 dp medium shape.
        MaterialTheme(
            colorScheme = TitaniumScheme,
            shapes = Shapes(
                extraSmall = RoundedCornerShape(6.dp),
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(12.dp),
                large = RoundedCornerShape(16.dp),
                extraLarge = RoundedCornerShape(20.dp),
            ),
            typography = Typography,
            content = content,
        )
    }
}

/**
 * Every container role maps to Selection and every on-container color to Graphite, so tinted areas
 * differ only slightly from the background. A transparent surfaceTint keeps Material 3 from
 * blending primary into elevated surfaces. Among the container levels, Low, Lowest and High are
 * plain white Surface, the default is the grey Background, and Highest is Selection.
 */
private val TitaniumScheme = lightColorScheme(
    primary = TitaniumColors.Graphite,
    onPrimary = Color.White,
    primaryContainer = TitaniumColors.Selection,
    onPrimaryContainer = TitaniumColors.Graphite,
    inversePrimary = Color(0xFFD4D9DF),
    secondary = TitaniumColors.Secondary,
    onSecondary = Color.White,
    secondaryContainer = TitaniumColors.Selection,
    onSecondaryContainer = TitaniumColors.Graphite,
    tertiary = TitaniumColors.Secondary,
    onTertiary = Color.White,
    tertiaryContainer = TitaniumColors.Selection,
    onTertiaryContainer = TitaniumColors.Graphite,
    background = TitaniumColors.Background,
    onBackground = TitaniumColors.Graphite,
    surface = TitaniumColors.Surface,
    onSurface = TitaniumColors.Graphite,
    surfaceVariant = TitaniumColors.Background,
    onSurfaceVariant = TitaniumColors.Secondary,
    surfaceTint = Color.Transparent,
    inverseSurface = TitaniumColors.Graphite,
    inverseOnSurface = Color.White,
    error = TitaniumColors.Error,
    onError = Color.White,
    errorContainer = TitaniumColors.ErrorSurface,
    onErrorContainer = Color(0xFF733333),
    outline = Color(0xFFB8BEC6),
    outlineVariant = TitaniumColors.Border,
    surfaceContainer = TitaniumColors.Background,
    surfaceContainerHigh = TitaniumColors.Surface,
    surfaceContainerHighest = TitaniumColors.Selection,
    surfaceContainerLow = TitaniumColors.Surface,
    surfaceContainerLowest = TitaniumColors.Surface,
)
