/*
 * Draws the brand wordmark as two text runs in a vertically centered row, 5 dp apart, sharing
 * size, spacing and font family but colored differently so the second word stands out.
 */
package ru.landator.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Callers can scale the logo with fontSize and letterSpacing; both go to the two runs alike, so
 * the words stay matched.
 */
@Composable
fun TvBrandLogo(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 26.sp,
    letterSpacing: TextUnit = 3.sp,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "URALSOUND",
            color = TvColors.white,
            fontSize = fontSize,
            fontFamily = michromaFontFamily,
            letterSpacing = letterSpacing,
        )
        // Uses the violet accent, while the first run uses white.
        Text(
            text = "FM",
            color = TvColors.violet,
            fontSize = fontSize,
            fontFamily = michromaFontFamily,
            letterSpacing = letterSpacing,
        )
    }
}
