package ru.landator.tv

import androidx.compose.runtime.MutableState

internal suspend fun refreshDeviceAuthorization(
    account: AccountRepository,
    deviceAuthorization: MutableState<TvDeviceAuthorization?>,
    deviceLoginStatus: MutableState<String>,
) {
    // A successful request replaces the current authorization; on failure the old value stays and
    // only the status changes.
    runCatching { account.requestDeviceAuthorization() }
        .onSuccess {
            deviceAuthorization.value = it
            deviceLoginStatus.value = "Отсканируйте QR-код приложением на телефоне."
        }
        .onFailure { deviceLoginStatus.value = it.message ?: "Не удалось получить QR-код" }
}
