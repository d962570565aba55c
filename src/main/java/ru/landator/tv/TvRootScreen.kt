/*
 * Composes the TV app's root: inside a full-screen box it shows one of four screens, chosen from
 * the welcome flag and the playback state, and then the update dialog. The caller owns all state,
 * and user actions go back through the callbacks.
 */
package ru.landator.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.tv.material3.MaterialTheme

@Composable
fun TvRootScreen(
    playbackState: PlaybackState,
    welcomeVisible: Boolean,
    updateState: TvUpdateState,
    onInstallUpdate: (TvRelease) -> Unit,
    onDismissUpdate: () -> Unit,
    onDismissWelcome: () -> Unit,
    onRetry: () -> Unit,
) {
    MaterialTheme {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: the welcome flag wins over any playback state, and any state
            // other than Ready or Failed shows the connecting screen.
            when {
                welcomeVisible -> PlaybackWelcomeScreen(onDismissWelcome)
                playbackState is PlaybackState.Ready ->
                    UralsoundApp(playbackState.account, playbackState.player)
                playbackState is PlaybackState.Failed ->
                    PlaybackStartupError(onRetry)
                else -> PlaybackConnecting()
            }
            // Declared after the chosen screen inside the Box, so it draws on top of it.
            TvUpdateDialog(
                state = updateState,
                onInstall = onInstallUpdate,
                onDismiss = onDismissUpdate,
            )
        }
    }
}
