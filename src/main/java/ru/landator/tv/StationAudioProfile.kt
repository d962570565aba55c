package ru.landator.tv

/**
 * How a station's sound is treated: every station but RETRO MIX gets stereo widening, and RETRO
 * MIX alone takes the vinyl colour, when it is enabled.
 */
data class StationAudioProfile(val stereoSpatial: Boolean, val vinyl: Boolean)

fun stationAudioProfile(stationId: String, vinylEnabled: Boolean): StationAudioProfile {
    val retroMix = stationId == "retro-mix"
    return StationAudioProfile(stereoSpatial = !retroMix, vinyl = retroMix && vinylEnabled)
}

/** Written by the UI and read by the audio processor on the playback thread. */
object StationAudioEffectState {
    @Volatile var stereoSpatialEnabled = false
    @Volatile var vinylEnabled = false
}
