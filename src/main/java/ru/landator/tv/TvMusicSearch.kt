/*
 * Builds search links for a track on a chosen music service and opens them, and shares a track
 * line through the system chooser. openMusicSearch turns the link from musicSearchUrl into a view
 * intent. If either launcher fails to start an activity, it shows a short toast instead.
 */
package ru.landator.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun musicSearchUrl(service: MusicService, title: String, artist: String): String {
    // Blank parts are dropped, so an empty artist leaves only the title with no trailing space.
    val query = listOf(title, artist)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    // URLEncoder encodes spaces as "+", which are swapped for "%20"; "Hey Jude" becomes
    // "Hey%20Jude".
    val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.name()).replace("+", "%20")
    return when (service) {
        MusicService.AppleMusic -> "https://music.apple.com/search?term=$encodedQuery"
        // "%5B" and "%5D" are encoded square brackets in the parameter names.
        MusicService.VK -> "https://vk.com/search?c%5Bq%5D=$encodedQuery&c%5Bsection%5D=audio"
        MusicService.YouTube -> "https://www.youtube.com/results?search_query=$encodedQuery"
        MusicService.YandexMusic -> "https://music.yandex.ru/search?text=$encodedQuery"
    }
}

internal fun openMusicSearch(
    context: Context,
    service: MusicService,
    title: String,
    artist: String,
) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(musicSearchUrl(service, title, artist)))
    runCatching {
        context.startActivity(intent)
    }.onFailure {
        Toast.makeText(context, "Не удалось открыть ${service.label}", Toast.LENGTH_SHORT).show()
    }
}

internal fun shareTrack(context: Context, title: String, artist: String, station: String) {
    // Blank fields stay in the message here, unlike in the search query.
    val message = "$title — $artist · $station"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, message)
    }
    runCatching {
        context.startActivity(Intent.createChooser(intent, "Поделиться треком"))
    }.onFailure {
        Toast.makeText(context, "Не удалось открыть меню отправки", Toast.LENGTH_SHORT).show()
    }
}
