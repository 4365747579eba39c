/*
 * Holds the fixed ARGB palette for the light theme. It has six neutrals plus success, warning and
 * error pairs, each a strong color with a pale surface.
 */
package ru.welronia.markscanner.ui.theme

import androidx.compose.ui.graphics.Color

object TitaniumColors {
    val Background = Color(0xFFF4F5F7)
    val Surface = Color(0xFFFFFFFF)
    val Graphite = Color(0xFF1F2328)
    val Secondary = Color(0xFF68707B)
    val Border = Color(0xFFE0E3E8)
    val Selection = Color(0xFFE8EBEF)

    /**
     * Of the status pairs, only Error and ErrorSurface feed CollectionTheme's scheme.
     */
    val Success = Color(0xFF32714D)
    val SuccessSurface = Color(0xFFEDF5EF)
    val Warning = Color(0xFF75613E)
    val WarningSurface = Color(0xFFF6F2E8)
    val Error = Color(0xFFA84646)
    val ErrorSurface = Color(0xFFFAEEEE)
}
