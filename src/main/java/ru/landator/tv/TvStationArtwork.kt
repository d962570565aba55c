/*
 * Renders a rounded station tile showing a cropped image: the caller's current-track bitmap when
 * one is given, otherwise the station artwork decoded from app assets. Both images are cached with
 * remember, keyed on their sources, and the content description says which image is shown.
 */
package ru.landator.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun TvStationArtwork(
    station: RadioStation,
    modifier: Modifier = Modifier,
    bitmap: Bitmap? = null
) {
    val context = LocalContext.current
    // Decoded once per artwork path. Opening a missing asset throws, while data BitmapFactory
    // cannot decode yields null instead.
    val stationArtwork = remember(station.artwork) {
        context.assets.open(station.artwork).use { stream ->
            BitmapFactory.decodeStream(stream)?.asImageBitmap()
        }
    }
    // Converted again only when a different Bitmap instance is passed; null stays null.
    val currentTrackArtwork = remember(bitmap) {
        bitmap?.asImageBitmap()
    }
    // Current track artwork takes precedence over the station's bundled artwork
    val resolvedArtwork = currentTrackArtwork ?: stationArtwork

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(26.dp))
            .background(TvColors.surface),
        contentAlignment = Alignment.TopStart
    ) {
        // With neither image available, the tile shows only the clipped surface background.
        if (resolvedArtwork != null) {
            Image(
                bitmap = resolvedArtwork,
                contentDescription = if (currentTrackArtwork != null) {
                    "Обложка текущего трека"
                } else {
                    "Обложка станции ${station.name}"
                },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
