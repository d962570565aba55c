package ru.landator.tv

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the release server for the newest TV build and downloads it into the folder that
 * update_file_paths shares with the package installer.
 */
class TvUpdateChecker(private val context: Context) {

    /** The newest release, or null when it is not newer than this build. */
    suspend fun findUpdate(): TvRelease? = withContext(Dispatchers.IO) {
        val connection = open(ServerSettings.radioApiBaseUrl(context) + "/api/tv/release")
        val json = try {
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
        TvRelease(
            versionCode = json.getInt("version_code"),
            versionName = json.getString("version_name"),
            apkUri = json.getString("apk_url"),
            sha256 = json.getString("sha256"),
            notes = json.optString("notes"),
        ).takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /** Reports whole percents, or null while the size is unknown; checks the file's SHA-256. */
    suspend fun download(release: TvRelease, onProgress: (Int?) -> Unit): File = withContext(Dispatchers.IO) {
        val connection = open(release.apkUri)
        val apk = File(File(context.filesDir, "updates").apply { mkdirs() }, "uralsound-tv-${release.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val total = connection.contentLengthLong
            var received = 0L
            var reported: Int? = -1
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        received += read
                        val percent = if (total > 0) (received * 100 / total).toInt() else null
                        if (percent != reported) {
                            reported = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (!sha256.equals(release.sha256, ignoreCase = true)) {
            apk.delete()
            throw IOException("Файл обновления повреждён: контрольная сумма не совпадает")
        }
        apk
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("Сервер обновлений ответил ошибкой HTTP $code")
        }
        return connection
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
