package ru.landator.tv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.pressKey
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.landator.tv.stub.RadioApiStub

/**
 * The host's part, as a TV would do it for the app: the stub server, the settings that point the
 * app at it, and the playback service bound when MainActivity asks for it.
 */
class TvHost(private val compose: ComposeTestRule, bindService: Boolean = true) : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    /** A copy of the stub's data, so that a test may change it. */
    val data: Path = Files.createTempDirectory("radio-api").also { copy ->
        val source = Paths.get("stubs/radio-api/data")
        Files.walk(source).forEach { Files.copy(it, copy.resolve(source.relativize(it).toString()), REPLACE_EXISTING) }
    }
    val stub: RadioApiStub = RadioApiStub(data).start(0)
    val service = Robolectric.buildService(RadioPlaybackService::class.java)
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        app.getSharedPreferences(ServerSettings.PREFERENCES, 0).edit()
            .putString(ServerSettings.RADIO_API_BASE_URL, stub.baseUrl())
            .putString(ServerSettings.STREAM_PROXY_URL, stub.baseUrl() + "/proxy/")
            .commit()
        if (bindService) bindPlaybackService()
    }

    fun bindPlaybackService() {
        val binder = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioPlaybackService::class.java),
            binder,
        )
    }

    fun launch(): ActivityScenario<MainActivity> {
        // A TV has no touch screen: focus follows the D-pad from the start.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** One remote key, pressed and released on the activity's window. */
    fun press(keyCode: Int) {
        compose.waitForIdle()
        // Espresso delivers it to the window in focus, a dialog above the activity included.
        onView(isRoot()).perform(pressKey(keyCode))
        compose.waitForIdle()
    }

    /** Lets the servers, the player's thread, the main looper and Compose catch up as time passes. */
    fun settle(steps: Int = 10) = repeat(steps) {
        Thread.sleep(100)
        compose.mainClock.advanceTimeBy(100)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    /** Settles until the text shows, for 20 s of both clocks at most. */
    fun waitForText(text: String) {
        for (step in 0 until 200) {
            if (compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) return
            settle(1)
        }
        throw AssertionError("\"$text\" never showed")
    }

    /** The whole screen: the activity's window with any dialog window centred above it. */
    fun screenshot(file: File) {
        val windows = WindowManagerGlobal.getInstance().let { global -> global.viewRootNames.map(global::getRootView) }
        val screen = windows.maxBy { it.width * it.height }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The service's own player, behind the app's MediaController. */
    val player get() = service.get().sessions[0].player as ExoPlayer

    override fun close() {
        scenario?.close()
        service.destroy()
        stub.stop()
    }
}
