/*
 * Describes a radio station, where a null or blank stream URL makes it unplayable.
 */
package ru.landator.tv

data class RadioStation(
    val id: String,
    val name: String,
    val genre: String,
    val description: String,
    val streamUrl: String?,
    val artwork: String,
) {
    val isPlayable: Boolean get() = !streamUrl.isNullOrBlank()
}
