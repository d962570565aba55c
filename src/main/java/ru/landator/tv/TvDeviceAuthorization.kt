/*
 * Carries one device authorization: the device and user codes, the verification URLs, and expiry
 * and interval lengths in seconds.
 */
package ru.landator.tv

data class TvDeviceAuthorization(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val verificationUrlComplete: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int,
)
