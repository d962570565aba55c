/*
 * Detaches a PlayerListener from its controller when the owning DisposableEffect is disposed.
 */
package ru.landator.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class PlayerListenerDisposable(
    private val player: MediaController,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
