/*
 * Builds the Material 3 type scale through one helper. Every style shares the SansSerif family and
 * zero letter spacing and differs only in size, line height and weight. CollectionTheme passes
 * this scale to MaterialTheme.
 */
package ru.welronia.markscanner.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Display styles are Medium, and headline styles plus titleLarge and titleMedium are SemiBold.
 * Body styles use the default Normal weight, and labels are Medium except labelLarge, which is
 * SemiBold. Line heights run about 1.3 to 1.5 times the size; for example, bodyLarge is 15 sp text
 * on 22 sp lines.
 */
val Typography =
    Typography(
        displayLarge = titaniumType(size = 40, lineHeight = 48, weight = FontWeight.Medium),
        displayMedium = titaniumType(size = 34, lineHeight = 42, weight = FontWeight.Medium),
        displaySmall = titaniumType(size = 28, lineHeight = 36, weight = FontWeight.Medium),
        headlineLarge = titaniumType(size = 28, lineHeight = 36, weight = FontWeight.SemiBold),
        headlineMedium = titaniumType(size = 24, lineHeight = 32, weight = FontWeight.SemiBold),
        headlineSmall = titaniumType(size = 22, lineHeight = 28, weight = FontWeight.SemiBold),
        titleLarge = titaniumType(size = 22, lineHeight = 28, weight = FontWeight.SemiBold),
        titleMedium = titaniumType(size = 16, lineHeight = 22, weight = FontWeight.SemiBold),
        titleSmall = titaniumType(size = 14, lineHeight = 20, weight = FontWeight.Medium),
        bodyLarge = titaniumType(size = 15, lineHeight = 22),
        bodyMedium = titaniumType(size = 14, lineHeight = 20),
        bodySmall = titaniumType(size = 12, lineHeight = 17),
        labelLarge = titaniumType(size = 13, lineHeight = 18, weight = FontWeight.SemiBold),
        labelMedium = titaniumType(size = 12, lineHeight = 16, weight = FontWeight.Medium),
        labelSmall = titaniumType(size = 11, lineHeight = 15, weight = FontWeight.Medium),
    )

/**
 * Plain Ints become sp, so size 14 gives 14.sp. The line height is an absolute sp value, not a
 * multiplier, and the fixed zero letter spacing replaces Material's tracking for each style.
 */
private fun titaniumType(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
): TextStyle =
    TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
        letterSpacing = 0.sp,
    )
