/*
 * Requests a device authorization; on success it stores it and asks the user to scan the QR code,
 * while any failure only updates the status text.
 */
package ru.landator.tv

import androidx.compose.runtime.MutableState

internal suspend fun fetchDeviceAuthorization(
    account: AccountRepository,
    deviceAuthorization: MutableState<TvDeviceAuthorization?>,
    deviceLoginStatus: MutableState<String>,
) {
    runCatching { account.requestDeviceAuthorization() }
        .onSuccess {
            deviceAuthorization.value = it
            deviceLoginStatus.value = "Отсканируйте QR-код приложением на телефоне."
        }
        .onFailure { deviceLoginStatus.value = it.message ?: "Не удалось получить QR-код" }
}
