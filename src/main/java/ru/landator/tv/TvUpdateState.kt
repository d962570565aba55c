/*
 * Four update states: nothing pending, a release available, downloading with an optional percent,
 * or failed with a message.
 */
package ru.landator.tv

sealed interface TvUpdateState {
    data object None : TvUpdateState
    data class Available(val release: TvRelease) : TvUpdateState
    data class Downloading(val release: TvRelease, val percent: Int?) : TvUpdateState
    data class Failed(val release: TvRelease, val message: String) : TvUpdateState
}
