/*
 * Mirrors media controller events into Compose state: a playing flag and a status line naming the
 * selected station. PlayerListenerDisposable removes it again.
 */
package ru.landator.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

class PlayerListener(
    private val playing: MutableState<Boolean>,
    private val selectedIndex: MutableIntState,
    private val status: MutableState<String>,
    private val player: MediaController,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        // selectedIndex must be a valid index into radioStations, or this throws whenever playback
        // starts or stops.
        status.value = if (isPlaying) "В эфире · ${radioStations[selectedIndex.intValue].name}" else "Эфир приостановлен"
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering is reported only while playback is requested, so a paused player that is
        // buffering leaves the status unchanged.
        if (player.playWhenReady && playbackState == Player.STATE_BUFFERING) {
            status.value = "Подключаемся к эфиру…"
        }
    }
    override fun onPlayerError(error: PlaybackException) {
        playing.value = false
        status.value = "Связь прервана — переподключаемся…"
    }
}
