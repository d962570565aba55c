/*
 * Full-screen TV player screen that stacks a header row, a station carousel, a playback bar and a
 * key-hint footer in one padded column. It holds no state of its own: the caller supplies every
 * value and receives every action through the callbacks, which are passed straight to the buttons,
 * the carousel and the playback bar. The only input it handles itself is a preview key handler on
 * the root box, which turns Back, Escape or Backspace into onCollapse.
 */
package ru.landator.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

/**
 * Because nothing is stored here, the caller must pass new values such as volume, isPlaying or
 * stationIndex and recompose for any change to show.
 */
@Composable
fun TvNowPlayingScreen(
    artist: String,
    isPlaying: Boolean,
    onCollapse: () -> Unit,
    onNextStation: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLogin: () -> Unit,
    onPlayPause: () -> Unit,
    onPreviousStation: () -> Unit,
    onStartStation: (RadioStation) -> Unit,
    onVolumeChange: (Float) -> Unit,
    playbackStatus: String,
    stationIndex: Int,
    showAccountControls: Boolean,
    station: RadioStation,
    title: String,
    artwork: TrackArtwork?,
    volume: Float
) {
    // Keyed on onCollapse, so the handler lambda is rebuilt only when the caller passes a
    // different callback instance.
    val backKeyHandler = remember(onCollapse) {
        { event: KeyEvent ->
            val isBack = event.key == Key.Back || event.key == Key.Escape || event.key == Key.Backspace
            // Only KeyDown is consumed and returns true, so the matching KeyUp falls through with
            // false. Consuming the press also keeps Backspace from reaching any focused child.
            if (event.type == KeyEventType.KeyDown && isBack) {
                onCollapse()
                true
            } else false
        }
    }

    // playerGlow is drawn over playerBackground in that order. The key handler sits on the root in
    // the preview phase, so it sees key presses before focused descendants such as the carousel or
    // buttons do.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.playerBackground)
            .background(TvColors.playerGlow)
            .onPreviewKeyEvent(backKeyHandler)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 52.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TvBrandLogo(fontSize = 22.sp, letterSpacing = 2.sp)
                Spacer(Modifier.width(24.dp))
                Text(
                    "РАДИО ОНЛАЙН",
                    color = TvColors.mutedStrong,
                    fontSize = 12.sp,
                    letterSpacing = 2.sp
                )
                // The weighted spacer takes all the free width, which pushes both buttons to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Button(onClick = onOpenSettings) {
                    Text("⚙  Настройки", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.width(10.dp))
                Button(onClick = onOpenLogin) {
                    // Only the label changes with showAccountControls; both cases call the same
                    // onOpenLogin.
                    Text(if (showAccountControls) "Профиль" else "Войти")
                }
            }

            // weight(1f) gives the carousel whatever height is left after the header, the playback
            // bar and the footer.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The carousel only receives the selected index, while the playback bar is given
                // the station object separately, so the caller must keep the two consistent.
                TvStationCarousel(
                    selectedStationIndex = stationIndex,
                    onStartStation = onStartStation,
                    modifier = Modifier.fillMaxSize()
                )
            }

            TvPlaybackBar(
                artist = artist,
                isPlaying = isPlaying,
                onNextStation = onNextStation,
                onPlayPause = onPlayPause,
                onPreviousStation = onPreviousStation,
                onVolumeChange = onVolumeChange,
                playbackStatus = playbackStatus,
                station = station,
                title = title,
                artwork = artwork,
                volume = volume
            )

            Row(
                modifier = Modifier.fillMaxWidth().height(22.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The footer is fixed text in a colour literal not taken from TvColors. Its BACK
                // hint matches the collapse handling above.
                Text(
                    "←  →  СТАНЦИИ      OK  ВЫБОР      BACK  КАТАЛОГ",
                    color = Color(0xFFD8C1AC),
                    fontSize = 11.sp,
                    letterSpacing = 1.1.sp
                )
            }
        }
    }
}
