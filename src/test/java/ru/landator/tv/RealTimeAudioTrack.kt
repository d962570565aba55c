package ru.landator.tv

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The TV's audio output, for the tests (robolectric.properties): Robolectric's own AudioTrack counts
 * every written frame as played at once, so the player empties its buffer in an instant and waits
 * for the stream again. This one plays at the sample rate on Robolectric's clock, and stands still
 * while paused or run dry, as the hardware does.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastMillis = 0L
    private var playing = false

    @Implementation
    public override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (playing) {
            val written = super.getPlaybackHeadPosition().toLong()
            playedFrames = minOf(written, playedFrames + (now - lastMillis) * track.sampleRate / 1000)
        }
        lastMillis = now
        return playedFrames.toInt()
    }

    @Implementation
    protected fun native_start() {
        getPlaybackHeadPosition()
        playing = true
    }

    @Implementation
    protected fun native_pause() {
        getPlaybackHeadPosition()
        playing = false
    }

    @Implementation
    public override fun flush() {
        super.flush()
        playedFrames = 0
    }
}
