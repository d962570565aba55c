/*
 * Holds the shared palette of solid colors and gradient brushes for the TV screens, so composables
 * such as the brand logo use one set of shades.
 */
package ru.landator.tv

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object TvColors {
    val background = Color(0xFF171819)
    val surface = Color(0xFF111314)
    val surfaceRaised = Color(0xFF202224)
    val muted = Color(0xFF96989B)
    val mutedStrong = Color(0xFFB8BABD)
    val white = Color(0xFFF5F5F6)
    val violet = Color(0xFFC17DFF)
    val amber = Color(0xFFFFB95F)
    val orange = Color(0xFFFF8A3D)
    val panter = Color(0xFF1C1A19)

    /**
     * With no center given, Compose centers the gradient on the drawn area, brightening the middle
     * with 12% white that fades out over 880 px.
     */
    val startPageHighlight = Brush.radialGradient(
        colors = listOf(Color.White.copy(alpha = 0.12f), Color.Transparent),
        radius = 880f,
    )

    /**
     * Alpha byte 0x55 makes the warm center about one third opaque (85/255 ≈ 0.33) before it fades
     * to transparent.
     */
    val playerGlow = Brush.radialGradient(
        colors = listOf(Color(0x55FFC278), Color.Transparent),
        radius = 1050f,
    )

    /**
     * Alpha 0xE6 (230/255 ≈ 90%) lets the background show faintly through the panel.
     */
    val playerPanel = Color(0xE6231B17)

    /**
     * Default start and end run this gradient from the top-left to the bottom-right corner, with
     * the four stops evenly spaced.
     */
    val playerBackground = Brush.linearGradient(
        listOf(
            Color(0xFF3A261B),
            Color(0xFF81502E),
            Color(0xFF4B291D),
            Color(0xFF181313),
        ),
    )

    /**
     * Starts and ends on the same dark shade, so both corners match.
     */
    val startPageBackground = Brush.linearGradient(
        listOf(
            Color(0xFF101012),
            Color(0xFF76213F),
            Color(0xFF4A1C66),
            Color(0xFF101012),
        ),
    )
}
