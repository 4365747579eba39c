/*
 * Immutable bundle of every input a text layout takes. As a data class, two instances are equal
 * only when all ten fields are equal, including density and constraints.
 */
package unnamed

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density

data class TextLayoutInput(
    val text: AnnotatedString,
    val style: TextStyle,
    val placeholders: List<AnnotatedString.Range<Placeholder>>,
    val maxLines: Int,
    val softWrap: Boolean,
    val overflow: TextOverflow,
    val density: Density,
    val layoutDirection: TextLayoutDirection,
    val fontFamilyResolver: FontFamily.Resolver,
    val constraints: LayoutConstraints,
)
