package ru.landator.tv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color

/**
 * Bitmap cover of the current track and its accent colour.
 *
 * A `data class`, so two covers with the same bitmap and accent compare equal.
 */
data class TrackArtwork(
    val bitmap: Bitmap,
    val accent: Color,
)
