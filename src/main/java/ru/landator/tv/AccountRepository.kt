package ru.landator.tv

import android.content.Context
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The radio API client: sign-in, the QR device login and the stations' track metadata. The session
 * token lives in the app's SharedPreferences; every request runs off the main thread.
 */
class AccountRepository(context: Context) {
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    private val baseUrl = ServerSettings.radioApiBaseUrl(context)

    suspend fun signIn(email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password)
        saveDeviceSessionToken(request("POST", "/api/auth/login", body).getString("token"))
    }

    /** The signed-in email; null when signed out or when the server no longer accepts the token. */
    suspend fun currentSession(): String? {
        val token = preferences.getString(KEY_TOKEN, null) ?: return null
        val (code, json) = call("GET", "/api/session", token = token)
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            signOut()
            return null
        }
        return json.takeIf { code in 200..299 }?.getString("email") ?: throw serverError(code, json)
    }

    fun signOut() {
        preferences.edit().remove(KEY_TOKEN).apply()
    }

    suspend fun requestDeviceAuthorization(): TvDeviceAuthorization {
        val json = request("POST", "/api/device/code")
        return TvDeviceAuthorization(
            deviceCode = json.getString("device_code"),
            userCode = json.getString("user_code"),
            verificationUrl = json.getString("verification_url"),
            verificationUrlComplete = json.getString("verification_url_complete"),
            expiresInSeconds = json.getInt("expires_in"),
            intervalSeconds = json.getInt("interval"),
        )
    }

    suspend fun pollDeviceAuthorization(deviceCode: String): DeviceAuthorizationPoll {
        val (code, json) = call("POST", "/api/device/token", JSONObject().put("device_code", deviceCode))
        if (code in 200..299) return DeviceAuthorizationPoll.Approved(json.getString("access_token"))
        return when (json.optString("error")) {
            "authorization_pending" -> DeviceAuthorizationPoll.Pending
            "slow_down" -> DeviceAuthorizationPoll.SlowDown
            "expired_token" -> DeviceAuthorizationPoll.Expired
            "access_denied" -> DeviceAuthorizationPoll.Denied
            else -> throw serverError(code, json)
        }
    }

    fun saveDeviceSessionToken(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    /** Title and artist come only to a premium session. */
    suspend fun metadata(stationId: String): TrackMetadata {
        val json = request("GET", "/api/stations/$stationId/metadata", token = preferences.getString(KEY_TOKEN, null))
        return TrackMetadata(
            title = json.optStringOrNull("title"),
            artist = json.optStringOrNull("artist"),
            premium = json.optBoolean("premium"),
            coverUrl = json.optStringOrNull("cover_url"),
        )
    }

    /** Null when the cover can't be fetched or decoded; it never throws. */
    suspend fun loadTrackArtwork(url: String): TrackArtwork? = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = URL(url).readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!
            TrackArtwork(bitmap, extractArtworkAccent(bitmap))
        }.getOrNull()
    }

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        val (code, json) = call(method, path, body, token)
        if (code !in 200..299) throw serverError(code, json)
        return json
    }

    private suspend fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            code to if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun serverError(code: Int, json: JSONObject) =
        IOException(json.optString("error").ifBlank { "Ошибка сервера: $code" })

    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private companion object {
        const val KEY_TOKEN = "session_token"
        const val TIMEOUT_MS = 15_000
    }
}
