/*
 * Defines the Michroma font family from one regular-weight font resource.
 */
package ru.landator.tv

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

val michromaFontFamily = FontFamily(
    Font(R.font.michroma_regular)
)
