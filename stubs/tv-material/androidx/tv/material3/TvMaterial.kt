// Stand-in for androidx.tv:tv-material, which no registry here serves: only the members that the
// app calls, each handing on to androidx.compose.material3. A focused control gets a white border,
// as a TV needs to show where the D-pad is.
package androidx.tv.material3

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Forwards each TV call to the androidx.compose.material3 component with a fixed dark color
 * scheme; Button and Card share one interaction source between the control and focusBorder, so
 * focus draws a 3dp white border instead of the focus scaling that the TV library's controls
 * apply.
 */
@Composable
fun MaterialTheme(content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = darkColorScheme(), content = content)

object ButtonDefaults {
    // Returns the shape unchanged, whereas the TV library's ButtonDefaults.shape builds a
    // ButtonShape with separate shapes per state.
    fun shape(shape: Shape): Shape = shape

    @Composable
    fun colors(containerColor: Color): ButtonColors =
        androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = containerColor)
}

@Composable
private fun focusBorder(interactionSource: MutableInteractionSource, shape: Shape): Modifier {
    val focused by interactionSource.collectIsFocusedAsState()
    return if (focused) Modifier.border(3.dp, Color.White, shape) else Modifier
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = androidx.compose.material3.ButtonDefaults.shape,
    colors: ButtonColors = androidx.compose.material3.ButtonDefaults.buttonColors(
        containerColor = Color(0xFF2B2D30),
        contentColor = Color.White,
    ),
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.then(focusBorder(interactionSource, shape)),
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        interactionSource = interactionSource,
        content = content,
    )
}

@Composable
fun Card(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val shape = CardDefaults.shape
    androidx.compose.material3.Card(
        onClick = onClick,
        modifier = modifier.then(focusBorder(interactionSource, shape)),
        shape = shape,
        interactionSource = interactionSource,
        content = content,
    )
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = fontFamily,
    letterSpacing = letterSpacing,
    overflow = overflow,
    maxLines = maxLines,
)
