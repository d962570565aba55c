package ru.landator.tv

/** The server's answer to one poll of the QR device login. */
sealed interface DeviceAuthorizationPoll {
    data object Pending : DeviceAuthorizationPoll
    data object SlowDown : DeviceAuthorizationPoll
    data class Approved(val accessToken: String) : DeviceAuthorizationPoll
    data object Expired : DeviceAuthorizationPoll
    data object Denied : DeviceAuthorizationPoll
}
