package ru.landator.tv

/** Metadata of the track being played. */
data class TrackMetadata(
    val title: String?,
    val artist: String?,
    val premium: Boolean,
    val coverUrl: String? = null,
)
