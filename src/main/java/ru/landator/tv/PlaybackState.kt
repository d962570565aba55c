/*
 * Models playback setup as connecting, failed or ready, where only the ready state carries the
 * account repository and the media controller.
 */
package ru.landator.tv

import androidx.media3.session.MediaController

sealed class PlaybackState {
    data object Connecting : PlaybackState()
    data object Failed : PlaybackState()

    data class Ready(
        val account: AccountRepository,
        val player: MediaController,
    ) : PlaybackState()
}
