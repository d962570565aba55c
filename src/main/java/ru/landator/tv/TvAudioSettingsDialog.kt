/*
 * Shows a stateless TV dialog of audio settings: a spatial-sound note picked by station, and a
 * vinyl toggle gated by the premium flag. The caller owns the vinyl state. It must feed each
 * change from onVinylEnabledChange back in as vinylEnabled. Both the close button and an outside
 * dismissal call onDismiss.
 */
package ru.landator.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
fun TvAudioSettingsDialog(
    station: RadioStation,
    vinylEnabled: Boolean,
    premium: Boolean,
    onDismiss: () -> Unit,
    onVinylEnabledChange: (Boolean) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text("Настройки звука") },
        text = {
            Column {
                Text("Пространственное звучание", fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                // Only the exact id "retro-mix" gets the vinyl-specific note. Every other station
                // id gets the generic stereo-widening text.
                Text(
                    text = if (station.id == "retro-mix") {
                        "Для RETRO MIX пространственное расширение отключено, чтобы сохранить виниловый характер звука."
                    } else {
                        "Стереобаза расширяется в приложении; системное пространственное звучание зависит от ТВ или ресивера. Стереопоток не превращается в настоящие каналы 5.1."
                    },
                    color = TvColors.mutedStrong,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(16.dp))
                Text("Винил", fontSize = 16.sp)
                Spacer(Modifier.height(10.dp))
                // Clicking sends the inverse of the current value and keeps no state of its own.
                // The label changes only after the caller recomposes with the new vinylEnabled.
                // When premium is false, the button is disabled.
                Button(
                    onClick = { onVinylEnabledChange(!vinylEnabled) },
                    enabled = premium
                ) {
                    Text(
                        when {
                            !premium -> "Винил: нужна подписка Premium"
                            vinylEnabled -> "Винил: включено"
                            else -> "Винил: выключено"
                        }
                    )
                }
                Spacer(Modifier.height(10.dp))
                // This hint depends only on premium, not on the station or the vinyl state.
                Text(
                    text = if (premium) {
                        "Чистый тёплый звук без щелчков и шипения. Эффект применяется только на RETRO MIX."
                    } else {
                        "Эффект винила входит в подписку Premium. Войдите в аккаунт с Premium, чтобы включить его."
                    },
                    color = TvColors.mutedStrong,
                    fontSize = 12.sp
                )
            }
        }
    )
}
