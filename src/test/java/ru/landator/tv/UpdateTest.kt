/*
 * Tests the update offer, which the app fetches again whenever its activity resumes and shows when
 * the served version code is above this build's 11. Moving the scenario to CREATED and back to
 * RESUMED forces such a check, and the stub's public release fields decide what that check sees.
 * The tests cover putting a version off, a download whose checksum fails and then passes, the
 * installer intent that ends it, and a check that finishes while a download runs.
 */
package ru.landator.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle.State.CREATED
import androidx.lifecycle.Lifecycle.State.RESUMED
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun assertNoOffer() = compose.onNodeWithText("Доступно обновление").assertDoesNotExist()

    @Test
    fun offeredOnStartUntilPutOffForThatVersion() = compose.tv { host ->
        val scenario = host.launch()
        host.settle()
        // The stub's release is this build's own (11).
        assertNoOffer()
        host.stub.releaseVersionCode = 12
        scenario.moveToState(CREATED).moveToState(RESUMED)
        host.waitForText("Доступно обновление")
        host.click(compose.onNodeWithText("Позже"))
        // The same version 12 must not be offered again after Позже.
        scenario.moveToState(CREATED).moveToState(RESUMED)
        host.settle()
        assertNoOffer()
        // Only that version was put off.
        host.stub.releaseVersionCode = 13
        scenario.moveToState(CREATED).moveToState(RESUMED)
        host.waitForText("Доступно обновление")
    }

    @Test
    fun corruptFileFailsThenRetryDownloadsAndOpensInstaller() = compose.tv { host ->
        val apk = host.data.resolve(host.stub.releaseApk)
        // Big enough that the download is still running when the screen is read.
        val build = ByteArray(4 shl 20)
        // 4 shl 20 is 4,194,304 bytes; written before launch, so the SHA-256 the release reports
        // is of this content.
        Files.write(apk, build)
        host.stub.releaseVersionCode = 12
        host.stub.release["version_name"] = "1.2.0"
        host.stub.release["notes"] = "Винил на RETRO MIX"
        host.launch()
        host.waitForText("Доступно обновление")
        // version_name and notes come from the stub's release properties and are joined on screen.
        compose.onNodeWithText("Версия 1.2.0: Винил на RETRO MIX").assertExists()
        // The release, with its SHA-256, has been read: now the served file changes.
        Files.write(apk, byteArrayOf(1))
        host.click(compose.onNodeWithText("Обновить"))
        host.waitForText("Файл обновления повреждён: контрольная сумма не совпадает")
        // The file matches the reported checksum again, so the retry can succeed.
        Files.write(apk, build)
        // One frame shows the state the click left while the download runs.
        compose.onNodeWithText("Повторить").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Скачиваем обновление", substring = true).assertExists()
        val started = shadowOf(host.app)
        // Polls up to 100 single steps; peek leaves the recorded start in place for
        // nextStartedActivity to take.
        repeat(100) { if (started.peekNextStartedActivity() == null) host.settle(1) }
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed to the installer through a content URI with a read grant.
        assertTrue(intent.data.toString().startsWith("content://ru.landator.tv.updates/"))
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        host.settle(1)
        assertNoOffer()
    }

    @Test
    fun aCheckThatEndsDuringTheDownloadLeavesItRunning() = compose.tv { host ->
        val scenario = host.launch()
        host.settle()
        // A release server that answers when the test says so.
        val server = ServerSocket(0)
        val url = "http://127.0.0.1:${server.localPort}"
        host.app.getSharedPreferences(ServerSettings.PREFERENCES, 0).edit()
            .putString(ServerSettings.RADIO_API_BASE_URL, url).commit()
        // Reads the request up to the blank line after its headers, then sends a release of
        // version 12; the body is ASCII, so its length in chars equals its length in bytes.
        fun Socket.answer() = use {
            val request = it.getInputStream().bufferedReader()
            while (!request.readLine().isNullOrEmpty()) Unit
            val body = """{"version_code":12,"version_name":"1.2.0","apk_url":"$url/tv.apk","sha256":"00"}"""
            it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
        }
        scenario.moveToState(CREATED).moveToState(RESUMED)
        server.accept().answer()
        host.waitForText("Обновить")
        scenario.moveToState(CREATED).moveToState(RESUMED)
        // This second check connects but is left unanswered, so it is still pending when the
        // download starts.
        val check = server.accept()
        host.click(compose.onNodeWithText("Обновить"))
        server.use {
            // The download of $url/tv.apk arrives as the next connection and is held open.
            val download = it.accept()
            // The pending check now ends while the download still runs, and the download text must
            // remain.
            check.answer()
            host.settle()
            compose.onNodeWithText("Скачиваем обновление", substring = true).assertExists()
            download.close()
        }
    }
}
