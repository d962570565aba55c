/*
 * Draws the TV player's bar: station-switch and play/pause buttons, the station artwork, three
 * lines of now-playing text and a volume slider. It holds no state of its own. Every value arrives
 * as a parameter and every action leaves through a callback, so the slider only moves once the
 * caller passes the new volume back in. The slider's remote-key handling reads that same volume
 * parameter to find its current stop.
 */
package ru.landator.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlin.math.roundToInt

/**
 * Volume is expected in 0 to 1. It is clamped wherever it is read, so a value outside that range
 * shows at the nearest end and is never passed on.
 */
@Composable
internal fun TvPlaybackBar(
    artist: String,
    isPlaying: Boolean,
    onNextStation: () -> Unit,
    onPlayPause: () -> Unit,
    onPreviousStation: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    playbackStatus: String,
    station: RadioStation,
    title: String,
    artwork: TrackArtwork?,
    volume: Float,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(TvColors.playerPanel)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = onPreviousStation,
            modifier = Modifier.size(48.dp),
        ) {
            Text("◂", fontSize = 24.sp, color = TvColors.mutedStrong)
        }
        Button(
            onClick = onPlayPause,
            modifier = Modifier.size(58.dp),
        ) {
            // The icon and its spoken description show the action a press would take: pause while
            // playing, play otherwise.
            Icon(
                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
                modifier = Modifier.size(28.dp),
            )
        }
        Button(
            onClick = onNextStation,
            modifier = Modifier.size(48.dp),
        ) {
            Text("▸", fontSize = 24.sp, color = TvColors.mutedStrong)
        }
        Spacer(Modifier.width(8.dp))
        // With no artwork the bitmap argument is null; the station is passed in either case.
        TvStationArtwork(
            station = station,
            modifier = Modifier.size(68.dp),
            bitmap = artwork?.bitmap,
        )
        // The weight gives this column all width left over after the fixed-size buttons, artwork,
        // icon and 150 dp slider, so long titles are cut with an ellipsis rather than pushing the
        // slider out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // While playing, the top line names the station; otherwise it shows the caller's
            // status text instead.
            Text(
                text = if (isPlaying) "СЕЙЧАС В ЭФИРЕ · ${station.name}" else playbackStatus,
                color = TvColors.amber,
                fontSize = 11.sp,
                letterSpacing = 1.1.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = title,
                color = TvColors.white,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = artist,
                color = TvColors.mutedStrong,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.VolumeDown,
            contentDescription = "Громкость",
            modifier = Modifier.size(22.dp),
            tint = TvColors.mutedStrong,
        )
        // With steps set to 19 the slider has 21 positions (0, 0.05, … 1), the same 20-stop grid
        // the key handler rounds to.
        Slider(
            value = volume.coerceIn(0f, 1f),
            onValueChange = { onVolumeChange(it.coerceIn(0f, 1f)) },
            modifier = Modifier
                .width(150.dp)
                .height(42.dp)
                .onPreviewKeyEvent { event ->
                    // The remote's LEFT and RIGHT move one stop; UP, DOWN and a step past either
                    // end of the range pass on and move the focus.
                    val stop = (volume.coerceIn(0f, 1f) * 20).roundToInt()
                    // For example, volume 0.52 gives 10.4, rounded to stop 10. Right then gives
                    // 11.
                    val next = when (event.key) {
                        Key.DirectionLeft -> stop - 1
                        Key.DirectionRight -> stop + 1
                        else -> stop
                    }
                    // Only key-down is consumed. Key-up and any non-moving key return false, so
                    // they reach the slider and focus handling as usual. At stop 20, Right gives
                    // 21, which falls outside 0..20 and is passed on.
                    if (event.type == KeyEventType.KeyDown && next != stop && next in 0..20) {
                        // Stop 11 becomes 0.55. This handler runs as a preview, so a consumed
                        // press does not also reach the slider's own key handling.
                        onVolumeChange(next / 20f)
                        true
                    } else false
                },
            valueRange = 0f..1f,
            steps = 19,
        )
    }
}
