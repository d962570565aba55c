/*
 * Shows an update offer for a TV release as a modal dialog, driven by the current TvUpdateState.
 * The state decides the layout: a progress line and bar while downloading, an error message after
 * a failure, or neither when the update is simply available. The buttons report back through the
 * two callbacks, and the dialog itself holds no update logic. Private helpers build the offer text
 * and the progress label, and convert a nullable percent into a bar width.
 */
package ru.landator.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
fun TvUpdateDialog(
    state: TvUpdateState,
    onInstall: (TvRelease) -> Unit,
    onDismiss: () -> Unit
) {
    // The release comes from whichever state carries one. For None the function returns before
    // composing anything, so no dialog appears.
    val release = when (state) {
        is TvUpdateState.Available -> state.release
        is TvUpdateState.Downloading -> state.release
        is TvUpdateState.Failed -> state.release
        TvUpdateState.None -> return
    }
    val installFocus = remember { FocusRequester() }
    // The effect is keyed on state, so it reruns on every state change, for example from
    // Downloading to Failed, and moves focus back to the install button. runCatching swallows any
    // exception requestFocus throws, such as when the button is not yet attached.
    LaunchedEffect(state) {
        if (state is TvUpdateState.Available || state is TvUpdateState.Failed) {
            runCatching { installFocus.requestFocus() }
        }
    }
    Dialog(
        onDismissRequest = onDismiss
    ) {
        Column(
            modifier = Modifier
                .width(620.dp)
                .background(TvColors.surfaceRaised, RoundedCornerShape(28.dp))
                .padding(horizontal = 40.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TvBrandLogo(fontSize = 20.sp, letterSpacing = 3.sp)
            Text(
                text = "Доступно обновление",
                color = TvColors.white,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = updateOfferText(release),
                color = TvColors.mutedStrong,
                fontSize = 17.sp
            )
            when (state) {
                is TvUpdateState.Downloading -> {
                    Text(
                        text = downloadText(state.percent),
                        color = TvColors.violet,
                        fontSize = 17.sp
                    )
                    // The track and the fill share height and corner radius. The inner box takes
                    // the fraction of the track's width, so 45 percent fills 0.45 of it, and a
                    // null percent leaves it empty.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .background(TvColors.surface, RoundedCornerShape(3.dp))
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(downloadFraction(state.percent))
                                .height(6.dp)
                                .background(TvColors.violet, RoundedCornerShape(3.dp))
                        )
                    }
                }
                is TvUpdateState.Failed -> {
                    Text(
                        text = state.message,
                        color = TvColors.violet,
                        fontSize = 16.sp
                    )
                }
                else -> Unit
            }
            Text(
                text = "После установки Android перезапустит приложение. Эфир на время установки прервётся.",
                color = TvColors.muted,
                fontSize = 14.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // The install button stays visible while downloading, so onInstall can still be
                // called in that state. Only the Failed state relabels it as a retry.
                Button(
                    onClick = { onInstall(release) },
                    modifier = Modifier.focusRequester(installFocus)
                ) {
                    Text(if (state is TvUpdateState.Failed) "Повторить" else "Обновить")
                }
                // While Downloading, the later button is hidden, so the dialog's own dismiss
                // request is the only remaining path to onDismiss.
                if (state !is TvUpdateState.Downloading) {
                    Button(onClick = onDismiss) {
                        Text("Позже")
                    }
                }
            }
        }
    }
}

private fun updateOfferText(release: TvRelease): String {
    // Blank notes, including whitespace-only ones, fall back to a plain ready message with no
    // colon.
    if (release.notes.isBlank()) {
        return "Версия ${release.versionName} готова к установке."
    }
    return "Версия ${release.versionName}: ${release.notes}"
}

private fun downloadText(percent: Int?): String {
    // A null percent means progress is unknown, so no number is shown.
    if (percent == null) return "Скачиваем обновление…"
    return "Скачиваем обновление · $percent%"
}

private fun downloadFraction(percent: Int?): Float {
    if (percent == null) return 0f
    // Clamping keeps out-of-range values valid for fillMaxWidth: 150 becomes 1.0, -5 becomes 0.0,
    // and 37 becomes 0.37.
    return percent.coerceIn(0, 100) / 100f
}
