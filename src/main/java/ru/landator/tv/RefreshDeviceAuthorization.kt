package ru.landator.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun refreshDeviceAuthorization(
    account: AccountRepository,
    deviceAuthorization: MutableState<TvDeviceAuthorization?>,
    deviceLoginStatus: MutableState<String>,
) {
    // A successful request replaces the current authorization; on failure the old value stays and
    // only the status changes. A cancelled request changes nothing and stays cancelled.
    runCatching { account.requestDeviceAuthorization() }
        .onSuccess {
            deviceAuthorization.value = it
            deviceLoginStatus.value = "Отсканируйте QR-код приложением на телефоне."
        }
        .onFailure {
            if (it is CancellationException) throw it
            deviceLoginStatus.value = it.message ?: "Не удалось получить QR-код"
        }
}
