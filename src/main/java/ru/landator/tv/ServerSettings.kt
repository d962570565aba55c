package ru.landator.tv

import android.content.Context

/**
 * Settings that point the app at other servers, such as the stand-ins in stubs/. Unset, the
 * built-in addresses stay.
 */
object ServerSettings {
    const val PREFERENCES = "server-settings"
    const val RADIO_API_BASE_URL = "radio_api_base_url"
    const val STREAM_PROXY_URL = "stream_proxy_url"
    private const val BUILT_IN_STREAM_PROXY = "https://radio-proxy.example/"

    fun radioApiBaseUrl(context: Context): String =
        preferences(context).getString(RADIO_API_BASE_URL, null) ?: BuildConfig.RADIO_API_BASE_URL

    /** A station URL behind the built-in stream proxy goes to the configured proxy instead. */
    fun streamUrl(context: Context, url: String): String {
        val proxy = preferences(context).getString(STREAM_PROXY_URL, null) ?: return url
        return if (url.startsWith(BUILT_IN_STREAM_PROXY)) proxy + url.removePrefix(BUILT_IN_STREAM_PROXY) else url
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
