/*
 * Enumerates music services, pairing each constant with a human-readable label.
 */
package ru.landator.tv

enum class MusicService(val label: String) {
    AppleMusic("Apple Music"),
    VK("ВКонтакте"),
    YouTube("YouTube"),
    YandexMusic("Yandex Music"),
}
