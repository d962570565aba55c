/*
 * Suspend wrapper that starts the selected station on the media controller.
 */
package ru.landator.tv

import androidx.media3.session.MediaController

internal suspend fun playStation(
    player: MediaController,
    selectedStation: RadioStation,
) {
    startStation(player, selectedStation)
}
