/*
 * Holds one release's version code, name, APK location, SHA-256 digest and notes.
 */
package ru.landator.tv

data class TvRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUri: String,
    val sha256: String,
    val notes: String,
)
