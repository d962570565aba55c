/*
 * Three full-screen Compose for TV states that surround the start of playback: a welcome screen
 * that the user dismisses, a connecting notice, and a startup error that offers a retry. None of
 * them keep state beyond focus. The caller picks which one to show and reacts to the onDismiss and
 * onRetry callbacks. Colors come from TvColors and the logo from TvBrandLogo.
 */
package ru.landator.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
fun PlaybackWelcomeScreen(onDismiss: () -> Unit) {
    // The requester is remembered so the same instance survives recomposition. The effect keyed on
    // Unit runs once, after the first composition is applied, when the Button carrying startFocus
    // is already attached, so the remote's OK key works without any navigation first.
    val startFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { startFocus.requestFocus() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.startPageBackground)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Escape || event.key == Key.Back || event.key == Key.Backspace)
                ) {
                    onDismiss()
                    // Returning true consumes the key so it goes no further.
                    true
                } else {
                    // Any other key, such as the D-pad or Enter, passes on to the Button.
                    false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // This full-size layer is declared before the logo column and the button, so it draws
        // beneath both of them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(TvColors.startPageHighlight)
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TvBrandLogo(
                fontSize = 38.sp,
                letterSpacing = 4.sp
            )
        }

        // The button's click reuses onDismiss, so the button and the back keys lead to the same
        // result.
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 36.dp)
                .focusRequester(startFocus)
        ) {
            Text("Начать вещание")
        }
    }
}

@Composable
fun PlaybackConnecting() {
    // There is no callback or focusable content here, so the caller must swap this screen out
    // itself.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.background)
            .padding(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Запускаем URALSOUND FM",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Подключаем плеер…",
                color = TvColors.mutedStrong,
                fontSize = 18.sp
            )
        }
    }
}

@Composable
fun PlaybackStartupError(onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.background)
            .padding(48.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Не удалось запустить плеер",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Не удалось подключить плеер. Попробуйте ещё раз.",
                color = TvColors.mutedStrong,
                fontSize = 18.sp
            )
            // onRetry is passed straight through; nothing here guards repeated presses, so each
            // click calls it again.
            Button(onClick = onRetry) {
                Text("Повторить")
            }
        }
    }
}
