/*
 * Hosts an ExoPlayer inside a Media3 session service, and controllers reach playback through the
 * single session built in onCreate. Every stream request goes through a resolving data source that
 * rewrites its URI via ServerSettings.streamUrl, and audio renderers come from
 * StationAudioRenderersFactory. A player listener schedules retries on a main-looper handler with
 * growing delays while playback is still wanted, and resets the counter once audio actually plays.
 * onDestroy cancels pending retries before releasing the player and the session.
 */
package ru.landator.tv

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class RadioPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private val retryHandler = Handler(Looper.getMainLooper())
    private var retryAttempt = 0

    /**
     * Does nothing if the session is gone or playback was stopped or emptied since the error, so a
     * late retry cannot restart audio the user turned off.
     */
    private val retryPlayback = Runnable {
        val player = mediaSession?.player ?: return@Runnable
        if (player.playWhenReady && player.currentMediaItem != null) {
            player.prepare()
            player.play()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Station URLs behind the built-in stream proxy go wherever ServerSettings points them.
        val dataSource = ResolvingDataSource.Factory(DefaultDataSource.Factory(this)) { spec ->
            spec.withUri(Uri.parse(ServerSettings.streamUrl(this, spec.uri.toString())))
        }
        val player = ExoPlayer.Builder(this)
            .setRenderersFactory(StationAudioRenderersFactory(this))
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build()
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    // Real playback restarts the backoff at one second and drops any retry still
                    // queued.
                    retryAttempt = 0
                    retryHandler.removeCallbacks(retryPlayback)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!player.playWhenReady || player.currentMediaItem == null) return
                // Exponential backoff between retries, capped at 30 seconds.
                val delay = minOf(1_000L shl minOf(retryAttempt, 5), 30_000L)
                // Attempts 0 through 5 give delays of 1, 2, 4, 8, 16 and then 30 seconds, since 32
                // seconds is over the cap, and the counter stops at 6.
                retryAttempt = minOf(retryAttempt + 1, 6)
                // Keeps at most one retry pending, so a new error replaces the earlier one.
                retryHandler.removeCallbacks(retryPlayback)
                retryHandler.postDelayed(retryPlayback, delay)
            }
        })
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Cancels queued retries first so none fires against a released player.
        retryHandler.removeCallbacksAndMessages(null)
        mediaSession?.apply {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
