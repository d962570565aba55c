/*
 * Defines the built-in station catalogue and two helpers around it. Stream URLs point at a proxy
 * host, and RadioPlaybackService rewrites them through ServerSettings at request time. The last
 * station has no URL, so navigation skips it. adjacentPlayableStationIndex walks the list
 * circularly to the nearest playable station in a direction, and visibleTrack turns track metadata
 * into a title and artist pair only when the metadata is premium.
 */
package ru.landator.tv

val radioStations = listOf(
    RadioStation(
        id = "deep-house",
        name = "DEEP HOUSE",
        genre = "Deep House",
        description = "Lounge · Chill",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/landator",
        artwork = "station-artwork/deep-house.png",
    ),
    RadioStation(
        id = "techno",
        name = "TECHNO",
        genre = "Techno",
        description = "Minimal · Acid",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/uralsoundfmtechno",
        artwork = "station-artwork/techno.png",
    ),
    RadioStation(
        id = "edm",
        name = "DANCE",
        genre = "Dance",
        description = "Electro · Future Bass",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/dance",
        artwork = "station-artwork/dance.png",
    ),
    RadioStation(
        id = "zharikoff",
        name = "ZHARIKOFF",
        genre = "Pop",
        description = "Хиты и премьеры",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/zharikoff",
        artwork = "station-artwork/zharikoff.jpg",
    ),
    RadioStation(
        id = "lounge-bar",
        name = "LOUNGE BAR",
        genre = "Lounge",
        description = "Спокойный ритм",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/lounge",
        artwork = "station-artwork/lounge-bar.jpg",
    ),
    RadioStation(
        id = "rus-dance",
        name = "RUS DANCE",
        genre = "Dance",
        description = "Танцевальные хиты на русском",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/russ",
        artwork = "station-artwork/rus-dance.jpg",
    ),
    RadioStation(
        id = "drum-bass",
        name = "DRUM & BASS",
        genre = "Drum & Bass",
        description = "Bass · Breakbeat",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/dnb",
        artwork = "station-artwork/drum-bass.jpg",
    ),
    RadioStation(
        id = "retro-mix",
        name = "RETRO MIX",
        genre = "Retro",
        description = "Любимые хиты прошлых лет",
        streamUrl = "https://radio-proxy.example/http://203.0.113.10:8000/retromix",
        artwork = "station-artwork/retro-mix.png",
    ),
    RadioStation(
        id = "trance-station",
        name = "TRANCE STATION",
        genre = "Trance",
        description = "Скоро",
        streamUrl = null,
        artwork = "station-artwork/trance-station.jpg",
    ),
)

fun adjacentPlayableStationIndex(
    stations: List<RadioStation>,
    currentIndex: Int,
    direction: Int,
): Int? {
    // Returns null for an empty list or zero direction, and also returns null below when no
    // station is playable.
    if (stations.isEmpty() || direction == 0) return null

    // Only the sign of direction matters, so any magnitude moves one station at a time.
    val step = if (direction > 0) 1 else -1
    // Tries offsets 1 to size with floorMod wrap-around, so the current station is the last
    // candidate. For example, with 9 stations, index 7 and direction +1, it reaches 8 (no URL) and
    // then 0, and returns 0. Index 0 with direction -1 wraps to 8.
    return (1..stations.size)
        .map { offset -> Math.floorMod(currentIndex + step * offset, stations.size) }
        .firstOrNull { stations[it].isPlayable }
}

fun visibleTrack(metadata: TrackMetadata?): Pair<String, String>? {
    // Null metadata or a non-premium flag hides the track.
    if (metadata?.premium != true) return null

    // A missing or blank title hides the track entirely, while a blank artist falls back to a
    // fixed label.
    val title = metadata.title?.takeIf { it.isNotBlank() }?.trim() ?: return null
    val artist = metadata.artist?.takeIf { it.isNotBlank() }?.trim() ?: "URALSOUND FM"
    return title to artist
}
